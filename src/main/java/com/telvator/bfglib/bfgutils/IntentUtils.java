/*
 * Starts a service from any context so that the system refusing it is logged and never reaches the
 * caller.
 */
package com.telvator.bfglib.bfgutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class IntentUtils
{
    private static final String TAG = IntentUtils.class.getSimpleName();

    /**
     * Starts the service; a refusal by the system is logged, not thrown.
     */
    public static void startService(Context context, Intent intent)
    {
        try
        {
            ComponentName name = context.startService(intent);
            // startService answers null when no service matches the intent.
            if (name == null)
            {
                bfgLog.w(TAG, "Service not found for " + intent);
            }
        }
        catch (IllegalStateException | SecurityException e)
        {
            // The platform throws IllegalStateException when background service starts are not
            // allowed, and SecurityException when permission is lacking.
            bfgLog.w(TAG, "Service start refused for " + intent, e);
        }
    }
}
