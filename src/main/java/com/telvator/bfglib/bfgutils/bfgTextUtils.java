package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.ravesocial.sdk.RaveAssetsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text utilities.
 */
public class bfgTextUtils {

    private static final String TAG = bfgTextUtils.class.getSimpleName();

    // Tab separates entries. An entry holding a tab does not survive a round trip.
    private static final char STRING_LIST_DELIMETER = '\t';

    /**
     * Fetches a localized string from the assets.
     *
     * @param context      Current context.
     * @param resourceID   Specifies the resource in the assets.
     * @param defaultValue What to return in case the resourceID wasn't found.
     * @return A localized string or the default value provided.
     */
    public static String getLocalizedString(Context context, int resourceID, String defaultValue)
    {
        String result = defaultValue;
        try
        {
            // Only Resources.NotFoundException falls back to defaultValue. Other exceptions
            // propagate.
            result = context.getResources().getString(resourceID);
        }
        catch (Resources.NotFoundException e)
        {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Fetches a localized string from the assets.
     *
     * @param context      Current context.
     * @param resourceName Specifies the resource in the assets as a string.
     * @param defaultValue What to return in case the resourceID wasn't found.
     * @return A localized string or the default value provided.
     */
    public static String getLocalizedString(Context context, String resourceName, String defaultValue)
    {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string resource has that name, so the lookup is skipped
        // and defaultValue is returned.
        int resourceId = resources.getIdentifier(resourceName, "string", packageName);
        return resourceId != 0 ? getLocalizedString(context, resourceId, defaultValue) : defaultValue;
    }

    /**
     * Fetches a localized string from Rave Assets
     *
     * @param context      Current context.
     * @param stringKey    Key of desired string
     * @return The value of a localized string in Rave Assets, or the stringKey, if value not found.
     */
    public static CharSequence getLocalizedRaveAssetString(Context context, CharSequence stringKey)
    {
        RaveAssetsContext raveAssets = RaveAssetsContext.getInstance();
        return raveAssets.getString(context, stringKey);
    }

    /**
     * Safely and quietly parses an integer. No exception is thrown if the value cannot be parsed.
     *
     * @param value A nonnull value to parse.
     * @param defaultValue The default value to return in case the value cannot be parsed as an integer.
     * @return An int object if the value was parsed; otherwise the default will be returned.
     */
    public static int parseInt(String value, int defaultValue)
    {
        int toReturn = defaultValue;
        try
        {
            // Integer.parseInt also throws NumberFormatException for null and for padded input
            // such as " 42", so both yield defaultValue.
            toReturn = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            bfgLog.debug(TAG, "Error occurred while parsing integer: " + e.getMessage());
        }
        return toReturn;
    }

    public static int hexToInt(String value, int defaultValue)
    {
        int toReturn = defaultValue;
        if (value != null)
        {
            try
            {
                if (value.startsWith("0x") || value.startsWith("0X"))
                {
                    value = value.substring(2);
                }
                // The int cast keeps the low 32 bits. "FFFFFFFF" parses to 4294967295 and becomes
                // -1, and "1FFFFFFFF" also becomes -1.
                toReturn = (int) (hexToLong(value, defaultValue) & 0xFFFFFFFF);
            }
            catch (Exception e)
            {
                bfgLog.debug(TAG, "Error occurred while parsing hex integer: " + e.getMessage());
            }
        }
        return toReturn;
    }

    public static long hexToLong(String value, long defaultValue)
    {
        long toReturn = defaultValue;
        if (value != null)
        {
            try
            {
                if (value.startsWith("0x") || value.startsWith("0X"))
                {
                    value = value.substring(2);
                }
                // Radix 16 accepts a leading sign, so "-1A" gives -26. Values past
                // 7FFFFFFFFFFFFFFF throw and return defaultValue.
                toReturn = Long.parseLong(value, 16);
            }
            catch (Exception e)
            {
                bfgLog.debug(TAG, "Error occurred while parsing hex to long: " + e.getMessage());
            }
        }
        return toReturn;
    }

    public static String[] split(final String input, String delimeter)
    {
        // A null input returns an empty array, never null.
        String result[] = new String[0];
        if(input != null)
        {
            if(!TextUtils.isEmpty(delimeter))
            {
                // Pattern.LITERAL matches the delimiter as plain text, so "." or "|" split on that
                // character and not as regex.
                final Pattern SPLITTER = Pattern.compile(delimeter, Pattern.LITERAL);
                // Trailing empty pieces are dropped and leading ones kept: "a,b,," gives ["a","b"]
                // and ",a" gives ["","a"]. An empty input gives [""].
                result = SPLITTER.split(input);
                for (int index = 0; index < result.length; index++)
                {
                    // Each piece is trimmed, so spaces around entries are lost.
                    result[index] = result[index].trim();
                }
            }
            else
            {
                // An empty or null delimiter returns the whole input as one element, untrimmed.
                result = new String[]{input};
            }
        }
        return result;
    }

    @Nullable
    public static String serializeStringList(@Nullable List<String> stringList)
    {
        String result = null;
        if(stringList != null)
        {
            StringBuilder valueBuilder = new StringBuilder();
            boolean firstEntry = true;
            for(String entry : stringList)
            {
                // Every entry after the first is preceded by a separator, so ["", "a"] serializes to
                // "\ta" and keeps its positions. A null entry appends "null".
                if(!firstEntry)
                {
                    valueBuilder.append(STRING_LIST_DELIMETER);
                }
                firstEntry = false;
                valueBuilder.append(entry);
            }
            result = valueBuilder.toString();
        }
        return result;
    }

    @Nullable
    public static List<String> deserializeStringList(@Nullable String stringList)
    {
        List<String> result = null;
        if(stringList != null)
        {
            // split trims and drops trailing empties, so ["a ", ""] comes back as ["a"]. An empty
            // list serializes to "", which comes back as [""].
            String[] splitStrings = bfgTextUtils.split(stringList, String.valueOf(STRING_LIST_DELIMETER));
            result = new ArrayList<String>(splitStrings.length);
            result.addAll(Arrays.asList(splitStrings));
        }
        return result;
    }
}
