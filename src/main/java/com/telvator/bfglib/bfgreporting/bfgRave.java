package com.telvator.bfglib.bfgreporting;

import co.ravesocial.sdk.RaveSocial;

/**
 * The library's view of the Rave sign-in service.
 */
public class bfgRave
{
    private static final bfgRave sInstance = new bfgRave();

    public static bfgRave sharedInstance()
    {
        return sInstance;
    }

    public boolean isRaveInitialized()
    {
        return RaveSocial.isInitialized();
    }
}
