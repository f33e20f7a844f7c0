package com.telvator.bfglib.bfgreporting;

import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

/**
 * The library's view of the Rave sign-in service. As a login listener (the start adds it), it
 * posts bfgRaveInternal.BFG_RAVE_ID_CHANGED on each login and logout.
 */
public class bfgRave implements RaveLoginStatusListener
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

    @Override
    public void onLoginStatusChanged(RaveLoginStatus status, RaveException exception)
    {
        if (status == RaveLoginStatus.LOGGED_IN || status == RaveLoginStatus.LOGGED_OUT)
        {
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName(bfgRaveInternal.BFG_RAVE_ID_CHANGED, null), 0);
        }
    }
}
