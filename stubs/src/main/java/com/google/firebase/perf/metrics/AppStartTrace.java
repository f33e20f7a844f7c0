package com.google.firebase.perf.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase performance's app start trace: it records each step's time per activity.
 */
public class AppStartTrace
{
    /** Keys are "activity onCreate", "activity onStart" and "activity onResume"; values are ms. */
    public static final Map<String, Long> recordedTimes = new LinkedHashMap<String, Long>();

    public static void setLauncherActivityOnCreateTime(String activity)
    {
        record(activity, "onCreate");
    }

    public static void setLauncherActivityOnStartTime(String activity)
    {
        record(activity, "onStart");
    }

    public static void setLauncherActivityOnResumeTime(String activity)
    {
        record(activity, "onResume");
    }

    private static synchronized void record(String activity, String step)
    {
        recordedTimes.put(activity + " " + step, System.currentTimeMillis());
    }
}
