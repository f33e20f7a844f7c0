/*
 * Shows a welcome toast once for a signed-in or personalized user, after the app's root activity
 * has stayed in front for two seconds. showIfLoggedIn sets up one static instance that listens for
 * activity resume and pause notifications, and it starts a one-shot Timer. A resume on the root
 * activity restarts the countdown. A resume elsewhere, or any pause, cancels it. When the timer
 * fires, the work moves to the UI thread, checks that the topmost activity is still the root one,
 * shows the toast and removes the observer so it shows only once. sTimerLock guards the timer but
 * not sSelfReference.
 */
package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeToast
{
	private static final String TAG = WelcomeToast.class.getSimpleName();
    /**
     * Delay between the last root resume and the toast. schedule uses it as a one-shot delay, not
     * as a repeating period.
     */
    private static final long TIMER_POLL_INTERVAL_MS = 2000L;
    /**
     * Null when no countdown is pending. Each start replaces it, and stopIdleTimer sets it back to
     * null.
     */
    private static Timer sTimer = null;
    private static Object sTimerLock = new Object();

    /**
     * The single observing instance. It is static so the next show, or the fired toast, can remove
     * it from the notification center.
     */
    private static WelcomeToast sSelfReference = null;

    public static void showIfLoggedIn(Activity parentActivity)
    {
        // All three must hold: bfg_toast_enabled is on (it defaults to true), the current user is
        // authenticated or personalized, and the caller is the safe parent activity. Otherwise
        // this call schedules nothing.
        if ( (bfgSettings.getBoolean("bfg_toast_enabled", true)) &&
                (bfgRave.sharedInstance().isCurrentAuthenticated() || bfgRave.sharedInstance().isCurrentPersonalized()) &&
                (parentActivity == bfgManager.sharedInstance().getSafeParentViewController()) )
        {
            // The previous instance, if any, stops observing before the new one takes its place.
            NSNotificationCenter.RemoveObserver(sSelfReference);
            sSelfReference = new WelcomeToast();
            startIdleTimer();
            // Each first string matches the name of a handler method below, so keep the two names
            // in step.
            NSNotificationCenter.AddObserver(sSelfReference, "notification_activity_resumed", "bfg_activity_resume", null);
            NSNotificationCenter.AddObserver(sSelfReference, "notification_activity_paused", "bfg_activity_pause", null);
        }
        else
        {
            bfgLog.debug(TAG, "Not showing welcome toast");
        }
    }

    private static void startIdleTimer()
    {
        synchronized (sTimerLock)
        {
            // Cancelling first keeps at most one countdown alive. A cancelled java.util.Timer
            // cannot be scheduled again, so a new one is always created.
            if (sTimer != null)
            {
                // this will be the case if we had multiple activity resumes without an explicit pause - kind of odd.
                sTimer.cancel();
            }
            sTimer = new Timer();
            sTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Timer tasks run on the Timer's own background thread, so the UI work is
                    // posted to the UI thread.
                    bfgUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Sets sTimer to null so later start or stop calls see no pending
                            // countdown. The one-shot task has already run by this point.
                            stopIdleTimer();
                            try
                            {
                                // Checked again when the timer fires: the toast shows only if the
                                // topmost activity is still the root one.
                                if (isRootController(bfgManager.sharedInstance().getTopMostViewController()))
                                {
                                    WelcomeToastDialog.showToast();

                                    // show up once per session only
                                    NSNotificationCenter.RemoveObserver(sSelfReference);
                                    sSelfReference = null;
                                }
                                else
                                {
                                    Activity topmostViewControllerActivity = bfgManager.sharedInstance().getTopMostViewController();
                                    Activity parentViewControllerActivity = bfgManager.sharedInstance().getSafeParentViewController();
                                    bfgLog.debug(TAG, String.format("Not showing welcome toast because current view (%s) is not the root or GDN view (%s)",
                                            (topmostViewControllerActivity != null) ? topmostViewControllerActivity.getLocalClassName() : "NULL",
                                            (parentViewControllerActivity != null) ? parentViewControllerActivity.getLocalClassName() : "NULL"));
                                }
                            }
                            catch (Exception ex)
                            {
                                // Any exception is logged and swallowed. If the toast was not
                                // shown, the observer stays registered, so a later root resume can
                                // try again.
                                bfgLog.debug(TAG, "Not showing welcome toast because of exception", ex);
                            }
                        }
                    });
                }
            }, TIMER_POLL_INTERVAL_MS);
        }
    }

    private static void stopIdleTimer()
    {
        synchronized (sTimerLock)
        {
            if (sTimer != null)
            {
                sTimer.cancel();
                sTimer = null;
            }
        }
    }

    public void notification_activity_resumed(NSNotification notification)
    {
        Activity activity = null;
        // With no object, activity stays null, and null counts as root only when the safe parent
        // is also null.
        if (notification.getObject() != null)
        {
            activity = (Activity) notification.getObject();
        }

        if (isRootController(activity))
        {
            // show welcome toast after 2 second idle
            startIdleTimer();
        }
        else
        {
            stopIdleTimer();
        }
    }

    public void notification_activity_paused(NSNotification notification)
    {
        // Any pause cancels the countdown, so the toast needs two uninterrupted seconds on the
        // root activity.
        stopIdleTimer();
    }

    private static boolean isRootController(Activity activity)
    {
        Activity rootController = bfgManager.sharedInstance().getSafeParentViewController();
        // Uses reference equality, so only the same Activity instance matches, not another
        // instance of the same class.
        return (activity == rootController);
    }
}
