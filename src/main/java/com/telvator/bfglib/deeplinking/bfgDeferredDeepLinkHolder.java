/*
 * Deprecated value object for one deferred deep link result: the link, an error message, a
 * provider id and a launch time in milliseconds. bfgDeferredDeepLinkTracker keeps these in a list
 * while activities are not resumed. On delivery it subtracts the launch time from the current time
 * to report elapsed milliseconds. Equality compares all four fields, and hashCode mixes the same
 * four, so equal holders hash alike.
 */
package com.telvator.bfglib.deeplinking;

@Deprecated
public class bfgDeferredDeepLinkHolder
{
    private String mDeferredDeepLink;
    private String mErrorMessage;
    private int mProviderId;
    /**
     * The tracker subtracts this from Calendar.getInstance().getTimeInMillis(), so it is read as a
     * point on that same millisecond clock.
     */
    private long mLaunchTimeInMillis;

    public bfgDeferredDeepLinkHolder(String deferredDeepLink, String errorMessage, int providerId, long launchTimeInMillis)
    {
        mDeferredDeepLink = deferredDeepLink;
        mErrorMessage = errorMessage;
        mProviderId = providerId;
        mLaunchTimeInMillis = launchTimeInMillis;
    }

    public String getDeferredDeepLink ()
    {
        return mDeferredDeepLink;
    }

    public void setDeferredDeepLink (String deferredDeepLink)
    {
        mDeferredDeepLink = deferredDeepLink;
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

    public long getLaunchTimeInMillis ()
    {
        return mLaunchTimeInMillis;
    }

    public void setLaunchTimeInMillis (long launchTimeInMillis)
    {
        mLaunchTimeInMillis = launchTimeInMillis;
    }

    /**
     * Compares the primitive fields first, then the two strings with null-aware checks; two null
     * links count as equal.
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
            bfgDeferredDeepLinkHolder deferredDeepLinkHolder = (bfgDeferredDeepLinkHolder )o;
            result = result && (mLaunchTimeInMillis == deferredDeepLinkHolder.mLaunchTimeInMillis);
            result = result && (mProviderId == deferredDeepLinkHolder.mProviderId);
            if (mDeferredDeepLink != null)
            {
                result = result && mDeferredDeepLink.equals(deferredDeepLinkHolder.mDeferredDeepLink);
            }
            else
            {
                result = result && (deferredDeepLinkHolder.mDeferredDeepLink == null);
            }
            if (mErrorMessage != null)
            {
                result = result && mErrorMessage.equals(deferredDeepLinkHolder.mErrorMessage);
            }
            else
            {
                result = result && (deferredDeepLinkHolder.mErrorMessage == null);
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        int result = (mDeferredDeepLink != null ? mDeferredDeepLink.hashCode() : 0);
        result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
        result = 31 * result + mProviderId;
        // Folds the 64-bit time into 32 bits by XORing its high half onto its low half. For
        // example, 1L<<32 gives 0x100000001, and the int cast leaves 1.
        result = 31 * result + (int) (mLaunchTimeInMillis ^ (mLaunchTimeInMillis >>> 32));
        return result;
    }
}
