package com.telvator.bfglib.bfgreporting;

import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

/**
 * The library's side of Rave sign-in: a login or logout changes the Rave ID, which it posts as
 * bfgRaveInternal.BFG_RAVE_ID_CHANGED.
 */
public class bfgRave implements RaveLoginStatusListener
{
    private static bfgRave sSharedInstance = null;

    /**
     * The first call adds the instance as a Rave login listener.
     */
    public static synchronized bfgRave sharedInstance()
    {
        if (sSharedInstance == null)
        {
            sSharedInstance = new bfgRave();
            RaveSocial.addLoginStatusListener(sSharedInstance);
        }
        return sSharedInstance;
    }

    private bfgRave() { }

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
