/*
 * Tracks whether the device has an active network and over which transport, keeping the answer in
 * one static status code that any thread can read through connectivityForInternetConnection or
 * networkIsAvailable. startMonitoringConnectivity must run first: it computes the initial status
 * and then registers a single instance of this class for the system connectivity broadcast. Each
 * broadcast reaches onReceive, which hands the intent's no-connectivity flag to
 * updateConnectivity. When the computed code differs from the stored one, updateConnectivity
 * stores it and posts BFG_CONNECTIVITY_CHANGED_NOTIFICATION. The static methods and
 * updateConnectivity are synchronized on the class, so reads and updates of the shared status
 * never interleave.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgConnectivity extends BroadcastReceiver {

    private static final String TAG = bfgConnectivity.class.getSimpleName();

    /**
     * Status codes held in sConnectivityStatus; only 0 means no usable network, and each of 1 to 3
     * names the transport of the active network.
     */
    public static final int BFG_NETWORK_NOT_REACHABLE = 0;
    public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;
    public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;
    public static final int BFG_NETWORK_REACHABLE_VIA_ETHERNET = 3;

    /**
     * Name of the notification posted when the stored status changes; it carries no payload, so
     * listeners read the new code with connectivityForInternetConnection.
     */
    public static final String BFG_CONNECTIVITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";

    /**
     * Reads NOT_REACHABLE until startMonitoringConnectivity seeds it, so a query made before
     * monitoring starts reports no network.
     */
    private static int sConnectivityStatus = BFG_NETWORK_NOT_REACHABLE;

    public static synchronized int connectivityForInternetConnection() {
        return sConnectivityStatus;
    }

    public static boolean networkIsAvailable() {
        // True for any of the three reachable codes, e.g. 2 for mobile data.
        return connectivityForInternetConnection() != BFG_NETWORK_NOT_REACHABLE;
    }

    @Nullable
    private static bfgConnectivity sConnectivityReceiver = null;

    public static synchronized void startMonitoringConnectivity(@NonNull Context context) {
        bfgLog.debug(TAG, "STARTUP: startMonitoringConnectivity called");
        if (bfgAssert.isNotNull(context, "context param cannot be null in startMonitoringConnectivity")) {
            IntentFilter reachabilityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (sConnectivityReceiver != null) {
                bfgLog.w(TAG, "STARTUP: startMonitoringConnectivity skipped - already initialized");
            }
            else {
                // Seeds the status before registering, so callers get a real value even before the
                // first broadcast arrives.
                updateConnectivity(context, false);

                sConnectivityReceiver = new bfgConnectivity();
                context.registerReceiver(sConnectivityReceiver, reachabilityFilter);
                bfgLog.debug(TAG, "STARTUP: startMonitoringConnectivity completed");
            }
        }
    }

    public static synchronized void stopMonitoringConnectivity(@NonNull Context context) {
        if (bfgAssert.isNotNull(context, "context param cannot be null in stopMonitoringConnectivity")) {
            // Unregisters with the same Context-based call used for registration; the field is
            // cleared afterwards so a later start can register again.
            context.unregisterReceiver(sConnectivityReceiver);
            sConnectivityReceiver = null;
        }
    }

    private static synchronized void updateConnectivity(@NonNull Context context, boolean isNoConnectivity) {
        if (bfgAssert.isNotNull(context, "Unable to update connectivity. Context cannot be null")) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = null;
            if (cm != null) {
                ni = cm.getActiveNetworkInfo();
            }
            int nNewStatus = BFG_NETWORK_NOT_REACHABLE;
            // A no-connectivity flag from the broadcast forces NOT_REACHABLE even if the manager
            // still reports a connected network; a connected type other than Wi-Fi, mobile or
            // Ethernet also leaves NOT_REACHABLE.
            if (!isNoConnectivity && (ni != null) && ni.isConnected()) {
                int type = ni.getType();
                switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    nNewStatus = BFG_NETWORK_REACHABLE_VIA_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    nNewStatus = BFG_NETWORK_REACHABLE_VIA_WWAN;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    nNewStatus = BFG_NETWORK_REACHABLE_VIA_ETHERNET;
                    break;
                }
            }
            // Notifies only on a real change: Wi-Fi to mobile (1 to 2) posts once, while a
            // repeated Wi-Fi broadcast (1 to 1) is just logged.
            if (nNewStatus != sConnectivityStatus) {
                // The status is stored before notifying and stays stored even when no notification
                // center exists.
                sConnectivityStatus = nNewStatus;
                if (NSNotificationCenter.defaultCenter() != null) {
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null), 0);
                } else {
                    bfgLog.w(TAG, "Unable to notify - default notification center null");
                }
            } else {
                bfgLog.debug(TAG, "Ignoring connectivity update - did not change");
            }
        }
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (bfgAssert.isNotNull(intent, "Unable to update Connectivity. Null intent received.") &&
            bfgAssert.isNotNull(intent.getAction(), "Unable to update Connectivity. Intent action cannot be null.") &&
            intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The extra is absent on many broadcasts, so false is the default and the live network
            // state decides.
            boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            updateConnectivity(context, isNoConnectivity);
        }
    }
}
