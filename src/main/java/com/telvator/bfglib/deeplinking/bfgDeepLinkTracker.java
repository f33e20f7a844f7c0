/*
 * Delivers deep links to one registered listener and holds back any that arrive while the app's
 * activities are not resumed. A held link is serialized into bfgSettings under a single key, so a
 * newer held link replaces an older one. The singleton subscribes to the resume notification when
 * it is first built. On each resume it takes the stored link out and passes it through
 * handleDeepLinkReceived again. A link that arrives with no listener set is dropped with a warning
 * rather than cached.
 */
package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgDeepLinkTracker
{
    private static final String TAG = bfgDeepLinkTracker.class.getSimpleName();

    private static bfgDeepLinkTracker sInstance;
    private static bfgDeepLinkListener sDeepLinkListener;

    /**
     * Subscribes to "bfg_app_resume" naming notification_on_resume as the callback; getInstance
     * builds only one instance, so this runs once per process.
     */
    private bfgDeepLinkTracker()
    {
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_on_resume", "bfg_app_resume", null);
    }

    public static synchronized bfgDeepLinkTracker getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgDeepLinkTracker();
        }
        return sInstance;
    }

    public void setDeepLinkListener(bfgDeepLinkListener deepLinkListener)
    {
        sDeepLinkListener = deepLinkListener;
    }

    /**
     * Overwrites the single stored slot and calls bfgSettings.write right away, so only the latest
     * held link survives.
     */
    private void cacheDeepLink(bfgDeepLinkHolder deepLinkHolder)
    {
        bfgSettings.set("bfg_deep_link", deepLinkHolder.serialize());
        bfgSettings.write();
    }

    /**
     * Takes the cached link out: when a holder is parsed the key is cleared, so that link is
     * handed on only once. deserialize already turns malformed JSON into null, so the catch here
     * covers getString itself throwing, and then the key is cleared.
     */
    private bfgDeepLinkHolder getCachedDeepLink()
    {
        bfgDeepLinkHolder result = null;
        try
        {
            result = bfgDeepLinkHolder.deserialize(bfgSettings.getString("bfg_deep_link", null));
        }
        catch (Exception ex)
        {
            bfgLog.debug(TAG, String.format("Bad cached deep link removed: %s", bfgSettings.get("bfg_deep_link")));
            bfgSettings.set("bfg_deep_link", null);
        }

        if (result != null)
        {
            bfgSettings.set("bfg_deep_link", null);
        }

        return result;
    }

    /**
     * On every resume, the stored link, if any, goes back through handleDeepLinkReceived, which
     * checks the listener and activity state again. Any exception is logged so the notification
     * callback does not throw.
     */
    public void notification_on_resume(NSNotification notification)
    {
        try
        {
            bfgDeepLinkHolder deepLinkHolder = getCachedDeepLink();
            if (deepLinkHolder != null)
            {
                bfgLog.debug(TAG, "Processing cached deep link: " + deepLinkHolder);
                handleDeepLinkReceived(deepLinkHolder);
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * The checks run in order: null holder, then missing listener (drop), then activities not
     * resumed (cache), and only then delivery.
     */
    public void handleDeepLinkReceived(bfgDeepLinkHolder deepLinkHolder)
    {
        if (!bfgAssert.nullParameter(deepLinkHolder))
        {
            String deepLink = deepLinkHolder.getDeepLink();
            String errorMessage = deepLinkHolder.getErrorMessage();

            if (sDeepLinkListener == null)
            {
                bfgLog.w(TAG, "A deep link was received when no deep link listener was registered. Deep link will be ignored.");
            }
            else if(!bfgManager.activitiesStateResumed())
            {
                // Activities are not resumed: cache the deep link data and process it on the next resume.
                bfgLog.debug(TAG, "Caching deep link for processing on next Resume");
                cacheDeepLink(deepLinkHolder);
            }
            else
            {
                // Exceptions from the listener are logged and not rethrown, so they do not reach
                // whoever reported the link.
                try
                {
                    sDeepLinkListener.onDeepLinkReceived(deepLink, deepLinkHolder.getConversionData(), errorMessage);
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, "handleDeepLinkReceived: Listener threw an exception", e);
                }
            }
        }
    }
}
