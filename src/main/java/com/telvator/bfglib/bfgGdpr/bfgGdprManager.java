package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Runs the consent flow's end.
 */
public class bfgGdprManager
{
    private static final String TAG = bfgGdprManager.class.getSimpleName();

    private static final bfgGdprManager sInstance = new bfgGdprManager();

    public static bfgGdprManager getInstance()
    {
        return sInstance;
    }

    /**
     * The consent flow is over: no consent is required any more.
     */
    public void on_policies_completed(NSNotification notification)
    {
        bfgLog.debug(TAG, "Policies completed");
        bfgGdprPolicyHelper.setConsentRequired(false);
    }
}
