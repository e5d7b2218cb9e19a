/*
 * Gathers the model, OS release, ANDROID_ID and network label into one JSON object, which is sent
 * with a pre-mobile request.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;
import android.os.Build;

import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device facts sent with a pre-mobile request.
 */
public class DeviceParams {

    public static JSONObject get(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("model", Build.MODEL);
            json.put("os", Build.VERSION.RELEASE);
            json.put("deviceId", DeviceInfoUtil.getLogDeviceId(context));
            json.put("networkType", NetworkUtil.getNetworkType(context));
        } catch (JSONException e) {
            // names are never null
        }
        // Never null. When offline, networkType is empty; when ANDROID_ID is missing, deviceId is
        // empty.
        return json;
    }
}
