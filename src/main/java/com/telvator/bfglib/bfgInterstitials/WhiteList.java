/*
 * Keeps the interstitial placement white list in memory and remembers when it was last refreshed,
 * both loaded from persisted settings when the class initializes. A non-null list passed to
 * setWhiteList is compared with the cached one, written to settings only if it differs, then
 * cached; a debug notification is posted on each such call. A null list leaves the cached list in
 * place and only refreshes the timestamp, which WhiteListManager reads to decide when to fetch
 * again.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.Date;
import java.util.List;

enum WhiteList {
    INSTANCE;

    private static final String TAG = WhiteList.class.getSimpleName();

    /**
     * Read once from the "whiteList" setting at class initialization and replaced only by
     * setWhiteList.
     */
    private static List<String> sCachedWhiteList = bfgTextUtils.deserializeStringList(bfgSettings.getString("whiteList", null));
    /**
     * Epoch milliseconds of the last update attempt, 0 if never stored; with 0 the manager
     * computes a delay of 0 and fetches at once.
     */
    private static long sWhiteListUpdatedDtm = bfgSettings.getLong("whiteListUpdatedDtm", 0);

    /**
     *
     * @return List<String> of white list or null if no white list has been defined
     */
    @Nullable
    static List<String> getWhiteList() {
        return sCachedWhiteList;
    }

    static void setWhiteList(List<String> newWhiteList) {
        if (newWhiteList != null) {
            // The comparison runs before the cache is replaced, so the old list is the baseline.
            WhiteList.INSTANCE.saveUpdatedWhiteList(sCachedWhiteList, newWhiteList);

            sCachedWhiteList = newWhiteList;
        } else {
            bfgLog.debug(TAG, "Ignoring bad white list data");
            // The timestamp still advances on bad data, so the next resume or token event waits
            // out the interval instead of refetching immediately.
            WhiteList.INSTANCE.updateWhiteListUpdatedDtm();
        }
    }

    static long getWhiteListUpdatedDtm() {
        return sWhiteListUpdatedDtm;
    }

    private void saveUpdatedWhiteList(List<String> currentWhiteList, List<String> newWhiteList) {
        boolean whiteListChanged = false;

        if (currentWhiteList != null) {
            if (currentWhiteList.size() != newWhiteList.size()) {
                whiteListChanged = true;
            } else {
                // Lists are same size so check for same order
                for (int i = 0; i < currentWhiteList.size(); i++) {
                    // Order matters: ["a","b"] against ["b","a"] counts as changed and is
                    // rewritten.
                    if (!currentWhiteList.get(i).equals(newWhiteList.get(i))) {
                        whiteListChanged = true;
                        break;
                    }
                }
            }
        } else {
            // If "current" (incoming from settings) is null, just store the whitelist
            whiteListChanged = true;
        }

        // Settings are written only on a change, but the timestamp update and notification below
        // happen either way.
        if (whiteListChanged) {
            bfgLog.debug(TAG, String.format("Got new white list: %s", newWhiteList));
            bfgSettings.set("whiteList", bfgTextUtils.serializeStringList(newWhiteList));
        }

        updateWhiteListUpdatedDtm();

        // Notify observers the white list may have changed.
        NSNotification notification = NSNotification.notificationWithName(bfgActivePlacements.DEBUG_WHITE_LIST_UPDATE_NOTIFICATION, null);
        NSNotificationCenter.PostNotification(notification, 0);
    }

    private void updateWhiteListUpdatedDtm() {
        Date now = new Date();
        sWhiteListUpdatedDtm = now.getTime();
        bfgSettings.set("whiteListUpdatedDtm", sWhiteListUpdatedDtm);
    }
}
