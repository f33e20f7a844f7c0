/*
 * Static helpers for the reporting code. App facts come from the package manager through
 * bfgManager's base context, and each falls back to an empty string when no context or package
 * info is available. Two install identifiers are made on first use and kept in bfgSettings. URL
 * templates are filled, which may create those identifiers. A single background thread runs
 * submitted tasks in order.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App facts, install identifiers, URL keywords and background work for the library.
 */
public class bfgUtils
{
    private static final String TAG = bfgUtils.class.getSimpleName();

    /**
     * These setting keys locate the stored identifiers; renaming one would make existing installs
     * generate a fresh identifier.
     */
    private static final String SETTING_BFGUDID = "bfgudid";
    private static final String SETTING_UID = "uid";

    /**
     * One worker thread, so tasks run strictly in submission order and a slow task, such as a
     * blocked HTTP post, delays every later one.
     */
    private static final ExecutorService sBackgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Both bounds are "yyyy-MM-dd HH:mm:ss" in UTC. A null bound leaves that side open; a bound
     * that can't be parsed disables.
     */
    public static boolean isDateEnabled(String startDateString, String endDateString)
    {
        // SimpleDateFormat is not thread-safe, so a fresh one is made per call. Non-lenient
        // parsing rejects out-of-range fields such as month 13, which then disables.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        Date now = new Date();
        try
        {
            // before and after are strict, so both bounds are inclusive: a current time exactly
            // equal to either bound is still enabled.
            if (startDateString != null && now.before(format.parse(startDateString)))
            {
                return false;
            }
            if (endDateString != null && now.after(format.parse(endDateString)))
            {
                return false;
            }
        }
        catch (ParseException e)
        {
            bfgLog.w(TAG, "Unparsable date window: " + startDateString + " - " + endDateString);
            return false;
        }
        return true;
    }

    public static String getAppVersionName()
    {
        PackageInfo info = packageInfo();
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    public static String getAppVersionCode()
    {
        PackageInfo info = packageInfo();
        return info != null ? Integer.toString(info.versionCode) : "";
    }

    public static String getAppName()
    {
        Context context = bfgManager.getBaseContext();
        return context != null ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : "";
    }

    public static String getAppIdentifier()
    {
        Context context = bfgManager.getBaseContext();
        return context != null ? context.getPackageName() : "";
    }

    public static String userPreferredLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Minutes east of GMT, daylight saving included.
     */
    public static Integer getCurrentGMTOffset()
    {
        // getOffset gives milliseconds at this instant; for example, 19800000 ms / 60000 = 330
        // minutes for a zone five and a half hours east.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * Forty hex digits, made on first use and kept for the install.
     */
    public static synchronized String bfgUDID()
    {
        // The method holds the class lock, so two threads making the first call cannot create and
        // store two different identifiers.
        String udid = bfgSettings.getString(SETTING_BFGUDID, null);
        if (TextUtils.isEmpty(udid))
        {
            try
            {
                // SHA-1 yields 20 bytes, and %02x writes each as two lowercase hex digits, giving
                // 40 characters.
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(UUID.randomUUID().toString().getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest)
                {
                    hex.append(String.format(Locale.US, "%02x", b));
                }
                udid = hex.toString();
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, "Unable to make the bfgUDID", e);
                // Nothing is stored on failure, so the next call tries again.
                return bfgConsts.INVALID_BFGUDID;
            }
            // Writing persists the identifier, so later processes read it back instead of making a
            // new one.
            bfgSettings.set(SETTING_BFGUDID, udid);
            bfgSettings.write();
        }
        return udid;
    }

    /**
     * A positive number, made on first use and kept for the install.
     */
    public static synchronized Long uid()
    {
        // A stored value of 0 or less means none has been made yet.
        long uid = bfgSettings.getLong(SETTING_UID, 0);
        if (uid <= 0)
        {
            // Masking clears the sign bit, the modulus bounds it and +1 avoids 0, giving 1 to
            // 1000000000000; a masked value of 1000000000005 becomes 5 + 1 = 6.
            uid = (new SecureRandom().nextLong() & Long.MAX_VALUE) % 1000000000000L + 1;
            bfgSettings.set(SETTING_UID, uid);
            bfgSettings.write();
        }
        return uid;
    }

    /**
     * Fills the VAR_ keywords of the template: server, API key and payload from the arguments that
     * are not null, the rest from the app. VAR_BUNDLE_ID_SUFFIX is left as it is.
     */
    public static String replaceURLKeywords(String server, String apiKey, String template, String payload)
    {
        // A null template yields null without touching settings.
        if (template == null)
        {
            return null;
        }
        String result = template;
        // Arguments are substituted first, so any keyword an argument's own value carries is
        // filled by the later steps too.
        if (server != null)
        {
            result = result.replace(bfgConsts.VAR_SERVER, server);
        }
        if (apiKey != null)
        {
            result = result.replace(bfgConsts.VAR_API_KEY, apiKey);
        }
        if (payload != null)
        {
            result = result.replace(bfgConsts.VAR_PAYLOAD, payload);
        }
        // VAR_BUNDLE_ID is used as a regular expression, and the negative lookahead skips
        // occurrences followed by _SUFFIX, so VAR_BUNDLE_ID_SUFFIX survives intact.
        result = result.replaceAll(bfgConsts.VAR_BUNDLE_ID + "(?!_SUFFIX)", getAppIdentifier());
        // The contains checks mean uid() and bfgUDID(), which may create and write an identifier,
        // run only when the template asks for it.
        if (result.contains(bfgConsts.VAR_USERID))
        {
            result = result.replace(bfgConsts.VAR_USERID, String.valueOf(uid()));
        }
        if (result.contains(bfgConsts.VAR_UDID))
        {
            result = result.replace(bfgConsts.VAR_UDID, bfgUDID());
        }
        // These replacements run unconditionally; String.replace leaves the text unchanged when
        // the keyword is absent.
        result = result.replace(bfgConsts.VAR_APP_VERSION, getAppVersionName());
        result = result.replace(bfgConsts.VAR_LANGUAGE, userPreferredLanguage());
        result = result.replace(bfgConsts.VAR_REGION, Locale.getDefault().getCountry());
        result = result.replace(bfgConsts.VAR_APP_STORE, bfgAppUtils.getAppStoreName());
        return result;
    }

    /**
     * Tasks run one after another on one background thread.
     */
    public static void runTaskOnBackgroundThread(Runnable task)
    {
        // execute queues the task and returns at once; the task runs later on the single worker.
        sBackgroundExecutor.execute(task);
    }

    private static PackageInfo packageInfo()
    {
        // A missing context or any package-manager exception yields null, which the callers turn
        // into an empty string.
        Context context = bfgManager.getBaseContext();
        try
        {
            return context != null ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0) : null;
        }
        catch (Exception e)
        {
            bfgLog.w(TAG, "No package info: " + e);
            return null;
        }
    }
}
