/*
 * Reads the subscriber id, the device id and the app's version code. The two telephony readers
 * turn any exception or a null result into an empty string; the version code falls back to 0 when
 * the package is not found.
 */
package com.elrotra.doctor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * 设备与版本信息
 */
public class MobileUtils {

    public static String getIMSI(Context context) {
        try {
            // Without the phone-state permission this call throws SecurityException, caught below;
            // a null result is also mapped to "".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            // 无权限或无SIM卡
            return "";
        }
    }

    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Same pattern: an exception and a null id both give "", so callers cannot tell a
            // failure from an empty id.
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 marks the case where the app's own package was not found.
            return 0;
        }
    }
}
