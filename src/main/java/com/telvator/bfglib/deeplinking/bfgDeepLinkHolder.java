/*
 * Carries one deep link result and converts it to and from JSON with Gson, so it can be stored as
 * a single string. The result is made of the link, its conversion data, an error message and a
 * provider id. bfgDeepLinkTracker serializes a holder into bfgSettings when delivery has to wait,
 * and deserializes it on the next resume. Equality and hashing use only the link, the error
 * message and the provider id; conversion data is left out of both.
 */
package com.telvator.bfglib.deeplinking;

import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;

import java.util.Hashtable;
import java.util.Map;

public class bfgDeepLinkHolder
{
    private static final String TAG = bfgDeepLinkHolder.class.getSimpleName();

    private String mDeepLink;
    private Map<String, String> mConversionData;
    private String mErrorMessage;
    private int mProviderId;

    public bfgDeepLinkHolder(String deepLink, Map<String, String> conversionData, String errorMessage, int providerId)
    {
        setDeepLink(deepLink);
        setErrorMessage(errorMessage);
        setProviderId(providerId);
        setConversionData(conversionData);
    }

    /**
     * Gson writes the private fields under their own names (mDeepLink and so on), so renaming a
     * field stops previously stored JSON from filling it back in.
     */
    public String serialize()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for null input. It also returns null when Gson throws on malformed JSON; the
     * exception is logged here and not rethrown, so callers see only the null.
     */
    @Nullable
    public static bfgDeepLinkHolder deserialize(String serial)
    {
        bfgDeepLinkHolder result = null;
        try
        {
            if (serial != null)
            {
                Gson gson = new Gson();
                result = gson.fromJson(serial, bfgDeepLinkHolder.class);
            }
        }
        catch (Exception ex)
        {
            bfgLog.e(TAG, "Exception while deserializing object", ex);
        }

        return result;
    }

    public String getDeepLink ()
    {
        return mDeepLink;
    }

    public void setDeepLink (String deepLink)
    {
        mDeepLink = deepLink;
    }

    public Map<String, String> getConversionData ()
    {
        return mConversionData;
    }

    /**
     * Stores a Hashtable copy, so later changes to the caller's map do not reach the holder.
     * Hashtable rejects null keys and values, so a map containing either throws
     * NullPointerException here, including from the constructor.
     */
    public void setConversionData (final Map<String, String> conversionMap)
    {
        if (conversionMap == null)
        {
            mConversionData = null;
        }
        else
        {
            mConversionData = new Hashtable<>(conversionMap);
        }
    }

    public String getErrorMessage ()
    {
        return mErrorMessage;
    }

    public void setErrorMessage (String errorMessage)
    {
        mErrorMessage = errorMessage;
    }

    public int getProviderId ()
    {
        return mProviderId;
    }

    public void setProviderId (int providerId)
    {
        mProviderId = providerId;
    }

    /**
     * Compares the provider id first, then the link and the error message with null-aware checks.
     * Two holders that differ only in conversion data compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (this == o)
        {
            result = true;
        }
        else if (o != null && getClass() == o.getClass())
        {
            result = true;
            bfgDeepLinkHolder deepLinkHolder = (bfgDeepLinkHolder )o;
            result = result && (mProviderId == deepLinkHolder.mProviderId);
            if (mDeepLink != null)
            {
                result = result && mDeepLink.equals(deepLinkHolder.mDeepLink);
            }
            else
            {
                result = result && (deepLinkHolder.mDeepLink == null);
            }
            if (mErrorMessage != null)
            {
                result = result && mErrorMessage.equals(deepLinkHolder.mErrorMessage);
            }
            else
            {
                result = result && (deepLinkHolder.mErrorMessage == null);
            }
        }
        return result;
    }

    /**
     * Mixes the same three fields that equals compares, using 31 as the multiplier. For example,
     * both strings null and provider id 2 give 31*(31*0+0)+2 = 2.
     */
    @Override
    public int hashCode()
    {
        int result = (mDeepLink != null ? mDeepLink.hashCode() : 0);
        result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
        result = 31 * result + mProviderId;
        return result;
    }
}
