package com.telvator.bfglib.bfgutils;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;

/**
 * The app's store and launch facts.
 */
public class bfgAppUtils
{
    private static Boolean sFirstLaunchSession = null;

    public static String getAppStoreName()
    {
        return bfgSettings.getString("app_store", bfgConsts.DEFAULT_APPSTORE);
    }

    /**
     * True for the whole process in which the app ran for the first time: the first call finds no
     * first_launch setting and keeps one.
     */
    public static synchronized boolean isFirstLaunchSession()
    {
        if (sFirstLaunchSession == null)
        {
            sFirstLaunchSession = bfgSettings.get(bfgConsts.BFGCONST_FIRST_LAUNCH_KEY) == null;
            if (sFirstLaunchSession)
            {
                bfgSettings.set(bfgConsts.BFGCONST_FIRST_LAUNCH_KEY, System.currentTimeMillis());
                bfgSettings.write();
            }
        }
        return sFirstLaunchSession;
    }
}
