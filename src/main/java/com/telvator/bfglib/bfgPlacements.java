/*
 * Decides whether a placement name leads to an interstitial. The suppression flag, set from
 * outside, is checked first and wins; then the active-placement white list is asked. Only a name
 * that passes both is handed to the interstitial manager.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgInterstitials.bfgActivePlacements;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Shows the interstitial of a game placement, when the white list lets it load and nothing
 * suppresses placements.
 */
public class bfgPlacements
{
    private static final String TAG = bfgPlacements.class.getSimpleName();

    private static final bfgPlacements sSharedInstance = new bfgPlacements();

    /**
     * volatile so that a change made on one thread is seen by logPlacement on another without
     * locking.
     */
    private volatile boolean mSuppressPlacement = false;

    public static bfgPlacements sharedInstance()
    {
        return sSharedInstance;
    }

    public void logPlacement(String placementName)
    {
        // While suppressed, a placement is only logged and not shown, even when it is on the white
        // list.
        if (mSuppressPlacement)
        {
            bfgLog.debug(TAG, "Placement suppressed: " + placementName);
        }
        else if (bfgActivePlacements.shouldLoadPlacement(placementName))
        {
            bfgInterstitialManager.showPlacement(placementName, null);
        }
        else
        {
            bfgLog.debug(TAG, "Placement not on the white list: " + placementName);
        }
    }

    public void setSuppressPlacement(boolean suppressPlacement)
    {
        mSuppressPlacement = suppressPlacement;
    }
}
