/*
 * Holds settings in one static table, and the table accessors read and write it under the class
 * lock. initializeWithContext fills the table from the saved file or the resource, dropping JSON
 * nulls inside objects. set changes memory only; write serializes the whole table with Gson over
 * the file. The typed getters convert loosely, parsing strings for numbers and booleans and
 * falling back to the default when a key is absent.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.robinhoodlegendsiosf2p.resources.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The library's settings: loaded from what was kept in app storage, or on first launch from the
 * shipped bfg_first_launch_settings resource. JSON objects come back as Hashtable, arrays as List.
 */
public class bfgSettings
{
    private static final String TAG = bfgSettings.class.getSimpleName();
    private static final String SETTINGS_FILE = "bfg_settings.json";

    private static Hashtable<String, Object> sSettings = null;
    private static File sFile = null;

    public static synchronized void initializeWithContext(Context context)
    {
        // The path is kept for write, which does nothing until this has run.
        sFile = new File(context.getFilesDir(), SETTINGS_FILE);
        String json;
        try
        {
            // A saved file replaces the resource completely; keys missing from it are not filled
            // in from the resource.
            if (sFile.exists())
            {
                json = new String(Files.readAllBytes(sFile.toPath()), StandardCharsets.UTF_8);
            }
            else
            {
                InputStream in = context.getResources().openRawResource(R.raw.bfg_first_launch_settings);
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                in.close();
            }
            sSettings = toHashtable(new JSONObject(json));
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Unable to load settings", e);
            // A failed read or parse leaves an empty table, so isInitialized turns true and every
            // getter returns its default.
            sSettings = new Hashtable<String, Object>();
        }
    }

    public static synchronized boolean isInitialized()
    {
        return sSettings != null;
    }

    public static Object get(String key)
    {
        return get(key, null);
    }

    public static synchronized Object get(String key, Object defaultValue)
    {
        // The default also comes back when the settings were never initialized or the key is null.
        Object value = (sSettings == null || key == null) ? null : sSettings.get(key);
        return value != null ? value : defaultValue;
    }

    public static String getString(String key, String defaultValue)
    {
        Object value = get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public static long getLong(String key, long defaultValue)
    {
        Object value = get(key);
        try
        {
            // Example: a stored 42.9 gives 42 by truncation, a stored string "17" parses to 17,
            // and "abc" falls back to the default.
            return value instanceof Number ? ((Number) value).longValue() : (value != null ? Long.parseLong(value.toString()) : defaultValue);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        Object value = get(key);
        // A string counts as true only for "true" in any case; "yes" or "1" gives false, not the
        // default.
        return value instanceof Boolean ? (Boolean) value : (value != null ? Boolean.parseBoolean(value.toString()) : defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static synchronized void set(String key, Object value)
    {
        // Creating the table here also makes isInitialized report true even though nothing was
        // loaded, so bfgManager will then skip loading the file.
        if (sSettings == null)
        {
            sSettings = new Hashtable<String, Object>();
        }
        // Hashtable rejects null values, so a null removes the key instead.
        if (value == null)
        {
            sSettings.remove(key);
        }
        else
        {
            sSettings.put(key, value);
        }
    }

    /**
     * Keeps the settings in app storage, read back by initializeWithContext on the next launch.
     */
    public static synchronized void write()
    {
        if (sSettings == null || sFile == null)
        {
            bfgLog.w(TAG, "Settings not initialized; nothing written");
            return;
        }
        // The file is truncated and rewritten whole; try-with-resources closes it even when the
        // write fails.
        try (FileOutputStream out = new FileOutputStream(sFile))
        {
            out.write(writeToJSON(sSettings).getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Unable to write settings", e);
        }
    }

    public static String writeToJSON(Hashtable table)
    {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(table);
    }

    private static Hashtable<String, Object> toHashtable(JSONObject json) throws Exception
    {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = fromJson(json.get(key));
            // A JSON null inside an object drops its key here, but inside an array fromJson's null
            // is kept as a list element.
            if (value != null)
            {
                table.put(key, value);
            }
        }
        return table;
    }

    private static Object fromJson(Object value) throws Exception
    {
        if (value instanceof JSONObject)
        {
            return toHashtable((JSONObject) value);
        }
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++)
            {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through as org.json returns them.
        return value == JSONObject.NULL ? null : value;
    }
}
