/*
 * Reads the device's connectivity: whether a network is connected, whether it is cellular, whether
 * mobile data is switched on, and a short label for the network's generation. Each query goes
 * through activeNetwork, so a network that exists but is not connected counts as none.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, and a network that is not yet
        // connected all give null, which the callers here read as offline.
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * The type of the connected active network (ConnectivityManager.TYPE_*), -1 when there is none.
     */
    public static int getNetworkState(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? -1 : info.getType();
    }

    public static boolean isMobileDataEnabled(Context context) {
        // From API 26 TelephonyManager reports the data switch directly; a missing service reports
        // it off.
        if (Build.VERSION.SDK_INT >= 26) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.isDataEnabled();
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Older releases expose the switch only through ConnectivityManager's hidden
            // getMobileDataEnabled, which is reached by reflection.
            return (Boolean) ConnectivityManager.class.getMethod("getMobileDataEnabled").invoke(cm);
        } catch (Exception e) {
            // Any reflection failure, including a null cm, reports data as enabled rather than
            // off.
            return true;
        }
    }

    public static boolean isUsingMobileNetwork(Context context) {
        return getNetworkState(context) == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G", or "" when not connected.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // A network that is neither Wi-Fi nor cellular returns the system's own type name.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info.getTypeName();
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Every other cellular subtype, including UMTS, HSPA and unknown ones, counts as 3G.
            default:
                return "3G";
        }
    }
}
