package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.ReportingStandIn.runKTService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import unityhost.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class bfgKTCustomEventManagerTest
{
    private GameServerStandIn mServer;

    @Before
    public void startApp() throws Exception
    {
        mServer = ReportingStandIn.startApp();
        // Without this delete, rows left by an earlier test would throw off every queryNumEntries
        // assertion below.
        queue().delete("bfgKontagent", null, null); // the queue outlives a test method
    }

    @After
    public void stopServer()
    {
        mServer.stop();
    }

    /**
     * Opens the writable queue database through the helper singleton on the Robolectric
     * application, so the tests read the same table the library writes.
     */
    private static SQLiteDatabase queue()
    {
        return bfgKontagentDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @Test
    public void queuedEventsGoOutOnePerStart()
    {
        // Runs any service starts still pending from startApp, so the return values below count
        // only the starts these events cause.
        runKTService(9);
        // Each call only queues a row, so the table holds two rows and no request has been made
        // yet.
        assertTrue(bfgKontagent.logCustomEvent("quest_done", 1, 4, "forest", null, null, new Hashtable<String, Object>()));
        assertTrue(bfgKontagent.logCustomEvent("quest_done", 2, 5, "castle", null, null, new Hashtable<String, Object>()));
        assertEquals(2, DatabaseUtils.queryNumEntries(queue(), "bfgKontagent"));

        // One start sends the oldest row: one request is recorded and one row is left.
        assertEquals(1, runKTService(1));
        assertEquals(1, mServer.requests().size());
        assertEquals(1, DatabaseUtils.queryNumEntries(queue(), "bfgKontagent"));
        // the second event's start, then one after each send
        assertEquals(3, runKTService(9));
        assertEquals(0, DatabaseUtils.queryNumEntries(queue(), "bfgKontagent"));
        assertEquals(2, mServer.requests().size());
        for (GameServerStandIn.Request request : mServer.requests())
        {
            // The pattern requires a GET, the event path under the API key, and the query
            // parameters in this order, with st1 matching either event; the path serves as the
            // failure message.
            assertTrue(request.path, (request.method + " " + request.path).matches(
                    "GET /api/v1/a1b2c3d4e5f60718293a4b5c6d7e8f90/evt/\\?s=\\d+&ts=\\d+&n=quest_done&v=\\d&l=\\d&st1=(forest|castle)&data=e30%3D"));
        }
    }

    @Test
    public void aMalformedUrlIsDroppedSoTheEventsAfterItGoOut()
    {
        runKTService(9);
        bfgKTCustomEventManager.writeKontagentEventToDatabase("not a url");
        bfgKTCustomEventManager.writeKontagentEventToDatabase(mServer.baseUrl() + "/kt/a space");
        bfgKTCustomEventManager.writeKontagentEventToDatabase(mServer.baseUrl() + "/kt/after");
        // Starts the service to send the rows that were written directly.
        bfgKTCustomEventManager.startService(RuntimeEnvironment.getApplication());
        runKTService(9);
        // All three rows are gone but only one request arrived, so a row that can't be sent is
        // deleted instead of blocking the rows behind it.
        assertEquals(0, DatabaseUtils.queryNumEntries(queue(), "bfgKontagent"));
        assertEquals(1, mServer.requests().size());
    }

    @Test
    public void onlyA200Or400AnswerDeletesTheRowAndTheQueueKeepsAtMost1000()
    {
        runKTService(9);
        // The server answers 500 to every path under /kt from now on.
        mServer.failPath("/kt", 500);
        bfgKTCustomEventManager.writeKontagentEventToDatabase(mServer.baseUrl() + "/kt/1");
        bfgKTCustomEventManager.startService(RuntimeEnvironment.getApplication());
        assertEquals(1, runKTService(9)); // no next start: the row is kept for a later start
        assertEquals(1, DatabaseUtils.queryNumEntries(queue(), "bfgKontagent"));

        mServer.failPath("/kt", 400);
        bfgKTCustomEventManager.startService(RuntimeEnvironment.getApplication());
        assertEquals(2, runKTService(9)); // this start, then the next one after the delete
        assertEquals(0, DatabaseUtils.queryNumEntries(queue(), "bfgKontagent"));
        // Both answers came for the same row: the 500 attempt kept it, and the 400 attempt deleted
        // it.
        assertEquals(2, mServer.requests().size());

        // Fills the table past the library to 1000 rows, with dates 0 to 999.
        SQLiteDatabase db = queue();
        for (int i = 0; i < 1000; i++)
        {
            ContentValues values = new ContentValues();
            values.put("url", mServer.baseUrl() + "/kt/old" + i);
            values.put("date", i);
            values.put("uuid", "old" + i);
            db.insert("bfgKontagent", null, values);
        }
        bfgKTCustomEventManager.writeKontagentEventToDatabase(mServer.baseUrl() + "/kt/new");
        // Writing a 1001st row leaves the count at 1000 with the new URL present, so an older row
        // was dropped to make room.
        assertEquals(1000, DatabaseUtils.queryNumEntries(db, "bfgKontagent"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "bfgKontagent", "url = ?", new String[] {mServer.baseUrl() + "/kt/new"}));
    }
}
