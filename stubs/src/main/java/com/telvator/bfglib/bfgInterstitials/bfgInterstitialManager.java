package com.telvator.bfglib.bfgInterstitials;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the interstitial ad service (an ad service is not rebuilt here): a named placement
 * shows and closes at once.
 */
public class bfgInterstitialManager
{
    public interface PlacementListener
    {
        void onShown(String placement, String channelSourceId);
        void onClicked(String placement, String channelSourceId);
        void onError(String placement, Exception ex);
        void onDismissed(String placement, String channelSourceId);
    }

    /** Every placement shown, in order. */
    public static final List<String> shownPlacements = new ArrayList<String>();

    public static void showPlacement(String placement, PlacementListener listener)
    {
        if (placement == null || placement.isEmpty())
        {
            if (listener != null)
            {
                listener.onError(placement, new IllegalArgumentException("No placement name"));
            }
            return;
        }
        Log.i("bfgInterstitialManager", "Placement shown: " + placement);
        shownPlacements.add(placement);
        String channelSourceId = "standin_" + placement;
        if (listener != null)
        {
            listener.onShown(placement, channelSourceId);
            listener.onDismissed(placement, channelSourceId);
        }
    }
}
