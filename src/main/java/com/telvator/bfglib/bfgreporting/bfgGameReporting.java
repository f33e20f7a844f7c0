package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.deeplinking.bfgDeepLinkListener;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

import java.util.Hashtable;
import java.util.Map;

/**
 * Singleton facade that turns game events into placements and custom telemetry events.
 */
@SuppressWarnings({"unused","WeakerAccess"})
public class bfgGameReporting {
    public static final String TAG = "bfgGameReporting";
    public static final int BFG_PURCHASE_BUTTON_BUY = 0;
    public static final int BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final int BFG_PURCHASE_BUTTON_LATER = 2;
    public static final int BFG_PURCHASE_BUTTON_CLOSE = 3;
    public static final String BFG_PURCHASE_TYPE_MAIN = "main";
    public static final String BFG_PURCHASE_TYPE_PAYWALL = "paywall";
    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";

    public static final String BFG_DEFAULT_D1_STRING = "gameplay";

    // Null means never set: getPlayerSpend returns null until setPlayerSpend is called, and
    // nothing here clears it afterwards.
    private Float mPlayerSpend = null;
    private String mLastLevelPlayed = null;
    private Map<Long, String> mCustomData = null;
    // Changed only by logPurchaseMainMenuShown and logPurchasePayWallShown. Closing a menu does
    // not reset it, so it keeps the last purchase screen shown.
    private String mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;

    // Holder idiom: the JVM creates INSTANCE on the first sharedInstance() call, and class
    // initialization makes that creation happen once across threads.
    private static class bfgGameReporting_SingletonWrapper {
        final static bfgGameReporting INSTANCE = new bfgGameReporting();
    }

    private bfgGameReporting() {
        //Defaulting purchase location
        mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;
    }

    @NonNull
    public static bfgGameReporting sharedInstance() {
        return bfgGameReporting_SingletonWrapper.INSTANCE;
    }

	@NonNull
	public final String getPurchaseLocation() {
		return mPurchaseLocation;
	}

    public void logMainMenuShown() {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
    }

    public void logOptionsShown() {
        bfgPlacements.sharedInstance().logPlacement("options_shown");
    }

    @SuppressWarnings("UnusedParameters")
    public void logLevelStart(@Nullable String levelID) {
        bfgPlacements.sharedInstance().logPlacement("level_started");
    }

    @SuppressWarnings("UnusedParameters")
    public void logLevelFinished(@Nullable String levelID) {
        bfgPlacements.sharedInstance().logPlacement("level_finished");
    }

    @SuppressWarnings("UnusedParameters")
    public void logMiniGameStart(@Nullable String miniGameID) {
        bfgPlacements.sharedInstance().logPlacement("minigame_started");
    }

    @SuppressWarnings("UnusedParameters")
    public void logMiniGameSkipped(@Nullable String miniGameID) {
        bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
    }

    @SuppressWarnings("UnusedParameters")
    public void logMiniGameFinished(@Nullable String miniGameID) {
        bfgPlacements.sharedInstance().logPlacement("minigame_finished");
    }

    @SuppressWarnings("UnusedParameters")
    public void logAchievementEarned(@Nullable String achievementID) {
        bfgPlacements.sharedInstance().logPlacement("achievement_earned");
    }

    public void logIAPButtonTapped(int purchaseButton) {
        String purchaseButtonString;
        // Any value outside 0..3 maps to an empty string.
        switch (purchaseButton) {
            case BFG_PURCHASE_BUTTON_BUY: purchaseButtonString = "buy"; break;
            case BFG_PURCHASE_BUTTON_CLOSE: purchaseButtonString = "close"; break;
            case BFG_PURCHASE_BUTTON_LATER: purchaseButtonString = "later"; break;
            case BFG_PURCHASE_BUTTON_RESTORE: purchaseButtonString = "restore"; break;
            default: purchaseButtonString = ""; break;
        }

        Hashtable<String,String> data = new Hashtable<>();
        data.put("button", purchaseButtonString);
    }

    public void logGameCompleted() {
        bfgPlacements.sharedInstance().logPlacement("game_completed");
    }

    public void logGameHintRequested() {
        bfgPlacements.sharedInstance().logPlacement("game_hint");
    }

    public void logPurchaseMainMenuShown() {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
        mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
    }

    public void logPurchaseMainMenuClosed() {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
    }

    @SuppressWarnings("UnusedParameters")
    public void logPurchasePayWallShown(@Nullable String paywallID) {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");
        mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;
    }

    @SuppressWarnings("UnusedParameters")
    public void logPurchasePayWallClosed(@Nullable String paywallID) {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
    }

    /**
     * Logs a custom event through Kontagent when it is enabled, and to MTS when the event was accepted.
     *
     * @param name     A specific event name (for example, "dishwasher").  For best results, use English words for the event name.
     * @param value    An optional value.
     * @param level    The level for this event.
     * @param details1 Some details for this event.
     * @param details2 Additional details for the event.
     * @param details3 Additional details for the event.
     * @param data     Some data. Don't pass any PII here.
     * @return true: if the event was successfully logged / false: if the event wasn't sent
     */
    public boolean logCustomEvent(@NonNull String name, @Nullable Integer value, @Nullable Integer level,
                               @Nullable String details1, @Nullable String details2, @Nullable String details3,
                               @NonNull Hashtable<String, Object> data) {
        // When bfgKontagent is enabled, its return value replaces this result, so only the
        // bfgKontagent outcome decides whether the event is also sent to MTS.
        boolean result = bfgAssert.isNotNull(name, "name param cannot be null in logCustomEvent") &&
                bfgAssert.isNotNull(data, "data param cannot be null in logCustomEvent");

        if (bfgKontagent.sharedInstance().isEnabled()) {
            result = bfgKontagent.logCustomEvent(name, value, level, details1, details2, details3, data);
        }

        if (result) {
            // The numeric user id is sent as a decimal string under the key "s".
            String userId = Long.toString(bfgManager.sharedInstance().userID());
            logCustomEventToMTS(name, userId, value, level, details1, details2, details3, data);
        }

        return result;
    }

    /**
     * Sends a custom event to MTS, using details1 as the event type.
     *
     * @param name     A specific event name (for example, "dishwasher"). For best results, use English words for the event name.
     * @param userId   The Big Fish User ID.
     * @param value    An optional value.
     * @param level    The level for this event.
     * @param details1 Some details for this event.
     * @param details2 Additional details for the event.
     * @param details3 Additional details for the event.
     * @param data     Some data. Don't pass any PII here.
     */
    private void logCustomEventToMTS(@NonNull String name, @Nullable String userId, @Nullable Integer value, @Nullable Integer level, @Nullable String details1,
                                     @Nullable String details2, @Nullable String details3, @NonNull Hashtable<String, Object> data) {
        // Copy the caller's data and add the event details to it
        Hashtable<String, Object> eventData = new Hashtable<>();
        // The caller's map is copied, so it is not modified. Keys set below, such as "s",
        // "details1" and a non-null "value" or "level", overwrite any caller entries with the same name.
        eventData.putAll(data);
        // Hashtable takes no null values, so an absent value or level is left out.
        if (value != null) {
            eventData.put("value", value);
        }
        if (level != null) {
            eventData.put("level", level);
        }
        eventData.put("s", userId);

        if (!TextUtils.isEmpty(name)) {
            eventData.put("name", name);
        }

        // A null or empty details1 becomes "gameplay". It is stored in the data and also passed as
        // the event type, so both always match.
        if (TextUtils.isEmpty(details1)) {
            details1 = BFG_DEFAULT_D1_STRING;
        }
        eventData.put("details1", details1);

        if (!TextUtils.isEmpty(details2)) {
            eventData.put("details2", details2);
        }

        if (!TextUtils.isEmpty(details3)) {
            eventData.put("details3", details3);
        }

        bfgReporting.sharedInstance().logCustomEvent(details1, eventData);
    }


    /**
     * Logs a placement with a custom name.
     * @param placementName Name of the custom placement you wish to log
     */
    public void logCustomPlacement(@NonNull String placementName) {
        bfgPlacements.sharedInstance().logPlacement(placementName);
    }

    /**
     * Log that an opt-in video was "seen" by the player, sent immediately as a rewarded video event.
     *
     * @param videoProvider Name of the video provider (AppLovin, DoubleDown)
     * @param videoLocation  Name to track where video is accessed (menu, next level, gameover, etc)
     */
    public void logRewardedVideoSeenWithProvider(@NonNull String videoProvider, @Nullable String videoLocation) {
        // A null or empty provider logs an error, and no event is sent.
        if (TextUtils.isEmpty(videoProvider)) {
            bfgLog.e(TAG, "logRewardedVideoEvent failed because videoProvider string was null or empty");
            return;
        }

        bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
        mtsWrapperParams.populateWithDefaultValues();
        mtsWrapperParams.eventType = "bfgCustom";

        bfgCustomEventParams eventParams = new bfgCustomEventParams();
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("watchedVideo", 1);
        // Provider and location are lowercased, so "AppLovin" and "applovin" report the same.
        params.put("provider", videoProvider.toLowerCase());
        if (!TextUtils.isEmpty(videoLocation)) {
            params.put("videoLocation", videoLocation.toLowerCase());
        }

        eventParams.eventData = params;
        eventParams.eventName = "rewardedVideo";

        mtsWrapperParams.data = eventParams;

        // This uses its own "bfgCustom" telemetry endpoint and sendEventImmediately, not
        // bfgReporting.logCustomEvent as logCustomEvent does.
        String url = bfgReporting.urlForEndpoint("/telemetry", "/bfgCustom/v1/");
        bfgReporting.sharedInstance().sendEventImmediately(mtsWrapperParams, url, true);
    }

    /**
     * See {@link #logRewardedVideoSeenWithProvider(String, String)}
     */
    public void logRewardedVideoSeenWithProvider(@NonNull String videoProvider) {
        logRewardedVideoSeenWithProvider(videoProvider, null);
    }

    @Nullable
    public Float getPlayerSpend() {
        return mPlayerSpend;
    }

    public void setPlayerSpend(float playerSpend) {
        mPlayerSpend = playerSpend;
    }

    @Nullable
    public String getLastLevelPlayed() {
        return mLastLevelPlayed;
    }

    public void setLastLevelPlayed(@NonNull String lastLevelPlayed) {
        bfgAssert.isNotNull(lastLevelPlayed, "lastLevelPlayed param cannot be null in setLastLevelPlayed");
        mLastLevelPlayed = lastLevelPlayed;
    }

    // The map is stored as given, so later changes by the caller show through getCustomData.
    public void setCustomData(@Nullable Map<Long, String> customData) {
        mCustomData = customData;
    }

    public Map<Long, String> getCustomData() {
        return mCustomData;
    }

    // The listener is held by bfgDeepLinkTracker, not by this class.
    public void setDeepLinkListener(bfgDeepLinkListener deepLinkListener) {
        bfgDeepLinkTracker.getInstance().setDeepLinkListener(deepLinkListener);
    }
}
