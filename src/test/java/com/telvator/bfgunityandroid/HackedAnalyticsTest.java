package com.telvator.bfgunityandroid;

import static com.telvator.bfglib.bfgreporting.ReportingStandIn.awaitRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.ReportingStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unityhost.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class HackedAnalyticsTest
{
    /**
     * Path every event GET must have under the server's base URL.
     */
    private static final String EVENT_PATH = "/hacked-analytics/api/v1/a1b2c3d4e5f60718293a4b5c6d7e8f90/evt/";

    private GameServerStandIn mServer;
    /**
     * The live "kontagent" settings table, edited in place, so changes take effect for the next
     * logCustomEvent. The unchecked cast is why startApp suppresses the warning.
     */
    private Hashtable<String, Object> mKontagent;

    @Before
    @SuppressWarnings("unchecked")
    public void startApp() throws Exception
    {
        mServer = ReportingStandIn.startApp();
        mKontagent = (Hashtable<String, Object>) bfgSettings.get("kontagent");
    }

    @After
    public void stopServer()
    {
        mServer.stop();
    }

    /**
     * Logs an event with v fixed at 1, l at 2, and st2 and st3 null, so each test varies only the
     * name, st1 and data.
     */
    private void log(String name, String st1, Hashtable<String, Object> data)
    {
        new HackedAnalytics(mServer.baseUrl()).logCustomEvent(name, 1, 2, st1, null, null, data);
    }

    @Test
    public void anEventIsOneGetWithTheStandardParamsInItsData() throws Exception
    {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("gold", 250);
        new HackedAnalytics(mServer.baseUrl()).logCustomEvent("chest_opened", 5, 3, "forest", null, "night", data);

        List<GameServerStandIn.Request> requests = awaitRequests(mServer, 1);
        assertEquals(1, requests.size());
        Uri url = Uri.parse(requests.get(0).path);
        assertEquals("GET " + EVENT_PATH, requests.get(0).method + " " + url.getPath());
        // st2 is present even though it was passed as null: it goes out as an empty value, as the
        // "||" in the next assertion shows.
        assertEquals(List.of("s", "ts", "n", "v", "l", "st1", "st2", "st3", "data"), List.copyOf(url.getQueryParameterNames()));
        assertEquals("chest_opened|5|3|forest||night", String.join("|", url.getQueryParameter("n"), url.getQueryParameter("v"),
                url.getQueryParameter("l"), url.getQueryParameter("st1"), url.getQueryParameter("st2"), url.getQueryParameter("st3")));
        // The data parameter is base64url-encoded JSON holding the caller's "gold" entry and the
        // standard fields checked below.
        JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(url.getQueryParameter("data"))));
        assertEquals(250, json.getInt("gold"));
        assertEquals(bfgSettings.getString("session_id", null), json.getString("sessionId"));
        assertEquals("2.0.9|1112|android|00000000000000000000000000000000", String.join("|", json.getString("appVersion"),
                json.getString("build"), json.getString("platform"), json.getString("raveID")));
        // bfgudid is asserted only as 40 lowercase hex characters, because its value differs
        // between runs.
        assertTrue(json.getString("bfgudid").matches("[0-9a-f]{40}"));
    }

    @Test
    public void aNameWithASpaceGoesOutEncoded() throws Exception
    {
        log("chest opened", null, null);
        List<GameServerStandIn.Request> requests = awaitRequests(mServer, 1);
        assertEquals(1, requests.size());
        // getQueryParameter decodes the value, so getting the space back shows that the name went
        // out encoded.
        assertEquals("chest opened", Uri.parse(requests.get(0).path).getQueryParameter("n"));
    }

    @Test
    public void nothingGoesOutOutsideTheWindowWithoutAKeyOrWithoutANetwork() throws Exception
    {
        // Each change below breaks one condition in turn: the end lies in the past, then the start
        // lies in the future, then there is no key. After each, the value is put back so that only
        // one condition fails at a time.
        mKontagent.put("end_datetime", "2020-01-01 00:00:00");
        log("too_late", null, null);
        mKontagent.put("end_datetime", "2037-12-31 23:59:59");
        mKontagent.put("start_datetime", "2036-01-01 00:00:00");
        log("too_early", null, null);
        mKontagent.put("start_datetime", "2017-01-01 00:00:00");
        Object key = mKontagent.remove("api_key1");
        log("no_key", null, null);
        // Puts back the same key object, so later sends use the original key.
        mKontagent.put("api_key1", key);

        // Android's connectivity broadcasts, to the library's receiver
        new bfgConnectivity().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        log("offline", null, null);
        CountDownLatch sent = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this latch opens only after the offline
        // attempt ends. Restoring connectivity earlier could let that attempt see the network and
        // send.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown); // after the offline event's send
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        new bfgConnectivity().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        log("online", null, null);

        // Of the five events only "online" arrives.
        List<GameServerStandIn.Request> requests = awaitRequests(mServer, 1);
        assertEquals(1, requests.size());
        assertEquals("online", Uri.parse(requests.get(0).path).getQueryParameter("n"));
    }

    @Test
    public void detailsAreCutToKTMaxStringSoATooLongURLIsReportedOnce() throws Exception
    {
        // st1 is 40 characters, and the assertion below expects its first 32.
        log("long_details", "0123456789012345678901234567890123456789", null);
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        // 1200 characters of data make the event URL too long, so the server gets a notice with
        // the same name in place of the event.
        data.put("notes", "n".repeat(1200));
        log("long_data", null, data);

        List<GameServerStandIn.Request> requests = awaitRequests(mServer, 2);
        assertEquals(2, requests.size());
        assertEquals("01234567890123456789012345678901", Uri.parse(requests.get(0).path).getQueryParameter("st1"));
        Uri notice = Uri.parse(requests.get(1).path);
        assertEquals("long_data", notice.getQueryParameter("n"));
        // The notice's st1 is also cut to 32 characters: its 23-character text plus the first 9
        // characters of the URL.
        assertEquals("Event URL is too long. https://a", notice.getQueryParameter("st1"));
        assertTrue(notice.toString().length() < 2000);
    }
}
