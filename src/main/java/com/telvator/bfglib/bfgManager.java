/*
 * Keeps the game's current activity and lifecycle state in static fields. initializeWithActivity
 * does its setup only on its first call: settings, session ids, connectivity monitoring, the KT
 * event service, the Rave login listener, game tokens, the white list and cross-sell buttons.
 * activityResumed and activityPaused track whether the game is in front, and post resume, pause
 * and new-play-session notifications through the notification center. The shared instance is a
 * bfgManagerInternal, which carries the play session id.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.bfgCrossSellButton.bfgCrossSellButton;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.WhiteListManager;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.UUID;

/**
 * The library's entry point: the game's activity hands itself in at start and reports its resume
 * and pause.
 */
public class bfgManager
{
    private static final String TAG = bfgManager.class.getSimpleName();

    /**
     * Typed as the subclass so the library can set playSessionId on it; sharedInstance returns it
     * as a bfgManager.
     */
    private static bfgManagerInternal sInstance = null;
    private static Activity sParentActivity = null;
    private static boolean sInitialized = false;
    private static boolean sActivitiesResumed = false;
    /**
     * 0 means never paused, which makes the first resume skip the session check; the value comes
     * from elapsedRealtime.
     */
    private static long sPausedAtMs = 0;

    public static synchronized bfgManager sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgManagerInternal();
        }
        return sInstance;
    }

    public static void initializeWithActivity(Activity activity)
    {
        // The activity is recorded before the guard, so a later call still updates the parent
        // activity even though setup is skipped.
        sParentActivity = activity;
        if (sInitialized)
        {
            bfgLog.w(TAG, "STARTUP: initializeWithActivity skipped - already initialized");
            return;
        }
        sInitialized = true;
        bfgManagerInternal manager = (bfgManagerInternal) sharedInstance();
        Context context = activity.getApplicationContext();
        // Settings are loaded only when no table exists yet. The session id and start time are
        // then set in memory only, because set does not write to storage.
        if (!bfgSettings.isInitialized())
        {
            bfgSettings.initializeWithContext(context);
        }
        bfgSettings.set("session_id", UUID.randomUUID().toString());
        bfgSettings.set("session_starttime", System.currentTimeMillis());
        // A separate id from session_id; activityResumed replaces it after a long pause.
        manager.playSessionId = UUID.randomUUID().toString();
        bfgConnectivity.startMonitoringConnectivity(context);
        bfgKTCustomEventManager.startService(context);
        RaveSocial.addLoginStatusListener(bfgRave.sharedInstance());
        bfgGameTokenManager.initialize();
        WhiteListManager.initialize();
        // The cross-sell buttons start last, after the token manager and white list whose
        // notifications and cached token they use.
        bfgCrossSellButton.INSTANCE.initialize();
    }

    /**
     * A resume after BFGCONST_RESET_PLAY_SESSION_DELTA seconds or more paused starts a new play
     * session first.
     */
    public static void activityResumed(Activity activity)
    {
        sParentActivity = activity;
        sActivitiesResumed = true;
        // elapsedRealtime is used on both sides, so wall-clock changes do not matter. Example:
        // with a delta of 1800 and 1000 ms per second, a pause at 10,000 and a resume at 1,810,000
        // differ by exactly 1,800,000, which starts a new session.
        if (sPausedAtMs != 0 && SystemClock.elapsedRealtime() - sPausedAtMs >= bfgConsts.BFGCONST_RESET_PLAY_SESSION_DELTA * bfgConsts.MILLISECONDS_PER_SECOND)
        {
            ((bfgManagerInternal) sharedInstance()).playSessionId = UUID.randomUUID().toString();
            // With delay 0 this is delivered before bfg_app_resume is posted, so resume observers
            // already see the new session id.
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("bfg_new_play_session", null), 0);
        }
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0);
    }

    public static void activityPaused(Activity activity)
    {
        sActivitiesResumed = false;
        // Read by the next activityResumed to measure how long the game was away.
        sPausedAtMs = SystemClock.elapsedRealtime();
        NSNotificationCenter.PostNotification(NSNotification.notificationWithName("bfg_app_pause", null), 0);
    }

    public static Context getBaseContext()
    {
        // Null until an activity has been handed in.
        return sParentActivity != null ? sParentActivity.getApplicationContext() : null;
    }

    public static Activity getParentViewController()
    {
        return sParentActivity;
    }

    /**
     * An instance form that returns the same static activity as getParentViewController.
     */
    public Activity getSafeParentViewController()
    {
        return sParentActivity;
    }

    public static boolean activitiesStateResumed()
    {
        return sActivitiesResumed;
    }

    /**
     * The install's user id (bfgUtils.uid).
     */
    public long userID()
    {
        return bfgUtils.uid();
    }
}
