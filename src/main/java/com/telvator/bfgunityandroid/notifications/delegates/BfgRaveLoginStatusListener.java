/*
 * Relays Rave login status changes to the game as named notifications through
 * NotificationCenterUnityWrapper. One lazily created shared instance acts as the listener. Logged
 * in and logged out each map to a fixed name with no argument. Any other status becomes a login
 * error that carries the exception's message, or null when no exception is given.
 */
package com.telvator.bfgunityandroid.notifications.delegates;

import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfgunityandroid.notifications.NotificationCenterUnityWrapper;

public class BfgRaveLoginStatusListener implements RaveLoginStatusListener
{
    private static BfgRaveLoginStatusListener sInstance = null;
    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static BfgRaveLoginStatusListener sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new BfgRaveLoginStatusListener();
        }
        return sInstance;
    }

    private BfgRaveLoginStatusListener()
    {

    }

    @Override
    public void onLoginStatusChanged(RaveLoginStatus theStatus, RaveException theException){
        NSNotification note;
        if(theStatus == RaveLoginStatus.LOGGED_IN )
        {
            note = NSNotification.notificationWithName("BFG_RAVE_EXTERNALCALLBACK_LOGGEDIN", null);
        }
        else if(theStatus == RaveLoginStatus.LOGGED_OUT)
        {
            note = NSNotification.notificationWithName("BFG_RAVE_EXTERNALCALLBACK_LOGGEDOUT", null);
        }
        else
        {
            String exceptionMessage = theException != null ? theException.getMessage() : null;
            note = NSNotification.notificationWithName("BFG_RAVE_EXTERNALCALLBACK_LOGINERROR", exceptionMessage);
        }

        NotificationCenterUnityWrapper.GetInstance().HandleNotification(note);
    }
}
