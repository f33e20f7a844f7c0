/*
 * Picks a cross-sell button for the game to display and tracks what the game does with it.
 * getCsbButtonInfo takes buttons from CsbList until one has both its placement and its image
 * cached locally, and returns that button's JSON. The game then reports show, remove and click
 * calls, which update the shared mCurrentButton and send events through CsbReporting. A click
 * opens the button's interstitial placement, and placementEventListener follows that placement
 * through mPlacementButton. Each new play session re-reports a button still on screen and resets
 * the list's reported locations.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

public enum bfgCrossSellButton {
    INSTANCE();

    private static final String TAG = bfgCrossSellButton.class.getSimpleName();
    /**
     * Returned instead of null whenever no button can be offered, so the game always receives a
     * string.
     */
    private static final String NO_CSB_BUTTON_AVAILABLE = "";

    /**
     * Button whose placement was opened by the last click. onShown reads it, and the click, error
     * and dismiss callbacks clear it.
     */
    private CsbButton mPlacementButton;
    private CsbReporting mCsbReporting = new CsbReporting();
    private CsbButton mCurrentButton = null;

    /**
     * Handed to showPlacement by csbButtonClicked, so the placement's outcome can be tied back to
     * the button that was clicked.
     */
    private bfgInterstitialManager.PlacementListener placementEventListener = new bfgInterstitialManager.PlacementListener() {
        @Override
        public void onShown(String placementName, String channelSourceId) {
            bfgLog.debug(TAG, String.format("Placement '%s' shown with channelSourceId='%s'", placementName, channelSourceId));
            // The channel source id comes from the placement, so it is stored on the button before
            // the impression is reported with it.
            mPlacementButton.channelSourceId = channelSourceId;
            mCsbReporting.reportAdShown(mPlacementButton);
        }

        @Override
        public void onClicked(String placementName, String channelSourceId) {
            bfgLog.debug(TAG, String.format("Placement '%s' clicked with channelSourceId='%s'", placementName, channelSourceId));
            mPlacementButton = null;
        }

        @Override
        public void onError(String placementName, Exception ex) {
            bfgLog.debug(TAG, String.format("Exception while processing placement (%s): %s", placementName, ex.getMessage()));
            mPlacementButton = null;
        }

        @Override
        public void onDismissed(String placementName, String channelSourceId) {
            bfgLog.debug(TAG, String.format("Dismissed placement '%s'", placementName));
            mPlacementButton = null;
        }
    };

    private CsbList mCsbList = new CsbList();

    /**
     * Runs once, when INSTANCE is first used. onPlaySession is subscribed by its name as a string,
     * so renaming or changing that method's signature would silently stop the session handling.
     */
    bfgCrossSellButton() {
        mCsbList.initialize();
        NSNotificationCenter.defaultCenter().addObserver(this, "onPlaySession", "bfg_new_play_session", null);
    }

    public void initialize() {
    }

    /**
     * Returns CsbButton.toJson() or the empty string. It returns empty when the network is down,
     * when no button is left, or when the chosen button's placement or image is not cached.
     */
    public static String getCsbButtonInfo() {
        bfgLog.d(TAG, "getCsbButtonInfo() called");

        if (testModeEnabled()) {
            // Return information about the CSB that can be used for End to End testing
            String debugPayload = csbLocalDebugPayload();
            bfgLog.d(TAG, String.format("CSB Test Mode Enabled. Call to getCsbButtonInfo was made and returning sample button information: %s", debugPayload));
            return debugPayload;
        }

        if (!bfgConnectivity.networkIsAvailable()) {
            return NO_CSB_BUTTON_AVAILABLE;
        }

        // Pick a new button if there is none, or the current one is obsolete or no longer whitelisted.
        if (INSTANCE.mCurrentButton == null ||
                INSTANCE.mCurrentButton.isObsolete ||
                !INSTANCE.mCurrentButton.isInWhiteList) {
            // Clears the obsolete flag on the button being dropped before the list supplies the
            // next one.
            if (INSTANCE.mCurrentButton != null) {
                INSTANCE.mCurrentButton.isObsolete = false;
            }
            INSTANCE.mCurrentButton = INSTANCE.mCsbList.getNextPlacementButton();
        }

        // Only one extra advance happens per call. If that button's image is also missing, the
        // final check fails and "" is returned, and a later call advances again.
        if (INSTANCE.mCurrentButton != null && !INSTANCE.imageIsInCache(INSTANCE.mCurrentButton)) {
            // Image isn't cached, try the next button.
            INSTANCE.mCurrentButton = INSTANCE.mCsbList.getNextPlacementButton();
        }

        // Only return a button whose placement and image are both cached.
        if (INSTANCE.mCurrentButton != null && INSTANCE.mCurrentButton.hasCachedPlacement && INSTANCE.imageIsInCache(INSTANCE.mCurrentButton)) {
            bfgLog.d(TAG, "getCsbButtonInfo() returned: " + INSTANCE.mCurrentButton.toJson());
            return INSTANCE.mCurrentButton.toJson();
        }
        bfgLog.d(TAG, "getCsbButtonInfo() returned: \"\"");
        return NO_CSB_BUTTON_AVAILABLE;
    }

    /**
     * Gives a button's shown event a game location, which calls this after getCsbButtonInfo.
     * Another event goes out only when the location changes: "menu" twice reports once, then
     * "shop" reports again. It also sets currentlyDisplayed, which csbButtonClicked requires.
     */
    public static void csbButtonShownWithGameLocation(@NonNull String gameLocation) {
        bfgLog.d(TAG, "csbButtonShownWithGameLocation() called with: gameLocation = [" + gameLocation + "]");

        if (testModeEnabled()) {
            bfgLog.d(TAG, String.format("CSB Test Mode Enabled. Call to csbButtonShownWithGameLocation with gameLocation = %s was made.", gameLocation));
            return;
        }

        // TextUtils.isEmpty is true for null as well as "", so both are reported as "unknown".
        if (TextUtils.isEmpty(gameLocation)) {
            gameLocation = "unknown";
        }

        CsbButton button = INSTANCE.mCurrentButton;
        if (button == null) {
            bfgLog.w(TAG, "Attempt to report showing a button when no button is currently selected");
        } else {
            if (button.locationReported == null || !button.locationReported.equals(gameLocation)) {
                // we haven't reported this button before in this location, so report it.
                button.locationReported = gameLocation;
                INSTANCE.mCsbReporting.reportButtonShown(button);
            }
            button.currentlyDisplayed = true;
        }
    }

    /**
     * Only clears currentlyDisplayed. locationReported is kept, so showing the button again at the
     * same location is not reported again.
     */
    public static void csbButtonRemoved() {
        bfgLog.d(TAG, "csbButtonRemoved() called");

        if (testModeEnabled()) {
            bfgLog.d(TAG, "CSB Test Mode Enabled. Call to csbButtonRemoved was made.");
            return;
        }

        CsbButton button = INSTANCE.mCurrentButton;
        if (button != null) {
            if (button.currentlyDisplayed) {
                button.currentlyDisplayed = false;
            } else {
                bfgLog.d(TAG, String.format("Attempt to remove a button is not currently displayed (%s). Probable game bug", button.getPlacementName()));
            }
        } else {
            bfgLog.debug(TAG, "No current button set when one was reported as removed");
        }
    }

    /**
     * A click is acted on only for a current button that is displayed and not marked wasClicked.
     */
    public static void csbButtonClicked() {
        bfgLog.d(TAG, "csbButtonClicked() called");

        if (testModeEnabled()) {
            bfgLog.d(TAG, "CSB Test Mode Enabled. Call to csbButtonClicked was made.");
            return;
        }

        CsbButton button = INSTANCE.mCurrentButton;
        if (button != null && !button.wasClicked) {
            if (button.currentlyDisplayed) {
                INSTANCE.mCsbReporting.reportButtonClicked(button);
                // Stored before showPlacement so the listener's onShown can find the button.
                INSTANCE.mPlacementButton = button;
                bfgInterstitialManager.showPlacement(button.getPlacementName(), INSTANCE.placementEventListener);
                // Forces the next getCsbButtonInfo call to pick a button through the list again.
                INSTANCE.mCurrentButton = null; // After a button is clicked, we throw away this state and make no assumptions about what will be displayed next
            } else {
                bfgLog.w(TAG, String.format("Reported a clicked event for a button (%s) that is not currently displayed. Probable game bug.", button.getPlacementName()));
            }
        } else {
            if (button != null) {
                bfgLog.debug(TAG, String.format("Button clicked multiple times: %s", button.getPlacementName()));
            } else {
                bfgLog.debug(TAG, "No current button when one was reported as clicked");
            }
        }
    }

    /**
     * Builds a fixed JSON payload pointing at a sample image in the app cache directory. It
     * returns "" when the manager or its view controller is unavailable, or when the image cannot
     * be written.
     */
    private static String csbLocalDebugPayload() {
        bfgLog.debug(TAG, "CSB Debug mode enabled, returning placeholder data for testing.");
        String jsonPayload = "";
        if (bfgManager.sharedInstance() == null || bfgManager.sharedInstance().getSafeParentViewController() == null) {
            bfgLog.e(TAG, "bfgManager is in a bad state, cannot access valid context to return CSB image.");
            return jsonPayload;
        }
        Context context = bfgManager.getBaseContext();
        String imageFilename = context.getCacheDir() + "/SampleButton.png";
        File cachedFile = new File(imageFilename);
        // The exists() check short-circuits, so the sample image is written from resources only on
        // first use.
        if (cachedFile.exists() || INSTANCE.cacheSampleButtonImage(imageFilename)) {
            jsonPayload = String.format("{\"imageSourceUri\": \"file://%s\", \"animationType\": \"bounce\", \"animationFrequency\": 10}", imageFilename);
        }
        return jsonPayload;
    }

    /**
     * Decodes the bundled drawable and writes it as a PNG at quality 100. It returns true once
     * compress returns without throwing, and the stream is closed in finally in both cases.
     */
    private boolean cacheSampleButtonImage(String filename) {
        boolean bRet = false;
        FileOutputStream out = null;

        Bitmap sampleButtonBmp = BitmapFactory.decodeResource(bfgManager.getBaseContext().getResources(), R.drawable.bfg_ccs_sample_button);
        try {
            out = new FileOutputStream(filename);
            sampleButtonBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            bRet = true;
        } catch (Exception e) {
            bfgLog.w(TAG, "Exception while saving sample button image", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                bfgLog.e(TAG, "Exception while closing sample button image file");
            }
        }
        return bRet;
    }

    /**
     * Constant false, so every test-mode branch above is skipped and the real button flow runs.
     */
    private static boolean testModeEnabled() {
        return false;
    }

    /**
     * Returns false when the button's cached image URI is null or cannot be turned into a file.
     * URI.create and new File(URI) throw for malformed or non-file URIs, and those exceptions are
     * caught here. It also returns false when the file does not exist.
     */
    private boolean imageIsInCache(CsbButton button) {
        boolean inCache = false;
        String uri = button.getCachedImageUri();
        if (uri != null) {
            try {
                File cachedFile = new File(URI.create(uri));
                if (cachedFile.exists()) {
                    inCache = true;
                }
            } catch (Exception e) {
                bfgLog.e(TAG, "Exception while parsing an invalid URI", e);
            }
        }
        return inCache;
    }

    /**
     * Called by the notification center on each new play session. A button still on screen with a
     * reported location gets another shown report for the new session.
     */
    public void onPlaySession(NSNotification notification) {
        if (mCurrentButton != null && mCurrentButton.currentlyDisplayed && mCurrentButton.locationReported != null) {
            mCsbReporting.reportButtonShown(mCurrentButton);
        }
        mCsbList.resetPreviouslyReportedLocations(mCurrentButton);
    }
}
