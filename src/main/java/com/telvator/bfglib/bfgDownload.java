/*
 * Reports local storage location and free space, and offers deprecated helpers that start, stop
 * and query game downloads by a short relative name. Every helper turns that name into a full URL
 * the same way: the data_url setting, a slash added if missing, the game package name, a slash and
 * the name. The full URL is the key passed to the manager's download call or to the download
 * database, so all helpers must build it identically. A single registered Runnable is posted
 * through the manager whenever downloadStatusChanged is called.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;

public class bfgDownload {

    private static final String TAG = "bfgDownload";

    /**
     * Values returned by getDownloadStatus; UNLISTED (-1) is also what callers get when the
     * database or data_url is unavailable.
     */
    public static final int DOWNLOAD_STATUS_UNLISTED                = -1;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS             = 0;
    public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS       = 1;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR  = 2;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER     = 3;

    /**
     * One callback slot: a new registration replaces the old one, and null turns callbacks off.
     */
    private static Runnable sDownloadStatusChangeRunnable = null;

    /**
     * Prefers the external files directory when the storage is mounted and the directory is
     * available, and falls back to internal storage otherwise. An exception inside the try makes
     * this return null, while an exception from getFilesDir is not caught here.
     */
    public static String getLocalStoragePath() {
        String sStoragePath = null;
        Context context = bfgManager.sharedInstance().getSafeParentViewController();
        // Internal path is taken first as the fallback value used when external storage is not
        // mounted.
        String sPath = context.getFilesDir().getAbsolutePath();
        try {
            String state = Environment.getExternalStorageState();
            File externalDir = context.getExternalFilesDir(null);
            if (Environment.MEDIA_MOUNTED.equals(state) && externalDir != null) {
                sPath = externalDir.getAbsolutePath();
            }
            sStoragePath = sPath;
        } catch (Exception ex) {
            bfgLog.e(TAG, "Unable to fetch local storage path. " + ex.getMessage());
        }
        return sStoragePath;
    }

    public static int getLocalStorageFreeMegabytes() {
        String sStoragePath = getLocalStoragePath();
        StatFs stat = new StatFs(sStoragePath);
        // Block count is widened to long before multiplying so large volumes do not overflow int;
        // e.g. 500000 blocks of 4096 bytes are 2048000000 bytes, divided by 1048576 gives 1953 MB,
        // rounded down.
        return (int) ((long) stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024));
    }

    public static void setDownloadStatusChangeCallback(Runnable downloadStatusChangeRunnable) {
        sDownloadStatusChangeRunnable = downloadStatusChangeRunnable;
    }

    @Deprecated
    public static boolean beginDownload(String sUrl, String sFilename, boolean bResume) {
        boolean bStatus = false;
        String sDataUrl = bfgSettings.getString("data_url", null);
        // Without a data_url no URL can be built, so nothing starts and false is returned.
        if (sDataUrl != null && !sDataUrl.isEmpty()) {
            if (!sDataUrl.endsWith("/")) {
                sDataUrl = sDataUrl + "/";
            }
            // E.g. data_url "base", package "com.game" and name "a.zip" give
            // "base/com.game/a.zip"; "base/" gives the same result.
            String fullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;
            bfgLog.v(TAG, "game requests download of " + fullUrl);
            bStatus = ((bfgManagerInternal)bfgManager.sharedInstance()).beginDownload(fullUrl, sFilename, bResume, "game");
        } else {
            bfgLog.v(TAG, "error, data_url not set in bfgconfig.json; download not started");
        }
        return bStatus;
    }

    @Deprecated
    public static void stopDownload(String sUrl) {
        String sDataUrl = bfgSettings.getString("data_url", null);
        if (sDataUrl != null && !sDataUrl.isEmpty()) {
            // The database is fetched before the URL is built but only used when non-null; an
            // unset data_url or missing database makes this call do nothing.
            bfgDownloadDb db = ((bfgManagerInternal) bfgManager.sharedInstance()).getDownloadDb();
            if (!sDataUrl.endsWith("/")) {
                sDataUrl = sDataUrl + "/";
            }
            String fullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

            if (db != null) {
                bfgLog.v(TAG, "request stop of " + fullUrl);
                db.setDownloadStopRequest(fullUrl, 1);
            }
        }
    }

    @Deprecated
    public static String getDownloadFilename(String sUrl) {
        // Stays empty when the database or data_url is unavailable.
        String sFilename = "";
        bfgDownloadDb db = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();
        if (db != null) {
            String sDataUrl = bfgSettings.getString("data_url", null);
            if (sDataUrl != null && !sDataUrl.isEmpty()) {
                if (!sDataUrl.endsWith("/")) {
                    sDataUrl = sDataUrl + "/";
                }
                sFilename = db.getDownloadFilename(sDataUrl + getGamePackageName() + "/" + sUrl);
            }
        }
        return sFilename;
    }

    @Deprecated
    public static int getDownloadStatus(String sUrl) {
        int nStatus = DOWNLOAD_STATUS_UNLISTED;
        bfgDownloadDb db = ((bfgManagerInternal) bfgManager.sharedInstance()).getDownloadDb();
        if (db != null) {
            String sDataUrl = bfgSettings.getString("data_url", null);
            if (sDataUrl != null && !sDataUrl.isEmpty()) {
                if (!sDataUrl.endsWith("/")) {
                    sDataUrl = sDataUrl + "/";
                }
                nStatus = db.getDownloadStatus(sDataUrl + getGamePackageName() + "/" + sUrl);
            }
        }
        return nStatus;
    }

    @Deprecated
    public static int getDownloadSize(String sUrl) {
        // Stays 0 when the database or data_url is unavailable, the same value a zero-length
        // download would give.
        int nSize = 0;
        bfgDownloadDb db = ((bfgManagerInternal) bfgManager.sharedInstance()).getDownloadDb();
        if (db != null) {
            String sDataUrl = bfgSettings.getString("data_url", null);
            if (sDataUrl != null && !sDataUrl.isEmpty()) {
                if (!sDataUrl.endsWith("/")) {
                    sDataUrl = sDataUrl + "/";
                }
                nSize = db.getDownloadSize(sDataUrl + getGamePackageName() + "/" + sUrl);
            }
        }
        return nSize;
    }

    /**
     * Package-private hook; does nothing when no callback is registered, otherwise hands the
     * callback to the manager to run rather than calling it directly.
     */
    static void downloadStatusChanged() {
        if (null != sDownloadStatusChangeRunnable) {
            bfgManager.postRunnable(sDownloadStatusChangeRunnable);
        }
    }

    private static String getGamePackageName() {
        // The data_url_package setting overrides the app's own package name, letting the download
        // path name a different package.
        String sPackageName = bfgSettings.getString("data_url_package", null);
        if (sPackageName == null || sPackageName.isEmpty()) {
            sPackageName = bfgManager.sharedInstance().getSafeParentViewController().getPackageName();
        }
        return sPackageName;
    }
}
