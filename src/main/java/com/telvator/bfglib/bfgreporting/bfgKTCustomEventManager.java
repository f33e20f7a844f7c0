/*
 * Keeps a SQLite table of event URLs and sends them one at a time as HTTP GET requests from an
 * IntentService. writeKontagentEventToDatabase adds a row holding the url, its creation time in
 * milliseconds and a random uuid. Once the table holds 1000 rows, the oldest row is deleted before
 * each insert. Each service run checks for a connection, a non-empty table and the sQueueRunning
 * flag, then sendKontagentRequest sends the oldest row; on success deleteRow removes that row and
 * starts the service again, so the queue drains one event per run. The database helper is a shared
 * static, and each entry point does nothing unless isKontagentEnabled passes.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.IntentUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class bfgKTCustomEventManager extends IntentService
{
    /**
     * Row cap. At 999 rows a write inserts and the table reaches 1000; at 1000 rows a write
     * deletes the oldest row first, so the table stays at 1000.
     */
    private static final long MAX_NUMBER_OF_EVENTS = 1000;

    public static final String TAG = "bfgKTCustomEventManager";
    /**
     * Held for the whole send step of sendKontagentRequest, so no two sends run at once.
     */
    public static final Object LOCK = new Object();
    private static bfgKontagentDatabaseHelper sDbHelper;
    /**
     * Set on entry to sendKontagentRequest and cleared at the end of its locked block.
     * onHandleIntent skips sending while it is true. It is volatile so that threads other than the
     * service worker see the current value.
     */
    private static volatile boolean sQueueRunning = false;

    public bfgKTCustomEventManager()
    {
        super("bfgKTCustomEventManager");
    }

    /**
     * Each call queues an intent that onHandleIntent handles on the service's worker thread; the
     * call does nothing while reporting is disabled.
     */
    public static void startService(@NonNull Context context)
    {
        if (isKontagentEnabled(context))
        {
            bfgLog.debug(TAG, "STARTUP: startService called");

            Intent sendQueueIntent = new Intent(context, bfgKTCustomEventManager.class);
            IntentUtils.startService(context, sendQueueIntent);

            bfgLog.debug(TAG, "STARTUP: startServices completed");
        }
    }

    /**
     * Entry point for recording an event. It returns quietly, dropping the event, when reporting
     * is disabled or no helper can be built.
     */
    public static void writeKontagentEventToDatabase(final String url)
    {
        if (isKontagentEnabled(bfgManager.getBaseContext()))
        {
            if (sDbHelper == null)
            {
                bfgLog.e(TAG, "dbHelper is null, attempting to initialize with bfgManager context");
                // The fallback helper is built from the application context of
                // bfgManager.getParentViewController(), because the service may not have run
                // onCreate yet.
                Context baseContext = bfgManager.getParentViewController();
                if (baseContext == null)
                {
                    bfgLog.e(TAG, "Unable to initialize database helper. Base Context cannot be null");
                    return;
                }
                Context context = baseContext.getApplicationContext();
                if (context == null)
                {
                    bfgLog.e(TAG, "Unable to initialize database helper. Application Context cannot be null");
                    return;
                }

                sDbHelper = bfgKontagentDatabaseHelper.getInstance(context);
            }
            try
            {
                // The count of every row chooses between the cap path and a plain insert.
                long numberOfRecords = DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent");

                if (numberOfRecords >= MAX_NUMBER_OF_EVENTS)
                {
                    bfgKTCustomEventManager.deleteRowAndInsertNewRow(url);
                }
                else
                {
                    long newRowId = bfgKTCustomEventManager.insertRow(url);

                    // insertRow returns -1 when the insert threw or SQLite refused it, and that
                    // case is also reported as a generic error event.
                    if (newRowId == -1)
                    {
                        bfgLog.e(TAG, "There was an error writing to the database.");

                        bfgReporting.sharedInstance().logGenericError("ktCustomEventError", new Hashtable<String, Object>()
                        {{
                                put("error", "could not write to database");
                            }});
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure is only logged, so the event is lost.
                bfgLog.e(TAG, "writeKontagentEventToDatabase() hit exception with: url = [" + url + "] and exception: " + e);
            }
        }
    }

    /**
     * The uuid column is the key that deleteRow and deleteRowAndInsertNewRow later delete by. The
     * method returns the new row id, or -1 on failure.
     */
    private static long insertRow(String url)
    {
        long newRowId = 0;

        try
        {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();

            Date date = new Date();

            values.put("url", url);
            values.put("date", date.getTime());
            values.put("uuid", UUID.randomUUID().toString());

            // Insert the new row, returning the row id of the new row
            newRowId = db.insert("bfgKontagent", null, values);
        }
        catch (Exception e)
        {
            newRowId = -1;

            bfgLog.e(TAG, "insertRow() called with: url = [" + url + "], hit exception: " + e);
        }

        return newRowId;
    }

    private static void deleteRowAndInsertNewRow(String newUrl)
    {
        Cursor cursor = null;

        try
        {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            // date holds milliseconds, so it sorts as it is; the oldest event comes first
            cursor = db.rawQuery("SELECT * FROM bfgKontagent ORDER BY date ASC;", null);

            String selection = "uuid = ?";
            String[] selectionArgs;

            // Only the first row, which is the oldest, is removed; an empty table deletes nothing.
            if (cursor.moveToNext())
            {
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));

                selectionArgs = new String[] {uuid};
                // Delete the event at the head of the query result
                db.delete("bfgKontagent", selection, selectionArgs );
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "deleteRowAndInsertNewRow() called with: url = [" + newUrl + "] hit exception : " + e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // This sits after the finally block, so the new row is inserted even when the delete
        // failed.
        insertRow(newUrl);
    }

    /**
     * Deleting a row and then restarting the service is what sends the next oldest event. If the
     * delete throws, the restart is skipped and the queue waits for the next resume or network
     * notification.
     */
    private static void deleteRow(String uuid)
    {
        try
        {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            String selection = "uuid = ?";
            String[] selectionArgs = { uuid };

            db.delete("bfgKontagent", selection, selectionArgs );

            Context context = bfgManager.getBaseContext();
            if (bfgAssert.isNotNull(context, "NullPointerException: Unable to start bfgKTCustomEventManager. Context cannot be null."))
            {
                bfgKTCustomEventManager.startService(context); // send the next event
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "deleteRow() hit exception: " + e);
        }
    }

    /**
     * Returns the "url" and "uuid" of the oldest row. A key is left out when its value is empty,
     * and the map is empty when the table is empty or the query fails.
     */
    private static HashMap<String, String> getEventFromDatabase()
    {
        HashMap<String, String> urlQueryDataInfo = new HashMap<>();
        Cursor cursor = null;

        try
        {
            SQLiteDatabase db = sDbHelper.getReadableDatabase();

            cursor = db.rawQuery("SELECT * FROM bfgKontagent ORDER BY date ASC;", null);

            if (cursor.moveToNext())
            {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));

                if (!TextUtils.isEmpty(url)) { urlQueryDataInfo.put("url", url); }

                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));

                if (!TextUtils.isEmpty(uuid)) { urlQueryDataInfo.put("uuid", uuid); }
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return urlQueryDataInfo;
    }

    /**
     * Sends at most one event per call. The row stays queued on any status other than 200 or 400
     * and on any other exception, and is retried when the service next starts; a malformed url is
     * dropped.
     */
    public static void sendKontagentRequest()
    {
        sQueueRunning = true;

        String url;
        String uuid;

        // The row is read outside LOCK; only the send and the delete are serialized.
        HashMap<String, String> urlAndUuid = bfgKTCustomEventManager.getEventFromDatabase();

        url = urlAndUuid.get("url");

        uuid = urlAndUuid.get("uuid");

        synchronized (bfgKTCustomEventManager.LOCK)
        {
            // With no connection nothing is sent.
            if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url) && !TextUtils.isEmpty(uuid) && bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
            {
                HttpClient httpClient = new DefaultHttpClient();
                try
                {
                    HttpGet request = new HttpGet(url);
                    HttpResponse response = httpClient.execute(request);

                    // Any other status keeps the row and does not restart the service, so the
                    // retry waits for the next start.
                    if ((response.getStatusLine().getStatusCode() == 200)
                        || (response.getStatusLine().getStatusCode() == 400)) // a 400 response also removes the event from the queue
                    {
                        bfgKTCustomEventManager.deleteRow(uuid);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // HttpGet refuses a url that passes isValidUrl yet is malformed; it is dropped too.
                    bfgKTCustomEventManager.deleteRow(uuid);
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, "Exception creating or executing http request: " + e);
                }
                finally
                {
                    // Shut down on every path, so a failed or refused request leaves no connection open.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            else if (!TextUtils.isEmpty(uuid) && !URLUtil.isValidUrl(url))
            {
                // A malformed url can never be sent; dropping it lets the later events go out.
                bfgKTCustomEventManager.deleteRow(uuid);
            }

            // This is cleared on every path through the block, including when nothing was sent.
            sQueueRunning = false;
        }
    }

    /**
     * Called by method name from the observer registration in onCreate, so this name must match
     * the string passed there.
     */
    public static void notification_application_resumed(NSNotification notification)
    {
        bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
    }

    /**
     * Also called by name. The service only restarts when the network is reachable again.
     */
    public static void notification_network_changed(NSNotification notification)
    {
        if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
        {
            bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Built from the application context, so the helper does not hold the service itself.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());

        if ( NSNotificationCenter.defaultCenter() != null  )
        {
            // Registered on every service creation; onDestroy removes both observers.
            NSNotificationCenter.defaultCenter().addObserver( this, "notification_application_resumed",               "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver( this, "notification_network_changed",                    "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());

        try
        {
            // There is an internet connection, there are items in our table, and the queue is currently not running, then run the queue.
            if ((bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
                    && (DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent") > 0)
                    && (!sQueueRunning))
            {
                bfgKTCustomEventManager.sendKontagentRequest();
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "onHandleIntent() hit exception: " + e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes the shared helper when the service stops. onCreate and onHandleIntent fetch it
        // again through getInstance.
        sDbHelper.close();

        if ( NSNotificationCenter.defaultCenter() != null  )
        {
            NSNotificationCenter.defaultCenter().removeObserver( this );
        }
    }

    /**
     * Enabled only with a non-null context, a date window accepted by bfgUtils.isDateEnabled, and
     * at least one of api_key1 or api_key2 set. For example, with both keys null the result is
     * false whatever the dates.
     */
    private static boolean isKontagentEnabled(Context context)
    {
        boolean ktEnabled = false;

        if (context == null)
        {
            bfgLog.e(TAG, "Null context provided, disabling KT by default.");
        }
        else
        {
            if (!bfgSettings.isInitialized())
            {
                // The settings must be loaded before getKTSetting is read.
                bfgSettings.initializeWithContext(context);
            }

            String ktStartDate = (String) bfgKontagent.getKTSetting("start_datetime", null);
            String ktStopDate = (String) bfgKontagent.getKTSetting("end_datetime", null);

            String apiKey1 = (String) bfgKontagent.getKTSetting("api_key1", null);
            String apiKey2 = (String) bfgKontagent.getKTSetting("api_key2", null);
            bfgLog.debug(TAG, "KT is enabled? = " + bfgUtils.isDateEnabled(ktStartDate, ktStopDate)
                    + "\nKT apiKey1 set = " + (apiKey1 != null)
                    + "KT apiKey2 set = " + (apiKey2 != null));

            if (bfgUtils.isDateEnabled(ktStartDate, ktStopDate)
                    && (apiKey1 != null || apiKey2 != null))
            {
                ktEnabled = true;
            }
        }

        return ktEnabled;
    }

}
