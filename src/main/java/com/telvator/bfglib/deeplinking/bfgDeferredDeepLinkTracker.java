/*
 * Delivers deferred deep links to one registered listener, together with the milliseconds elapsed
 * since each link's launch time. A link that arrives while activities are not resumed is appended
 * to a list in bfgSettings under "bfg_deferred_deep_link", and the tracker subscribes to the
 * resume notification at that point. On resume the list is drained in order. Draining stops early
 * if activities stop being resumed, and the subscription is dropped once the list is empty.
 */
package com.telvator.bfglib.deeplinking;

import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 *
 * This class allows developers to register a Deferred Deep Link Listener
 * and receive Deferred Deep Link notifications when deferred deep link data is received.
 *
 * Deferred deep links received while activities are not resumed are cached
 * and delivered on the next resume.
 *
 */
@Deprecated
public class bfgDeferredDeepLinkTracker
{
    private static final String TAG = bfgDeferredDeepLinkTracker.class.getSimpleName();

    /**
     * Created lazily by getInstance; this is also the object registered and unregistered as the
     * resume observer.
     */
    private static bfgDeferredDeepLinkTracker sDeepLinkTracker = null;
    private static bfgDeferredDeepLinkListener sDeepLinkListener;

    private bfgDeferredDeepLinkTracker()
    {
    }

    public static bfgDeferredDeepLinkTracker getInstance()
    {
        if (null == sDeepLinkTracker)
        {
            sDeepLinkTracker = new bfgDeferredDeepLinkTracker();
        }
        return sDeepLinkTracker;
    }

    public void setDeferredDeepLinkListener(bfgDeferredDeepLinkListener deepLinkListener)
    {
        sDeepLinkListener = deepLinkListener;
    }

    /**
     * Appends rather than replaces, so several links held before a resume are all delivered later,
     * in arrival order. The unchecked cast expects an ArrayList of holders under the key; any
     * other type throws ClassCastException, which is caught and logged, and the link is not
     * cached.
     */
    @SuppressWarnings("unchecked")
    private void cacheDeferredDeepLink(bfgDeferredDeepLinkHolder deepLinkHolder)
    {
        try
        {
            ArrayList<bfgDeferredDeepLinkHolder> deepLinkList = (ArrayList<bfgDeferredDeepLinkHolder>)bfgSettings.get("bfg_deferred_deep_link");
            if (null == deepLinkList)
            {
                deepLinkList = new ArrayList<bfgDeferredDeepLinkHolder>();
            }

            deepLinkList.add(deepLinkHolder);
            bfgSettings.set("bfg_deferred_deep_link",deepLinkList);

            // Subscribes the singleton to resume only once something is waiting; each cached link
            // repeats this call, and notification_on_resume unsubscribes when the list empties.
            NSNotificationCenter.defaultCenter().addObserver(sDeepLinkTracker, "notification_on_resume", "bfg_app_resume", null);
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public void notification_on_resume(NSNotification notification)
    {
        try
        {
            List<bfgDeferredDeepLinkHolder> deepLinkList = (ArrayList<bfgDeferredDeepLinkHolder>)bfgSettings.get("bfg_deferred_deep_link");

            if ((null != deepLinkList) && (!deepLinkList.isEmpty()))
            {
                Iterator<bfgDeferredDeepLinkHolder> i = deepLinkList.iterator();

                // Resumed state is checked before each entry, so if activities leave that state
                // mid-drain the remaining entries stay for a later resume. An entry is removed
                // after its handler returns, even when no listener is set and it was only logged.
                while (i.hasNext() && bfgManager.activitiesStateResumed())
                {
                    bfgDeferredDeepLinkHolder deepLinkHolder = i.next();
                    handleDeferredDeepLinkReceived(deepLinkHolder);
                    i.remove();
                }
            }

            // Writes back the shortened list, or null when nothing was stored.
            bfgSettings.set("bfg_deferred_deep_link",deepLinkList);

            // Unsubscribes only when nothing remains, so leftover entries keep the observer
            // registered for the next resume.
            if ((null == deepLinkList) || (deepLinkList.isEmpty()))
            {
                NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
                if (null != notificationCenter)
                {
                    notificationCenter.removeObserver(sDeepLinkTracker);
                }
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * A null holder is only logged. With no listener set, the holder is logged and dropped rather
     * than cached.
     */
    public void handleDeferredDeepLinkReceived(bfgDeferredDeepLinkHolder deepLinkHolder)
    {
        if (null != deepLinkHolder)
        {
            if (null == sDeepLinkListener)
            {
                bfgLog.w(TAG, "No Deep link listeners registered.");
            }
            else
            {
                String deepLink = deepLinkHolder.getDeferredDeepLink();
                String errorMsg = deepLinkHolder.getErrorMessage();

                if (!TextUtils.isEmpty(deepLink))
                {
                    bfgLog.debug(TAG, "Deep link received: " + deepLink);
                }
                else if (!TextUtils.isEmpty(errorMsg))
                {
                    bfgLog.debug(TAG, "Failed to retrieve deep link with error: " + errorMsg);
                }

                if(!bfgManager.activitiesStateResumed())
                {
                    cacheDeferredDeepLink(deepLinkHolder);
                }
                else
                {
                    // Turns the stored launch time into elapsed milliseconds. For example,
                    // launched at 1,000,000 and now 1,004,500 gives 4,500.
                    long launchTime = deepLinkHolder.getLaunchTimeInMillis();
                    launchTime = Calendar.getInstance().getTimeInMillis() - launchTime;

                    // An exception from the listener is not caught here. During a drain it ends
                    // the loop and is logged by notification_on_resume's catch.
                    sDeepLinkListener.didReceiveDeferredDeepLink(deepLink, errorMsg, deepLinkHolder.getProviderId(), launchTime);
                }
            }
        }
        else
        {
            bfgLog.debug(TAG, "Null object received for deep link holder");
        }
    }
}
