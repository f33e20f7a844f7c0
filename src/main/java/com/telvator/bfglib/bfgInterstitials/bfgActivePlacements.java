package com.telvator.bfglib.bfgInterstitials;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgAssert;

import java.util.List;

/*
    Active Placements interface
 */
public class bfgActivePlacements {
    public static final String DEBUG_WHITE_LIST_UPDATE_NOTIFICATION = "DebugWhiteListUpdatedNotification";

    private static final String TAG = bfgActivePlacements.class.getSimpleName();
    /***
     * Helper to tell us if we should even try to load a placement.
     * @param candidate The proposed placement
     * @return True if either the whitelist is disabled or the proposed placement is included on the white list
     */
    public static boolean shouldLoadPlacement(@NonNull String candidate) {
        boolean shouldLoad = true;

        // When the candidate is flagged, the list is not consulted and the default of true is
        // returned.
        if (!bfgAssert.nullParameter(candidate)) {
            List<String> whiteList = WhiteList.getWhiteList();

            // A null list means no white list is defined, so every placement loads. An empty list
            // blocks every placement.
            if (whiteList != null) {
                // Perform a case-insensitive comparison
                shouldLoad = whiteList.contains(candidate.toLowerCase());
            }
        }

        return shouldLoad;
    }

    /**
     * Replaces the white list.
     * @param whitelist list of strings which represent the placements we'd allow to load
     */
    public void setWhitelistPlacements(@NonNull List<String> whitelist) {
        // A null list is ignored and only refreshes the update timestamp.
        WhiteList.setWhiteList(whitelist);
    }

    /**
     * @return the internal white list or null if not yet assigned
     */
    public List<String> getWhiteList() {
        return WhiteList.getWhiteList();
    }
}
