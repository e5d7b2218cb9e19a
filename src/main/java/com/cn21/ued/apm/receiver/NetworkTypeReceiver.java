/*
 * Classifies the active connection into a short label and stores it in AppState on every
 * broadcast. getNetworkType is static so others can call it directly; it checks the permission
 * first, then whether a network is connected, then the transport, and for mobile maps the radio
 * subtype to a generation.
 */
package com.cn21.ued.apm.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.helper.PermissionChecker;

/**
 * Keeps AppState.networkType up to date on each connectivity change.
 */
public class NetworkTypeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppState.setNetworkType(getNetworkType(context));
    }

    /**
     * WIFI, 2G, 3G, 4G, MOBILE, ETHERNET, NO_NET, or NO_PERMISSION without ACCESS_NETWORK_STATE;
     * UNKNOWN when it cannot be read.
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkType(Context context) {
        try {
            if (!PermissionChecker.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                return "NO_PERMISSION";
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A missing ConnectivityManager, no active network, or one not yet connected all count
            // as NO_NET.
            if (info == null || !info.isConnected()) {
                return "NO_NET";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return "ETHERNET";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Only the listed subtypes are 2G and only LTE is 4G; every other known subtype,
                // NR included, falls to 3G, and an unknown subtype gives MOBILE.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return "MOBILE";
                    default:
                        return "3G";
                }
            }
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
        // Reached when the transport is none of wifi, ethernet or mobile (Bluetooth or VPN, say)
        // or after an exception.
        return "UNKNOWN";
    }
}
