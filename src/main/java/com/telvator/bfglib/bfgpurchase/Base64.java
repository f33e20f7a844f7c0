package com.telvator.bfglib.bfgpurchase;

/**
 * Base64 as the library sends it.
 */
public class Base64
{
    /**
     * URL-safe alphabet ('-' and '_'), on one line; padded with '=' when asked.
     */
    public static String encodeWebSafe(byte[] data, boolean padded)
    {
        java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
        return (padded ? encoder : encoder.withoutPadding()).encodeToString(data);
    }
}
