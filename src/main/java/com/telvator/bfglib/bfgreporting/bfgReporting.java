/*
 * Builds an MTS wrapper event from default values, sets its type and attaches a custom-event
 * payload. It then serializes only the @Expose fields with Gson and POSTs the JSON on the shared
 * background thread from bfgUtils. logCustomEvent and logGenericError differ only in event type
 * and endpoint. Neither the caller nor the event learns the outcome. A non-2xx status or a thrown
 * exception is only logged: at error level for KPI events, as a warning otherwise.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Sends MTS telemetry events: the wrapper's exposed fields as JSON, POSTed to the reporting server.
 */
public class bfgReporting
{
    private static final String TAG = bfgReporting.class.getSimpleName();
    /**
     * Used for both the connect and the read timeout, so one post can hold the background queue
     * for up to about 15 s connecting plus 15 s waiting for the response.
     */
    private static final int TIMEOUT_MS = 15000;

    private static final bfgReporting sSharedInstance = new bfgReporting();

    public static bfgReporting sharedInstance()
    {
        return sSharedInstance;
    }

    public String getMTSEnvironment()
    {
        return bfgSettings.getString("mts_environment", bfgConsts.MESSAGE_ENV_PROD);
    }

    /**
     * The reporting server (setting bfg_reporting_server), then the base path and the endpoint.
     */
    public static String urlForEndpoint(String basePath, String endpoint)
    {
        // Plain concatenation with no separator added, so the server setting, base path and
        // endpoint must already carry any slashes between them.
        return bfgSettings.getString("bfg_reporting_server", bfgConsts.BFGCONST_MOBILE_SERVER) + basePath + endpoint;
    }

    public void logCustomEvent(String eventName, Hashtable<String, ?> data)
    {
        sendEvent(bfgConsts.BFGCONST_REPORTING_CUSTOM_EVENT, eventName, data, bfgConsts.BFGCONST_CUSTOM_EVENT_PATH);
    }

    public void logGenericError(String errorName, Hashtable<String, ?> data)
    {
        sendEvent("error", errorName, data, bfgConsts.BFGCONST_ERROR_PATH);
    }

    private void sendEvent(String eventType, String eventName, Hashtable<String, ?> data, String endpoint)
    {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = eventType;
        bfgCustomEventParams eventParams = new bfgCustomEventParams();
        eventParams.eventName = eventName;
        // Copies the caller's entries into a new table, so changes the caller makes after this
        // call do not reach the queued event; a null map stays null.
        eventParams.eventData = data != null ? new Hashtable<String, Object>(data) : null;
        params.setParams(eventParams);
        sendEventImmediately(params, urlForEndpoint(bfgConsts.BFGCONST_SESSION_NON_KPI_REPORTING_BASE_PATH, endpoint), false);
    }

    /**
     * POSTs the event's exposed fields as JSON on the background thread.
     */
    public void sendEventImmediately(bfgMTSWrapperParams params, String url, boolean isKPI)
    {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        postJsonInBackground(url, gson.toJson(params), isKPI);
    }

    /**
     * POSTs a JSON body on the background thread. A failure is logged, at error level for a KPI
     * event.
     */
    static void postJsonInBackground(final String url, final String body, final boolean isKPI)
    {
        bfgUtils.runTaskOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int status = postJson(url, body);
                    // Integer division keeps the hundreds digit: 200 or 204 give 2 and pass, while
                    // 302 gives 3 and 404 gives 4 and are logged.
                    if (status / 100 != 2)
                    {
                        logFailure(isKPI, "Event not accepted (" + status + ") by " + url);
                    }
                }
                catch (Exception e)
                {
                    // Covers a bad URL, timeouts and I/O failures alike; the error is logged and
                    // not rethrown, so the task ends normally.
                    logFailure(isKPI, "Event not sent to " + url + ": " + e);
                }
            }
        });
    }

    private static void logFailure(boolean isKPI, String message)
    {
        if (isKPI)
        {
            bfgLog.e(TAG, message);
        }
        else
        {
            bfgLog.w(TAG, message);
        }
    }

    /**
     * POSTs a JSON body and answers the HTTP status. Blocks: call it off the main thread.
     */
    private static int postJson(String url, String body) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // try-with-resources closes the request body before getResponseCode reads the reply.
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        }
        finally
        {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
