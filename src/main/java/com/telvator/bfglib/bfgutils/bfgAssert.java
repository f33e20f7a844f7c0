/*
 * Checks that log a warning through bfgLog.w instead of throwing when a condition fails, and
 * report the outcome as a boolean so callers can branch on it. Every check funnels into isTrue,
 * the only method that logs.
 */
package com.telvator.bfglib.bfgutils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

public class bfgAssert
{
    private static final String TAG = bfgAssert.class.getSimpleName();

    public static boolean isNotNull(@NonNull Object value, @Nullable String message)
    {
        return isTrue(value != null, (message == null) ? "Unexpected null value" : message);
    }

    public static boolean isNull(@NonNull Object value, @Nullable String message)
    {
        return isTrue(value == null, (message == null) ? "Unexpected non-null value" : message);
    }

    public static boolean isFalse(boolean value, @Nullable String message)
    {
        return isTrue(!value, message);
    }

    /**
     * Returns true when value holds; otherwise logs message as a warning under TAG and returns
     * false.
     */
    public static boolean isTrue(boolean value, @Nullable String message)
    {
        boolean status = true;
        if(!value)
        {
            bfgLog.w(TAG, message);
            status = false;
        }
        return status;
    }

    /**
     * The sense is inverted from the other checks: it returns true when value is null, so callers
     * proceed inside if (!nullParameter(x)). A warning is logged only in the null case.
     */
    public static boolean nullParameter(Object value) {
        boolean status = false;
        if(value == null)
        {
            status = !isTrue(value != null, "Null value provided for a @NonNull parameter");
        }
        return status;
    }

    public static boolean nullParameter(Object value, @Nullable String paramName)
    {
        boolean status = false;
        if(value == null)
        {
            // For paramName "count" the warning reads: Null value provided for @NonNull parameter
            // 'count'.
            status = !isTrue(value != null, (paramName != null) ? String.format(Locale.US, "Null value provided for @NonNull parameter '%s'", paramName) : "Null value provided for a @NonNull parameter");
        }
        return status;
    }
}
