package com.telvator.bfglib.bfgreporting;

import android.net.Uri;
import android.text.TextUtils;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

/**
 * KT custom events: the settings' kontagent table says when they are on and with which keys; each
 * event goes into the KT queue that bfgKTCustomEventManager sends.
 */
public class bfgKontagent
{
    private static final String TAG = bfgKontagent.class.getSimpleName();
    private static final String KT_DEFAULT_SERVER = "https://api.geo.kontagent.net";

    private static final bfgKontagent sSharedInstance = new bfgKontagent();

    public static bfgKontagent sharedInstance()
    {
        return sSharedInstance;
    }

    /**
     * A value of the settings' kontagent table, or the default when absent.
     */
    public static Object getKTSetting(String key, Object defaultValue)
    {
        Object table = bfgSettings.get("kontagent");
        Object value = table instanceof Hashtable ? ((Hashtable) table).get(key) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * On inside the start/end window when an API key is set.
     */
    public boolean isEnabled()
    {
        return bfgUtils.isDateEnabled((String) getKTSetting("start_datetime", null), (String) getKTSetting("end_datetime", null))
                && (getKTSetting("api_key1", null) != null || getKTSetting("api_key2", null) != null);
    }

    /**
     * Queues one event URL per API key, then starts the queue service.
     * @return true when an event was queued
     */
    public static boolean logCustomEvent(String name, Integer value, Integer level, String st1, String st2, String st3, Hashtable<String, Object> data)
    {
        if (!sharedInstance().isEnabled())
        {
            return false;
        }
        String dataJSON = Base64.encodeWebSafe(bfgSettings.writeToJSON(data != null ? data : new Hashtable<String, Object>()).getBytes(), true);
        boolean queued = false;
        for (String apiKey : new String[] {(String) getKTSetting("api_key1", null), (String) getKTSetting("api_key2", null)})
        {
            if (TextUtils.isEmpty(apiKey))
            {
                continue;
            }
            Uri.Builder url = Uri.parse((String) getKTSetting("server", KT_DEFAULT_SERVER)).buildUpon()
                    .appendEncodedPath("api/v1/" + apiKey + "/evt/")
                    .appendQueryParameter("s", String.valueOf(bfgManager.sharedInstance().userID()))
                    .appendQueryParameter("ts", Long.toString(System.currentTimeMillis() / bfgConsts.MILLISECONDS_PER_SECOND))
                    .appendQueryParameter("n", name);
            appendIfSet(url, "v", value);
            appendIfSet(url, "l", level);
            appendIfSet(url, "st1", st1);
            appendIfSet(url, "st2", st2);
            appendIfSet(url, "st3", st3);
            url.appendQueryParameter("data", dataJSON);
            bfgKTCustomEventManager.writeKontagentEventToDatabase(url.build().toString());
            queued = true;
        }
        bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
        return queued;
    }

    private static void appendIfSet(Uri.Builder url, String key, Object value)
    {
        if (value != null)
        {
            url.appendQueryParameter(key, value.toString());
        }
    }
}
