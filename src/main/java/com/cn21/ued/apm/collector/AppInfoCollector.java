/*
 * Caches two comma-joined description strings, one for the app and one for the device. It also
 * tracks the titles of the current and previous pages in AppState as activities resume. init
 * forces both caches to be rebuilt from the given context.
 */
package com.cn21.ued.apm.collector;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.system.DeviceInfo;

/**
 * Collects the app's and the device's descriptions once, and keeps the page description
 * (the activity's title) of the page in front and of the page before it.
 */
public class AppInfoCollector {

    private static String appInfo;
    private static String deviceInfo;

    public static void init(Context context) {
        // Clearing first makes init rebuild both strings even when earlier calls cached them.
        appInfo = null;
        deviceInfo = null;
        getAppInfo(context);
        getDeviceInfo(context);
    }

    /**
     * 页面描述：Activity的标题
     */
    public static void onResume(Context context) {
        // The shift comes before the new title is read, so prePageInfo holds the page that was in
        // front until now.
        AppState.prePageInfo = AppState.pageInfo;
        AppState.pageInfo = null;
        // A context that is not an Activity, or a null title, leaves pageInfo null.
        if (context instanceof Activity && ((Activity) context).getTitle() != null) {
            AppState.pageInfo = CommonUtils.cleanOrDefault(((Activity) context).getTitle().toString(), null);
        }
    }

    public static void onPause(Context context) {
        // Only logs the page; pausing changes no state.
        LogUtil.Logger.debug("uxSDK", "pageInfo -> " + AppState.pageInfo);
    }

    /**
     * "packageName,versionName,versionCode"; the version set by appVersionConfig is sent with the
     * session, not here.
     */
    public static String getAppInfo(Context context) {
        // A failed lookup leaves appInfo null, so a later call retries. A null context returns
        // whatever is cached, possibly null.
        if (appInfo == null && context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appInfo = context.getPackageName() + "," + info.versionName + "," + info.versionCode;
            } catch (Throwable t) {
                LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
            }
        }
        return appInfo;
    }

    /**
     * "manufacturer,model,sdk,resolution,totalMemoryKb"
     */
    public static String getDeviceInfo(Context context) {
        if (deviceInfo == null && context != null) {
            // Built once and kept until init; for example, on an SDK 30 device the third field is
            // 30.
            deviceInfo = Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.SDK_INT + ","
                + DeviceInfo.getScreenResolution(context) + "," + DeviceInfo.getTotalMemory();
        }
        return deviceInfo;
    }
}
