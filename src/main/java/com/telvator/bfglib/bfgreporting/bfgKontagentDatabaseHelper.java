/*
 * Opens the SQLite file bfgKontagent.db, which holds one table of queued events: a url text, an
 * integer date and a uuid text. getInstance hands every caller the same helper for the process.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The KT event queue: table bfgKontagent(url, date, uuid).
 */
public class bfgKontagentDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "bfgKontagent.db";
    /**
     * Raising this makes SQLite call onUpgrade, which leaves the table as it is.
     */
    private static final int DATABASE_VERSION = 1;

    private static bfgKontagentDatabaseHelper sInstance = null;

    public static synchronized bfgKontagentDatabaseHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            // The application context is kept, so the shared helper never holds on to an activity.
            sInstance = new bfgKontagentDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private bfgKontagentDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // There is no declared key; rows are told apart only by SQLite's implicit rowid.
        db.execSQL("CREATE TABLE bfgKontagent (url TEXT, date INTEGER, uuid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
