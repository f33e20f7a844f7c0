/*
 * Fetches the active-placement white list from a web service on a timer and stores it through
 * WhiteList. initialize must run first: it creates the one-thread scheduler, the Volley queue and
 * the in-flight counter, and subscribes to the token, pause and resume notifications. Token
 * availability and resume start a fixed-rate job whose first run waits for whatever remains of the
 * five-minute interval since the last recorded update, and pause cancels it. Each run sends a GET
 * with a Basic Authorization header, admits at most one request in flight, parses a JSON string
 * array into lowercase entries and posts BFG_NOTIFICATION_WHITELIST_UPDATED after every successful
 * response.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public enum WhiteListManager {
    INSTANCE;
    public static final String BFG_NOTIFICATION_WHITELIST_UPDATED =  "whiteListUpdatedNotification";

    private static final String SETTINGS_ACTIVE_PLACEMENTS_SERVICE_URL = "bfg_active_placements_service_url";
    private static final String DEFAULT_ACTIVE_PLACEMENTS_SERVICE_URL = "https://api.publisher.example/scenario/v1/scenario/gametoken/{GAME_TOKEN}/placements";
    // TODO: Make the update time adjustable (for debugging?)
    private static final long WHITE_LIST_UPDATE_INTERVAL_MINUTES = 5;
    /**
     * Converts the minute-based interval into milliseconds for the scheduler and the delay
     * calculation.
     */
    private static final long MS_PER_MINUTE = 60000;

    // Network related
    private static final int NETWORK_TIMEOUT_MS = 30000;
    /**
     * With zero retries each scheduled run makes a single attempt; a failure waits for the next
     * period.
     */
    private static final int NETWORK_RETRY_CNT = 0;

    private static final String TAG = WhiteListManager.class.getSimpleName();

    private ScheduledExecutorService mScheduler;
    private ScheduledFuture<?> mScheduledJob = null;
    private RequestQueue mVolleyRequestQueue;
    /**
     * Incremented when a request is admitted and decremented in both response listeners, so 0
     * means idle.
     */
    private AtomicInteger mNetworkRequestCount; // only one request at a time allowed

    public static void initialize() {
        // A single thread means scheduled runs never overlap; the HTTP work itself runs on the
        // Volley queue.
        WhiteListManager.INSTANCE.mScheduler = Executors.newScheduledThreadPool(1);
        WhiteListManager.INSTANCE.mVolleyRequestQueue = Volley.newRequestQueue(bfgManager.getBaseContext());
        WhiteListManager.INSTANCE.mNetworkRequestCount = new AtomicInteger(0);

        // These strings match the public handler methods below by name, so renaming a handler
        // means changing its string here too.
        NSNotificationCenter.AddObserver(WhiteListManager.INSTANCE, "gameTokenAvailable", "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION", null);
        NSNotificationCenter.AddObserver(WhiteListManager.INSTANCE, "onPause", "bfg_app_pause", null);
        NSNotificationCenter.AddObserver(WhiteListManager.INSTANCE, "onResume", "bfg_app_resume", null);

        // Covers a token that was cached before these observers existed, when no token
        // notification would arrive.
        String gameToken = bfgGameTokenManager.getCachedToken();
        if (gameToken != null) {
            // If we started the app and the game token is already available, start our updates
            WhiteListManager.INSTANCE.gameTokenAvailable(null);
        }
    }

    /**
     * The delay is in milliseconds but the period is in minutes; the period 5 becomes 300000 ms on
     * the next line.
     */
    private void scheduleNextBackgroundUpdate(long delay, long period) {
        // Cancel any old job and start a new one
        cancelBackgroundTimer();
        mScheduledJob = mScheduler.scheduleAtFixedRate(periodicWhiteListUpdate, delay, period * MS_PER_MINUTE, TimeUnit.MILLISECONDS);
    }

    private void cancelBackgroundTimer() {
        if (mScheduledJob != null) {
            // cancel(false) lets a run already in progress finish; the reference is kept, so a
            // repeat cancel hits an already cancelled future.
            mScheduledJob.cancel(false);
        }
    }

    private final Runnable periodicWhiteListUpdate = new Runnable() {
        public void run() { updateWhiteListFromServer(); }
    };

    /**
     * Last update 2 minutes ago gives 300000 - 120000 = 180000 ms; a timestamp of 0 or an update
     * over 5 minutes old makes the result negative, so it is clamped to 0.
     */
    private long delayBeforeNextUpdate() {
        long delay;

        long now = new Date().getTime();
        long then = WhiteList.getWhiteListUpdatedDtm();
        long elapsed = now - then;
        final long updateIntervalMs = (WHITE_LIST_UPDATE_INTERVAL_MINUTES * MS_PER_MINUTE);
        delay = updateIntervalMs - elapsed;

        if ( delay < 0 ) {
            delay = 0;
        }

        return delay;
    }

    private void updateWhiteListFromServer() {

        final String gameToken = bfgGameTokenManager.getCachedToken();

        // Without a token the run only logs; the fixed-rate job keeps running and tries again next
        // period.
        if (gameToken != null) {

            final MockableStringRequest stringRequest = new MockableStringRequest(Request.Method.GET, activePlacementsUrl(),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // The slot is freed before parsing, so a later run can be admitted
                            // whatever happens below.
                            reportNetworkRequestComplete();

                            List<String> whiteList = processWhiteListJson(response);
                            // A null result (null body, malformed JSON or JSON null) keeps the
                            // previous list and only refreshes the timestamp.
                            WhiteList.setWhiteList(whiteList);
                            // Posted after every successful HTTP response, even when the list was
                            // rejected or unchanged.
                            sendWhiteListUpdatedNotification();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            reportNetworkRequestComplete();

                            if (error != null) {
                                // Status 0 is logged when the error carries no network response,
                                // as with a timeout.
                                bfgLog.d(TAG, String.format("Error when attempting to receive white list from server. Status=%d, Error='%s'", (error.networkResponse != null ? error.networkResponse.statusCode : 0), error.getMessage()));
                            }
                            else {
                                bfgLog.d(TAG, "Unidentified error when attempting to receive white list from server");
                            }
                        }
                    }) {
                @Override
                public Map getHeaders() throws AuthFailureError {
                    Map headers = new HashMap();

                    // TODO: Move 'Authorization' to const string
                    String creds = "CLIENT_ID:CLIENT_SECRET";
                    // NO_WRAP keeps the encoded value on one line with no trailing newline, as a
                    // header value needs.
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    headers.put("Authorization",auth);
                    return headers;
                }
            };

            // 30 s timeout, no retries, backoff multiplier 0.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT_MS, NETWORK_RETRY_CNT, 0));
            // Caching is off so every run reaches the server rather than reusing a stored
            // response.
            stringRequest.setShouldCache(false);

            queueNetworkRequestIfIdle(stringRequest);
        } else {
            bfgLog.d(TAG, "No game token available when attempting to receive white list from server. Will try again soon.");
        }

    }

    private String activePlacementsUrl() {
        String gameToken = bfgGameTokenManager.getCachedToken();
        // A stored setting overrides the default URL; the cached token replaces the {GAME_TOKEN}
        // placeholder.
        String serviceUrl = bfgSettings.getString(SETTINGS_ACTIVE_PLACEMENTS_SERVICE_URL, DEFAULT_ACTIVE_PLACEMENTS_SERVICE_URL).replace("{GAME_TOKEN}", gameToken);

        return serviceUrl;
    }

    /**
     * Returns null to mean "show all" and an empty list to mean "show none": "[]" yields an empty
     * list, "null" or malformed JSON yields null, and ["Foo",null,"BAR"] yields ["foo","bar"] with
     * a warning logged.
     */
    List<String> processWhiteListJson(String response) {
        List<String> whiteList = null;

        // Empty white list == don't show ANY interstitials
        // Null white list == show ALL interstitials

        // Assume server errors or malformed JSON result in a null white list and we must wait for
        // the next update

        if (response != null) {

            try {
                Type type = new TypeToken<List<String>>(){}.getType();
                Gson gson = new Gson();
                List<String> tempWhiteList = gson.fromJson(response, type);
                if (tempWhiteList != null) {
                    // Save the white list internally as all lower case
                    whiteList = new ArrayList<String>();
                    for (String s : tempWhiteList) {
                        if (s != null ) {
                            // Lowercased here because shouldLoadPlacement lowercases the candidate
                            // before calling contains.
                            whiteList.add(s.toLowerCase());
                        } else {
                            bfgLog.w(TAG, String.format("Null entry found in white list JSON: %s", response));
                        }
                    }
                } else {
                    // NB: An empty list SHOULD also be valid, indicating NO interstitials should be shown
                    bfgLog.w(TAG, "No list definition provided (not even an empty [] list)");
                }
            } catch (JsonSyntaxException e) {
                bfgLog.d(TAG, String.format("JSON syntax exception on '%s'", response));
            }

        } else {
            bfgLog.debug(TAG, "Null white list received from server");
        }

        return whiteList;
    }

    private void queueNetworkRequestIfIdle(StringRequest req) {
        // Only allow one request in flight at a time
        if (mNetworkRequestCount.incrementAndGet() == 1) {
            mVolleyRequestQueue.add(req);
        } else {
            mNetworkRequestCount.decrementAndGet();
            bfgLog.debug(TAG, "Ignoring network request when one is already in flight");
        }
    }

    private void reportNetworkRequestComplete() {
        // Each admitted request must reach this exactly once, which the success and error
        // listeners both do.
        mNetworkRequestCount.decrementAndGet();
    }

    private void sendWhiteListUpdatedNotification() {
        NSNotification notification = NSNotification.notificationWithName(BFG_NOTIFICATION_WHITELIST_UPDATED, null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    /**
     * Invoked by the token notification or by initialize with null; the argument is unused, and
     * any existing job is replaced.
     */
    public void gameTokenAvailable(NSNotification notification) {

        String gameToken = bfgGameTokenManager.getCachedToken();
        long delayMs;
        long periodMinutes = WHITE_LIST_UPDATE_INTERVAL_MINUTES;

        if (gameToken != null) {
            delayMs = delayBeforeNextUpdate();
        } else {
            // Without a token the periodic job will not make any updates until one is available
            delayMs = delayBeforeNextUpdate();
        }

        // Set up our periodic update request
        scheduleNextBackgroundUpdate(delayMs, periodMinutes);
    }

    public void onPause(NSNotification notification) {
        // The scheduler itself stays alive so onResume can schedule on it again.
        cancelBackgroundTimer();
    }

    public void onResume(NSNotification notification) {
        // Recomputing the delay means an app paused for ten minutes fetches at once, while one
        // paused for a minute waits about four.
        scheduleNextBackgroundUpdate(delayBeforeNextUpdate(), WHITE_LIST_UPDATE_INTERVAL_MINUTES);
    }
}
