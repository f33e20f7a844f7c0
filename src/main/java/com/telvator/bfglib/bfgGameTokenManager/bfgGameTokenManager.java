/*
 * Fetches a game token from a remote identity service with a Volley POST and stores it in
 * bfgSettings together with an environment string (language plus app version). A stored token
 * counts only while that environment still matches. initialize must run first: it creates the
 * instance and request queue and opens the gateway that getInstance waits on. Callers use
 * waitForToken. Listeners queue while a request is outstanding and are flushed with the token or
 * an error once it succeeds or its retries run out. Notifications are posted when a refresh starts
 * and when a token becomes available.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgGameTokenManager
{
    public static final String TAG = "bfgGameTokenManager";

    public static final String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";
    public static final String TOKEN_AVAILABLE_NOTIFICATION = "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION";

    /**
     * Size of one streak of failed attempts. The counter resets only after a token is stored.
     */
    public static final int MAX_RETRIES_ALLOWED = 10;
    // timeout in milliseconds for a single token request
    private static final int TOKEN_REQUEST_TIMEOUT = 2000;
    // delay in milliseconds before a failed token request is retried
    private static final int TOKEN_RETRY_DELAY = 10000;

    private static bfgGameTokenManager sInstance = null;

    /**
     * initialize opens this gateway, and getInstance calls waitUntilOpen on it before returning
     * the instance.
     */
    private static final Gateway sGateway = new Gateway(TAG);

    private bfgGameTokenManager() {
    }

    private boolean mInitialized = false;
    private RequestQueue mRequestQueue;

    /**
     * Non-null from requestToken until a token is stored or retries run out, including the delay
     * before a retry. It is the in-flight flag checked by waitForToken, requestToken and
     * notificationAppResume.
     */
    private MockableStringRequest mActiveTokenRequest = null;
    private List<TokenListener> mTokenListeners = new ArrayList<TokenListener>();
    private int mRetriesAvailable = MAX_RETRIES_ALLOWED;

    public static void initialize()
    {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (bfgGameTokenManager.sInstance == null) {
            bfgGameTokenManager.sInstance = new bfgGameTokenManager();
            bfgGameTokenManager.sInstance.mInitialized = true;

            // Uses no cache, and requests also set setShouldCache(false), so every token fetch
            // goes to the network.
            bfgGameTokenManager.sInstance.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            bfgGameTokenManager.sInstance.mRequestQueue.start();

            NSNotificationCenter.AddObserver(sInstance, "notificationAppResume", "bfg_app_resume", null);

            bfgLog.debug(TAG, "STARTUP: initialize completed");

            // Opened before the cached-token check because getCachedToken goes through
            // getInstance, which waits on this gateway.
            sGateway.open();

            if (getCachedToken() == null) {
                bfgGameTokenManager.sInstance.requestToken();
            }
        } else {
            bfgLog.w(TAG, "STARTUP: initialize skipped - already initialized");
        }
    }

    private static bfgGameTokenManager getInstance()
    {
        sGateway.waitUntilOpen();
        return bfgGameTokenManager.sInstance;
    }

    /**
     * Calls are serialized on the class. A null listener is ignored, and a missing service id
     * fails at once. While a request is in flight the listener just queues. Otherwise a cached
     * token completes at once. No token with a matching environment means the last refresh for
     * this environment gave up, so it fails without retrying. Any other case starts a request and
     * queues the listener.
     */
    public static synchronized void waitForToken(TokenListener listener)
    {
        bfgGameTokenManager mgr = getInstance();

        if (listener != null) {
            String id = getGameServiceId();
            if (id == null) {
                listener.onError(new Exception("No game service identifier"));
            } else {
                if (mgr.mActiveTokenRequest == null) {
                    String cached = getCachedToken();
                    if (cached != null) {
                        listener.onCompletion(cached);
                        return;
                    } else {
                        if (getEnvironmentMatch()) {
                            listener.onError(new Exception("Token refresh failed"));
                            return;
                        } else {
                            mgr.requestToken();
                        }
                    }
                }

                mgr.mTokenListeners.add(listener);
            }
        }
    }

    @Nullable public static String getGameServiceId()
    {
        return bfgSettings.getString("game_service_identifier" , null);
    }

    /**
     * For example, language "en" and version "1.2" give "en_1.2".
     */
    private static String getTokenEnvironment()
    {
        return bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionName();
    }

    /**
     * Returns false when nothing is stored yet, since equals(null) is false. So a new language or
     * app version invalidates the stored token.
     */
    private static boolean getEnvironmentMatch()
    {
        String currentEnviron = getTokenEnvironment();
        String storedEnviron = bfgSettings.getString("game_service_token_environment", null);

        return currentEnviron.equals(storedEnviron);
    }

    public void notificationAppResume(NSNotification notification)
    {
        // Start a token refresh if no cached token is available and no request is already in flight.
        // mActiveTokenRequest acts as the "refreshing" flag so a refresh is not sent out twice.
        if(null == getCachedToken() && null == mActiveTokenRequest) {
            requestToken();
        }
    }

    /**
     * Returns null when the manager is not initialized, when the stored environment does not
     * match, or when no token is stored.
     */
    @Nullable public static String getCachedToken()
    {
        String cached = null;

        if (getInstance().mInitialized) {
            if (getEnvironmentMatch()) {
                cached = bfgSettings.getString("game_service_token", null);
            }
        }

        return cached;
    }

    /**
     * Gives every queued listener the same outcome: the stored token, or an error when none is
     * stored. The list is then cleared so each listener is notified once.
     */
    private void flushTokenListeners()
    {
        String cachedToken = getCachedToken();

        for (TokenListener listener : mTokenListeners) {
            if (cachedToken == null) {
                listener.onError(new Exception("Token refresh failed"));
            } else {
                listener.onCompletion(cachedToken);
            }
        }

        mTokenListeners.clear();
    }

    private void requestToken()
    {
        // Clearing the stored token first makes getCachedToken return null while the refresh is
        // pending, so waiters queue instead of getting a stale token.
        bfgSettings.set("game_service_token", null);

        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();

        // Only the first attempt posts the refreshing notification, because retries run while
        // mActiveTokenRequest is still set.
        if ((mActiveTokenRequest == null) && (notificationCenter != null)) {
            notificationCenter.postNotification( NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION, null), 0);
        }

        final String serviceIdentifier = getGameServiceId();
        if (serviceIdentifier == null)
        {
            bfgLog.e(TAG, "Token request failed due to absence of service identifier");
            mActiveTokenRequest = null;
            flushTokenListeners();
            return;
        }

        final String store;
        // Only "amazon" keeps its name. Every other store name is sent as "play".
        switch (bfgAppUtils.getAppStoreName())
        {
            case "amazon":
                store = "amazon";
                break;
            default:
                store = "play";
        }

        final String locale = bfgUtils.userPreferredLanguage();
        final String versionName = bfgUtils.getAppVersionName();
        // Captured when the request is built and compared again when the response arrives.
        final String environment = getTokenEnvironment();

        String serviceURL = bfgSettings.getString("bfg_game_token_service", "https://platform-identity.telvator.com");
        serviceURL += "/identity/gameTokens";

        mActiveTokenRequest = new MockableStringRequest(Request.Method.POST, serviceURL,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // If the language or version changed while the request was in flight, the
                    // token belongs to the old environment. It is discarded, and the request is
                    // retried, which uses up one retry.
                    if (!getTokenEnvironment().equals(environment)) {
                        retryToken();
                    } else {
                        try {
                            JSONObject json = new JSONObject(response);
                            String token = json.getString("token");
                            if (!TextUtils.isEmpty(token)) {
                                bfgSettings.set("game_service_token", token);
                                bfgSettings.set("game_service_token_environment", environment);

                                // Refreshing was successful.  Reset retry state.
                                resetRetriesAvailable();
                            } else {
                                bfgLog.e(TAG, "Missing 'token' element from JSON: " + response);
                                // triggers retry, failure to get token from valid server is not trusted
                                retryToken();
                                return;
                            }
                        } catch (JSONException e) {
                            retryToken();
                            return;
                        }
                        // Reached only after a token is stored. The flag is cleared before
                        // flushing so listeners that call back in see no active request.
                        mActiveTokenRequest = null;
                        flushTokenListeners();

                        NSNotificationCenter.defaultCenter().postNotification( NSNotification.notificationWithName(TOKEN_AVAILABLE_NOTIFICATION, null), 0);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    retryToken();
                }
            }) {

            @Override
            public String getBodyContentType()
            {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError
            {
                // Every value is sent as a string in a flat JSON object. serviceIdentifier,
                // locale, store and versionName come from the values captured when the request was
                // built.
                Map<String, String> payload = new HashMap<String, String>();
                payload.put("bundleExternalId", bfgUtils.getAppIdentifier());
                payload.put("gameExternalId", serviceIdentifier);
                payload.put("languageCode", locale);
                payload.put("marketplace", store);
                payload.put("version", versionName);
                payload.put("platform", "android");
                JSONObject json = new JSONObject(payload);

                return json.toString().getBytes();
            }
        };

        // Sets a 2000 ms timeout with zero Volley retries and no backoff. All retrying is done by
        // retryToken with its own delay.
        mActiveTokenRequest.setRetryPolicy(new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0));
        mActiveTokenRequest.setShouldCache(false);
        mRequestQueue.add(mActiveTokenRequest);
    }

    /**
     * While retries remain, it schedules requestToken after TOKEN_RETRY_DELAY (10 s) and leaves
     * mActiveTokenRequest set, so waiters keep queuing. After ten consecutive failures it clears
     * the flag and fails all waiters. Volley's default delivery runs these callbacks on the main
     * thread, whose looper the new Handler uses.
     */
    private void retryToken()
    {
        if (this.mRetriesAvailable > 0) {
            this.mRetriesAvailable--;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestToken();
                }
            }, TOKEN_RETRY_DELAY);
        } else {
            bfgLog.e(TAG, "No more retries available. Won't retry getting Game Token anymore");
            mActiveTokenRequest = null;
            flushTokenListeners();
        }
    }

    private void resetRetriesAvailable()
    {
        this.mRetriesAvailable = MAX_RETRIES_ALLOWED;
    }

    /**
     * Callbacks come either straight from waitForToken or from flushTokenListeners when a request
     * finishes or gives up.
     */
    public interface TokenListener
    {
        void onError(Exception ex);
        void onCompletion(String token);
    }
}
