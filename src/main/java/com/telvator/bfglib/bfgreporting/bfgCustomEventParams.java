package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;

/**
 * Data of a custom event: its name and the caller's values.
 */
public class bfgCustomEventParams extends bfgStandardParams
{
    @Expose
    @SerializedName( "eventName" )
    public String eventName;
    @Expose
    @SerializedName( "eventData" )
    public Hashtable<String, Object> eventData;
}
