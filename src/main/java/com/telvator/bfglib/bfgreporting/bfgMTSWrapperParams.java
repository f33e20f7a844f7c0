/*
 * An envelope that wraps a bfgStandardParams payload with app, device, user and session fields,
 * written to JSON under the given names. populateWithDefaultValues fills every field except data
 * from the SDK's managers and settings, and setParams attaches the payload. The class also
 * serializes collections element by element through the Gson context.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public class bfgMTSWrapperParams implements JsonSerializer<Collection<?>>
{
    private static final String TAG = bfgMTSWrapperParams.class.getSimpleName();
    @Expose
    @SerializedName( "clientTimezoneOffset" )
    public Integer clientTimezoneOffset;
    @Expose
    @SerializedName( "data" )
    public bfgStandardParams data;
    @Expose
    @SerializedName( "timestampClient" )
    public Long timestampClient;
    @Expose
    @SerializedName( "appVersion" )
    public String appVersion;
    @Expose
    @SerializedName( "appBuildVersion" )
    public String appBuildVersion;
    @Expose
    @SerializedName( "languageCode" )
    public String languageCode;
    @Expose
    @SerializedName( "bfgSdkVersion" )
    public String bfgSdkVersion;
    @Expose
    @SerializedName( "appName" )
    public String appName;
    @Expose
    @SerializedName( "environment" )
    public String environment;
    @Expose
    @SerializedName( "platform" )
    public String platform;
    @Expose
    @SerializedName( "clientEventId" )
    public String clientEventId;
    @Expose
    @SerializedName( "bfgudid" )
    public String bfgudid;
    @Expose
    @SerializedName( "eventType" )
    public String eventType;
    @Expose
    @SerializedName( "countryCode" )
    public String countryCode;
    @Expose
    @SerializedName( "raveId" )
    public String raveId;
    @Expose
    @SerializedName( "appUserId" )
    public Long appUserId;
    @Expose
    @SerializedName( "sessionId" )
    public String sessionId;
    @Expose
    @SerializedName( "playSessionId" )
    public String playSessionId;
    @Expose
    @SerializedName( "eventId" )
    public String eventId;
    @Expose
    @SerializedName( "ip" )
    public String ip;
    @Expose
    @SerializedName( "msgPayloadVersion" )
    public Integer msgPayloadVersion;

    /**
     * Overwrites every field except data. clientEventId gets a new UUID on each call, so each call
     * marks a distinct event.
     */
    public void populateWithDefaultValues()
    {
        environment = bfgReporting.sharedInstance().getMTSEnvironment();
        appName = bfgUtils.getAppName();
        clientTimezoneOffset = bfgUtils.getCurrentGMTOffset();
        // The client time in whole seconds; integer division drops the fraction.
        timestampClient = bfgTimeManager.adjustedNowMs() / bfgConsts.MILLISECONDS_PER_SECOND;
        appVersion = bfgUtils.getAppVersionName();
        appBuildVersion = bfgUtils.getAppVersionCode();
        countryCode = Locale.getDefault().getCountry();
        languageCode = bfgUtils.userPreferredLanguage();
        // Formats the version as eight zero-padded lowercase hex digits, for example 0x1a2b
        // becomes "00001a2b".
        bfgSdkVersion = String.format( Locale.US, "%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT );
        platform = "android";
        clientEventId = UUID.randomUUID().toString();
        bfgudid = bfgUtils.bfgUDID();
        raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
        appUserId = bfgUtils.uid();
        // An empty udid or a zero user id is only logged; the fields are still set.
        if ( TextUtils.isEmpty( bfgudid ) || appUserId == 0 )
        {
            bfgLog.debug( TAG, String.format( "????? Sending MTS message with empty bfgUdid (%s) or appUserId (%d)", bfgudid, appUserId ) );
        }
        // Falls back to "" when no session id is stored.
        sessionId = bfgSettings.getString( "session_id", "" );
        playSessionId = ( (bfgManagerInternal)bfgManagerInternal.sharedInstance() ).playSessionId;
        msgPayloadVersion = 0;
        eventId = "";
    }

    // Serializes a non-empty collection element by element; null or empty collections become null
    @Override
    public JsonElement serialize( Collection<?> src, Type typeOfSrc, JsonSerializationContext context )
    {
        JsonArray returnJsonArray = null;
        if ( src != null && !src.isEmpty() )
        {
            returnJsonArray = new JsonArray();
            for ( Object eachParam : src )
            {
                // Each element goes through the context, so adapters registered for its type still
                // apply.
                JsonElement jsonElement = context.serialize( eachParam );
                returnJsonArray.add( jsonElement );
            }
        }

        return returnJsonArray;
    }

    public void setParams( bfgStandardParams params )
    {
        this.data = params;
    }

}
