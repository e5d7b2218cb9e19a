/*
 * Supplies ids for log records: a random id per request and the device's ANDROID_ID.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceInfoUtil {

    /**
     * A fresh id for one request's log record.
     */
    public static String getRequestId() {
        // A random UUID without its hyphens, so 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getLogDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A device with no ANDROID_ID gives an empty id rather than null.
        return id == null ? "" : id;
    }
}
