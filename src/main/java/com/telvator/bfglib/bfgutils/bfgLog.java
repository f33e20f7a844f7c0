/*
 * Thin static wrappers over android.util.Log with the caller's tag. Each passes the message
 * through String.valueOf, so a null message is logged as "null" instead of failing.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

/**
 * The library's logging, over android.util.Log.
 */
public class bfgLog
{
    public static void d(String tag, String message)
    {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Same output as d, at debug level.
     */
    public static void debug(String tag, String message)
    {
        Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String message)
    {
        Log.w(tag, String.valueOf(message));
    }

    public static void w(String tag, String message, Throwable t)
    {
        Log.w(tag, String.valueOf(message), t);
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable t)
    {
        Log.e(tag, String.valueOf(message), t);
    }
}
