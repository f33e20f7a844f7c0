/*
 * Builds Kontagent-style custom event URLs and sends them by HTTP GET to a server address given at
 * construction instead of the Kontagent host. A public log call fills a fixed template and checks
 * a gate on configured dates and API keys. It then wraps the caller's data plus session, version,
 * device and Rave identifiers as JSON in web-safe Base64, validates, and expands placeholders once
 * per configured key. Each URL within the length limit goes to a background task that checks
 * connectivity and makes the request. The server address, cached device ID and advertising ID are
 * static, so all instances share them.
 */
package com.telvator.bfgunityandroid;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HackedAnalytics
{
	/**
	 * Writes the static address, so the most recently constructed instance decides where every
	 * instance sends.
	 */
	public HackedAnalytics(String address)
	{
		s_serverAddress = address;
	}

	public void logCustomEvent(String name, Integer value, Integer level, String st1, String st2, String st3, Hashtable<String, Object> jsonData)
	{
		_logCustomEvent(name, value, level, st1, st2, st3, jsonData);
	}
	
	private void _logCustomEvent(String name, Integer value, Integer level, String st1, String st2, String st3, Hashtable<String, Object> jsonData)
	{
		// VAR_KT_API_KEY is left in place here and filled per key later, so one template yields
		// one URL for each configured key.
		String ktURLFormat = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/evt/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&n=VAR_KT_NAME&v=VAR_KT_VALUE&l=VAR_KT_LEVEL&st1=VAR_KT_ST1&st2=VAR_KT_ST2&st3=VAR_KT_ST3&data=VAR_KT_DATA";
		
		_logDetailedEvent(ktURLFormat, name, value, level, st1, st2, st3, jsonData);
	}
	
	private void _logDetailedEvent(String baseURLFormat, String name, Object value, Object level, String st1, String st2, String st3, Hashtable<String, Object> jsonData)
	{
		if(isEnabled()==false)
			return;
		
		// Cascade so a later detail string implies non-null earlier ones: st1=null, st2=null,
		// st3="x" gives st2="" and then st1="".
		if(st3 != null && st2 == null)
			st2 = ""; //normalize the st2 parameter
		
		if(st2 != null && st1 == null)
			st1 = ""; //normalize the st1 parameter
		
		// This must run before verification, because building the standard params is what first
		// caches currBFGUDID, which verifyEventParams requires.
		String dataJSON = generateStandardParamsJSON(jsonData);
		
		dataJSON = Base64.encodeWebSafe(dataJSON.getBytes(), true);
		
		// The limit applies to the encoded string, not the raw JSON.
		if(verifyEventParams(name, value, level, st1, st2, st3, dataJSON)==false)
			return;
		
		String normalizedParamsURLString = replaceKTKeywords(baseURLFormat, name, value, level, st1, st2, st3, dataJSON);
		
		// Keys come from the "kontagent" settings table, defaulting to empty so the lookups below
		// yield null rather than failing.
		Hashtable kontagentSettings = (Hashtable) bfgSettings.get("kontagent", new Hashtable());
		String[] apiKeys = {(String)kontagentSettings.get("api_key1"), (String)kontagentSettings.get("api_key2")};
		
		for(String apiKey : apiKeys)
		{
			// Missing or empty key slots are skipped, so zero, one or two URLs result.
			if(TextUtils.isEmpty(apiKey)) continue;
			
			String apiKeyReplacedURLString = normalizedParamsURLString.replace("VAR_KT_API_KEY", apiKey);
			
			// The length that counts is the URL's as sent, with the key in it.
			if(apiKeyReplacedURLString.length() > KT_MAX_URL)
			{
				String tooLongString = String.format("Event URL is too long. %s URL length = %d KT_MAX_URL = %d", normalizedParamsURLString, apiKeyReplacedURLString.length(), KT_MAX_URL);
				// Reports the overflow as a replacement event with no caller data; its message
				// goes in st1, which replaceKTKeywords cuts to KT_MAX_STRING characters.
				_logDetailedEvent(baseURLFormat, name, value, level, tooLongString, null, null, null);
			}
			else
			{
				sendEvent(apiKeyReplacedURLString);
			}
		}
	}

	/**
	 * True only when the date window allows events and at least one of the two key settings is
	 * non-null.
	 */
	private boolean isEnabled()
	{
		String startdateString = (String) bfgKontagent.getKTSetting("start_datetime", null);
		String enddateString = (String) bfgKontagent.getKTSetting("end_datetime", null);
		String apikey1 = (String) bfgKontagent.getKTSetting("api_key1", null);
		String apikey2 = (String) bfgKontagent.getKTSetting("api_key2", null);
		
		return (bfgUtils.isDateEnabled(startdateString, enddateString) && (apikey1 != null || apikey2 != null) );
	}
	
	private String generateStandardParamsJSON(Hashtable<String, Object> baseParams)
	{
		// Works on a shallow copy, so the caller's table is not modified; null input starts from
		// an empty table.
		Hashtable jsonHashtable = baseParams == null ? new Hashtable<String, Object>() : (Hashtable<String, Object>) baseParams.clone();
		
		addStandardParamsToTable(jsonHashtable);

		return bfgSettings.writeToJSON(jsonHashtable);
	}
	
	/**
	 * Standard entries are written with put, so they overwrite any caller entries with the same
	 * keys.
	 */
	private void addStandardParamsToTable(Hashtable<String, Object> baseParams)
	{
		if (baseParams != null)
		{
			// sessionId
			String pSessionId = (String)bfgSettings.get("session_id", "");
			baseParams.put("sessionId", pSessionId);
			
			// A KT "appVersion" setting takes precedence over the installed version name, and a KT
			// "build" setting over the version code.
			String pAppVersion = (String)bfgKontagent.getKTSetting("appVersion", bfgUtils.getAppVersionName());
			baseParams.put("appVersion", pAppVersion);
			
			String pAppBuildVersion = bfgUtils.getAppVersionCode();
			pAppBuildVersion = (String)bfgKontagent.getKTSetting("build", pAppBuildVersion);
			baseParams.put("build", pAppBuildVersion);
			
			baseParams.put("platform", "android");
			
			// Fetched once and cached in the static field for all later events and instances.
			if(currBFGUDID==null)
			{
				currBFGUDID = bfgUtils.bfgUDID();
			}

			// bfgUDID
			baseParams.put("bfgudid", currBFGUDID);
			
			if (googleAdvertisingId != null)
			{
				baseParams.put("GAID", googleAdvertisingId);
			}
			
			String raveId = bfgRaveInternal.sharedInstance().raveId();
			
			// Substitutes a fixed fallback so the raveID entry is present even without a Rave ID.
			if(TextUtils.isEmpty(raveId))
			{
				raveId = "00000000000000000000000000000000";
			}
			
			baseParams.put("raveID", raveId);

		}
	}

	
	/**
	 * Only a missing device ID or oversized data returns false; the level and detail-length checks
	 * just log.
	 */
	private boolean verifyEventParams(String name, Object value, Object level, String st1, String st2, String st3, String dataJSON)
	{
		boolean paramPairsSuccessful = true;
		
		if(currBFGUDID==null)
		{
			paramPairsSuccessful = false;
			Log.e("bfgKontagent","Kontagent custom event: Not sent -  BFGUDID not set.");
		}
		else if(verifyDataJSON(dataJSON)==false)
		{
			paramPairsSuccessful = false;
			Log.e("bfgKontagent","Kontagent custom event: Not sent - JSON representation of data is greater than " + KT_DATA_MAX_BYTES + " characters.");
		}
		else
		{
			// Accepts Integer or Double levels from 0 to 255 inclusive; for example 256 or -1
			// logs, and the level is still written as given.
			if ((level!=null) && (( level instanceof Integer && ((Integer)level < 0 || (Integer)level > 255 )) || (level instanceof Double && ((Double)level < 0 || (Double)level > 255))))
			{
				Log.e("bfgKontagent","Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
			}
			
			// The truncation this warns about happens in replaceKTKeywords.
			if ((st1 != null && st1.length() > KT_MAX_STRING) || (st2 != null && st2.length() > KT_MAX_STRING) || (st3 != null && st3.length() > KT_MAX_STRING))
			{
				Log.w("bfgKontagent","details length > KT_MAX_STRING. Details string will be truncated.");
			}
		}
		return paramPairsSuccessful;
	}
	
	private boolean verifyDataJSON(String dataJSON)
	{
		// Null data counts as valid; an encoded string of exactly 2000 characters passes, 2001
		// fails.
		return (dataJSON==null || dataJSON.length() <= KT_DATA_MAX_BYTES);
	}
	
	private String replaceKTKeywords(String mainFormat, String name, Object value, Object level, String st1, String st2, String st3, String dataJSON)
	{
		// Replace the default keywords...
		String normalizedParamsURLString = bfgUtils.replaceURLKeywords(null, null, mainFormat, null);
				
		// Replace the server keyword
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_SERVER", KT_SERVERNAME);
	
		
		// Replace the start time keyword
		Date startTime = new Date();
		// Falls back to the current time when no session start is stored; milliseconds become
		// whole seconds by integer division.
		startTime.setTime(bfgSettings.getLong("session_starttime", startTime.getTime()));
		String startEpochString = Long.toString(startTime.getTime() / bfgConsts.MILLISECONDS_PER_SECOND);
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_START_TIME_EPOCH", startEpochString);
		
		// Replace the current time keyword
		String epochTime = Long.toString(new Date().getTime() / bfgConsts.MILLISECONDS_PER_SECOND);
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_TIME_EPOCH", epochTime);
		
		// Replace the name keyword 
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_NAME", name == null ? "" : Uri.encode(name));
		
		// Replace the value keyword...
		if (value instanceof Integer)
		{
			// Integer 5 becomes "5", Double 2.5 becomes "2.5"; null or any other type leaves the
			// parameter empty.
			normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_VALUE", Integer.toString((Integer)value));
		}
		else if (value instanceof Double)
		{
			normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_VALUE", Double.toString((Double)value));
		}
		else
		{
			normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_VALUE", "");
		}
		
		// Replace the level keyword
		if (level instanceof Integer)
		{
			// Same type rules as value; an out-of-range level is not clamped here.
			normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_LEVEL", Integer.toString((Integer)level));
		}
		else if (level instanceof Double)
		{
			normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_LEVEL", Double.toString((Double)level));
		}
		else
		{
			normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_LEVEL", "");
		}
		
		// Replace the st1 keyword
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_ST1", TextUtils.isEmpty(st1) ? "" : Uri.encode(st1.substring(0, Math.min(st1.length(), KT_MAX_STRING))));
		
		// Replace the st2 keyword
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_ST2", TextUtils.isEmpty(st2) ? "" : Uri.encode(st2.substring(0, Math.min(st2.length(), KT_MAX_STRING))));
		
		// Replace the st3 keyword
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_ST3", TextUtils.isEmpty(st3) ? "" : Uri.encode(st3.substring(0, Math.min(st3.length(), KT_MAX_STRING))));
		
		// Replace the data dictionary keyword
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_KT_DATA", TextUtils.isEmpty(dataJSON) ? "" : dataJSON);
		
		normalizedParamsURLString = normalizedParamsURLString.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));
		
		return normalizedParamsURLString;
	}
		
   	/**
   	 * Runs on a background thread; empty input does nothing, and an unreachable network drops the
   	 * event without retry.
   	 */
   	private static void sendURLAndCacheOnFailure(String urlString, Context activityContext)
	{
		if(TextUtils.isEmpty(urlString)) return;

		// Redirect the event to the configured server instead of Kontagent
		urlString = urlString.replace(KT_SERVERNAME, s_serverAddress + "/hacked-analytics");

		if(bfgConnectivity.connectivityForInternetConnection()==bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
		{
			return;
		}
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpGet get = new HttpGet(urlString);

			HttpResponse response = httpClient.execute(get);
			int responseCode = response.getStatusLine().getStatusCode();
			
			// Any status other than 200 is logged only.
			if (responseCode != 200)
			{
				Log.d("HackedAnalytics", "HackedAnalytics: Error: " + responseCode);
			}
			else
			{
				Log.d("HackedAnalytics", "HackedAnalytics: 200");
			}
		}
		catch (IOException e)
		{
			// Request failures are logged and swallowed, so one failed event does not affect
			// others.
			Log.e("cachedQueueRunner","Got exception performing get for url: " + urlString, e);
		}
		finally
		{
			// Shut down on every path, so a failed request leaves no connection open.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Starts one AsyncTask per URL; the context is fetched inside the background work.
	 */
	private void sendEvent(final String eventString)
	{
		new AsyncTask()
			{
				@Override
				protected Object doInBackground(Object[] args)
				{
					HackedAnalytics.sendURLAndCacheOnFailure(eventString, bfgManager.getBaseContext());
					
					return null;
				}
			}.execute();
	}

	private static final String KT_SERVERNAME = "https://api.geo.kontagent.net";

	/**
	 * Compared against the full URL length in characters, after the API key is inserted.
	 */
	private static final int KT_MAX_URL = 2000;
	/**
	 * Maximum characters kept from each detail string.
	 */
	private static final int KT_MAX_STRING = 32;
	/**
	 * Compared against the encoded data length in characters, and equal to the whole-URL limit.
	 */
	private static final int KT_DATA_MAX_BYTES = KT_MAX_URL;

	private static String currBFGUDID = null;
	
	/**
	 * Static and overwritten by every constructor.
	 */
	private static String s_serverAddress;
	
	/**
	 * Non-null, so every event's data carries a GAID entry with this value.
	 */
	private static String googleAdvertisingId = "some_google_advertising_id";
}
