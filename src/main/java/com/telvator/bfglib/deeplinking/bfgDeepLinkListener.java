package com.telvator.bfglib.deeplinking;

import android.support.annotation.Nullable;

import java.util.Map;

/**
 * bfgDeepLinkTracker calls this only while activities are resumed. It catches and logs anything
 * the implementation throws.
 */
public interface bfgDeepLinkListener
{
    /**
     * Called when a deep link has been received.
     *
     * @param dlink A String object of the deep link received.
     * @param conversionData A Map of conversion data for the deep link received.
     * @param errorMessage An error message if retrieving the deep link failed.
     */
    public void onDeepLinkReceived(@Nullable String dlink, @Nullable Map<String, String> conversionData, @Nullable String errorMessage);
}
