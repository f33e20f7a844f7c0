/*
 * Registers for game-token and white-list notifications. When a token is available it fetches the
 * cross-sell list with a GET request and hands the parsed placements to updateButtons.
 * updateButtons merges the placements into the button list by placement name, refreshes each
 * button's white-list flag and starts its image download; whiteListUpdated refreshes the flags
 * alone. getNextPlacementButton rotates through the list with mNextIndex. The list is read and
 * replaced under the object's lock, while the network and download callbacks arrive separately.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.WhiteListManager;
import com.telvator.bfglib.bfgInterstitials.bfgActivePlacements;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cross-sell buttons of the game, in the order the server lists them. The list is fetched
 * when a game token becomes available; each button's image is downloaded into the cache folder.
 */
class CsbList {

    private static final String TAG = CsbList.class.getSimpleName();

    private static final String SETTINGS_CROSS_SELL_LIST_SERVICE_URL = "bfg_cross_sell_list_service_url";
    /**
     * fetchList fills the {GAME_TOKEN} placeholder; the settings key above can replace this whole
     * template.
     */
    private static final String DEFAULT_CROSS_SELL_LIST_SERVICE_URL = "https://api.publisher.example/scenario/v1/scenario/gametoken/{GAME_TOKEN}/crossSellButtons";

    /**
     * updateButtons swaps in a new list instead of editing this one in place.
     */
    private List<CsbButton> mButtons = new ArrayList<CsbButton>();
    // index in mButtons where getNextPlacementButton starts looking
    private int mNextIndex = 0;

    /**
     * Observers are added before the token check, so a token that arrives later still triggers a
     * fetch. If one is already cached, the list is fetched at once. A second call adds no
     * duplicate registrations, because the center keeps each observer, method and name only once.
     */
    void initialize() {
        NSNotificationCenter.AddObserver(this, "gameTokenAvailable", bfgGameTokenManager.TOKEN_AVAILABLE_NOTIFICATION, null);
        NSNotificationCenter.AddObserver(this, "whiteListUpdated", WhiteListManager.BFG_NOTIFICATION_WHITELIST_UPDATED, null);

        if (bfgGameTokenManager.getCachedToken() != null) {
            fetchList();
        }
    }

    /**
     * The notification center calls this through reflection by the name given in initialize, so
     * renaming it silently breaks the registration; the same holds for whiteListUpdated.
     */
    public void gameTokenAvailable(NSNotification notification) {
        fetchList();
    }

    /**
     * Only the flags change here; the buttons and their order stay as they are.
     */
    public synchronized void whiteListUpdated(NSNotification notification) {
        for (CsbButton button : mButtons) {
            button.isInWhiteList = bfgActivePlacements.shouldLoadPlacement(button.getPlacementName());
        }
    }

    /**
     * The next whitelisted, not obsolete button after the one returned last, wrapping round to
     * the start of the list; null when there is none.
     */
    synchronized CsbButton getNextPlacementButton() {
        // Example: with three buttons, mNextIndex 2 and only button 0 eligible, i=0 checks index 2
        // and i=1 checks (2+1)%3=0. That button is returned and mNextIndex becomes (2+1+1)%3=1. An
        // empty list skips the loop and returns null without reaching a modulo by zero.
        int count = mButtons.size();
        for (int i = 0; i < count; i++) {
            CsbButton button = mButtons.get((mNextIndex + i) % count);
            if (button.isInWhiteList && !button.isObsolete) {
                mNextIndex = (mNextIndex + i + 1) % count;
                return button;
            }
        }
        return null;
    }

    /**
     * Every button but current may be reported again in the location it was last reported in.
     */
    synchronized void resetPreviouslyReportedLocations(CsbButton current) {
        // The comparison is by identity; a null current resets every button.
        for (CsbButton button : mButtons) {
            if (button != current) {
                button.locationReported = null;
            }
        }
    }

    private void fetchList() {
        // The token is read again here because this runs both from initialize and from the token
        // notification, whose payload is not used.
        String gameToken = bfgGameTokenManager.getCachedToken();
        if (gameToken == null) {
            bfgLog.d(TAG, "No game token available; the cross-sell list is fetched when one is.");
            return;
        }
        // The {GAME_TOKEN} placeholder is filled with the cached token, as for the white list.
        String serviceUrl = bfgSettings.getString(SETTINGS_CROSS_SELL_LIST_SERVICE_URL, DEFAULT_CROSS_SELL_LIST_SERVICE_URL).replace("{GAME_TOKEN}", gameToken);

        MockableStringRequest request = new MockableStringRequest(Request.Method.GET, serviceUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null model leaves the current buttons untouched.
                        CrossSellListJsonModel model = CrossSellListJsonModel.parse(response);
                        if (model != null) {
                            updateButtons(model.getPlacements());
                        } else {
                            bfgLog.w(TAG, "Ignoring invalid cross-sell list");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged and no retry is scheduled, so the list waits for
                        // the next token notification.
                        bfgLog.d(TAG, String.format("Error when attempting to receive the cross-sell list: %s", error));
                    }
                });
        // Each fetch goes to the server instead of Volley's cache.
        request.setShouldCache(false);
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    /**
     * A button already listed is kept, with its state, and takes the new settings; a button the
     * new list drops is marked obsolete.
     */
    synchronized void updateButtons(List<Placement> placements) {
        // The new list follows the server's order. findButton searches the old mButtons, so it
        // must run before mButtons is replaced below. Each placement is expected to carry a
        // CcsButton with an animation, because both are dereferenced here.
        List<CsbButton> buttons = new ArrayList<CsbButton>();
        for (Placement placement : placements) {
            CcsButton ccsButton = placement.getCcsButton();
            CsbButton button = findButton(placement.getPlacementName());
            if (button == null) {
                button = new CsbButton(placement.getPlacementName(), ccsButton.getImageSourceURL(),
                        ccsButton.getAnimation().getType(), ccsButton.getAnimation().getFrequency());
            } else {
                button.setImageSourceUrl(ccsButton.getImageSourceURL());
                button.setAnimationType(ccsButton.getAnimation().getType());
                button.setAnimationFrequency(ccsButton.getAnimation().getFrequency());
            }
            // Set on every button the new list contains.
            button.hasCachedPlacement = true;
            button.isInWhiteList = bfgActivePlacements.shouldLoadPlacement(button.getPlacementName());
            buttons.add(button);
        }
        // contains uses CsbButton.equals. A dropped button leaves mButtons anyway, so the obsolete
        // flag matters to code still holding that object.
        for (CsbButton button : mButtons) {
            if (!buttons.contains(button)) {
                button.isObsolete = true;
            }
        }
        // mNextIndex is not reset; getNextPlacementButton reduces it modulo the new size before
        // use.
        mButtons = buttons;

        // Each update downloads the image of every listed button again, unchanged ones included.
        for (CsbButton button : buttons) {
            downloadImage(button);
        }
    }

    /**
     * A linear search that returns the first button with this name, or null. It is only called
     * from updateButtons while the lock is held.
     */
    private CsbButton findButton(String placementName) {
        for (CsbButton button : mButtons) {
            if (button.getPlacementName().equals(placementName)) {
                return button;
            }
        }
        return null;
    }

    /**
     * The image is saved in the app's cache directory under the button's file name. On success the
     * button gets a file URI to the saved copy; on failure only a warning is logged and any
     * earlier URI stays.
     */
    private void downloadImage(final CsbButton button) {
        File imageFile = new File(bfgManager.getBaseContext().getCacheDir(), button.getImageFileName());
        bfgFileUtils.downloadSmallFile(button.getImageSourceUrl(), imageFile.getPath(), new bfgFileUtils.DownloadFileCompletion() {
            @Override
            public void onComplete(String inputFileUrl, String outputFilePath, Exception exception) {
                if (exception == null) {
                    button.setCachedImageUri(Uri.fromFile(new File(outputFilePath)).toString());
                } else {
                    bfgLog.w(TAG, String.format("Unable to download button image %s: %s", inputFileUrl, exception));
                }
            }
        });
    }
}
