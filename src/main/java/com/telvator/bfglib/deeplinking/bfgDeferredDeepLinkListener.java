package com.telvator.bfglib.deeplinking;

/**
 * Receives deferred deep links from bfgDeferredDeepLinkTracker.
 */
@Deprecated
public interface bfgDeferredDeepLinkListener
{
    void didReceiveDeferredDeepLink(String link, String error, int providerId, long elapsedMs);
}
