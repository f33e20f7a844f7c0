/*
 * Logs under one fixed tag through android.util.Log; a null message or exception prints as "null".
 */
package pelleto.core.common;

import android.util.Log;

public class Logger
{
    private static final String TAG = "pelleto";

    public static void d(String message)
    {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message)
    {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Logs the exception's text together with its stack trace.
     */
    public static void e(Exception e)
    {
        Log.e(TAG, String.valueOf(e), e);
    }
}
