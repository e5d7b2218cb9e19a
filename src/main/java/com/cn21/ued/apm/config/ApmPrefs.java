/*
 * Stores the SDK's settings and the device's identity as strings and longs in a private
 * preferences file, each accessor wrapping one key. Before AppState.appContext is set, writes are
 * silently dropped.
 */
package com.cn21.ued.apm.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings and identity, kept in its own SharedPreferences file. Every getter
 * gives the empty value until AppState.appContext is set.
 */
public class ApmPrefs {

    private static final String PREFS_NAME = "uedapm_prefs";

    private static SharedPreferences prefs() {
        if (AppState.appContext == null) {
            return null;
        }
        // Fetched on every call rather than cached, so it always follows the current appContext.
        return AppState.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        SharedPreferences sp = prefs();
        // A missing key or no context gives the empty string, never null.
        return sp == null ? "" : sp.getString(key, "");
    }

    private static void putString(String key, String value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            // commit writes synchronously on the calling thread, and its success result is
            // ignored.
            sp.edit().putString(key, value).commit();
        }
    }

    private static long getLong(String key, long def) {
        SharedPreferences sp = prefs();
        // A missing key or no context gives def.
        return sp == null ? def : sp.getLong(key, def);
    }

    private static void putLong(String key, long value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putLong(key, value).commit();
        }
    }

    /**
     * Exposes the file name so that other code can open the same file.
     */
    public static String getPrefsName() {
        return PREFS_NAME;
    }

    /** 宿主保存账号所用的键 */
    public static String getAccountKey() {
        // Returns a fixed key name, not a stored value; unlike getAccount, it reads nothing from
        // the file.
        return "uxAccount";
    }

    public static String getUxMode() {
        return getString("uxMode");
    }

    /** 监控服务器在会话应答中给出的模式 */
    public static void setUxMode(String uxMode) {
        putString("uxMode", uxMode);
    }

    public static String getChannel() {
        return getString("channel");
    }

    public static void setChannel(String channel) {
        putString("channel", channel);
    }

    public static String getAppVersion() {
        return getString("appVersion");
    }

    public static void setAppVersion(String appVersion) {
        putString("appVersion", appVersion);
    }

    public static String getKey() {
        return getString("key");
    }

    public static void setKey(String key) {
        putString("key", key);
    }

    public static String getPid() {
        return getString("pid");
    }

    public static void setPid(String pid) {
        putString("pid", pid);
    }

    /** 本机在SDK中的标识，即apmId */
    public static String getUxId() {
        // An alias for getApmId; both read the apmId key.
        return getApmId();
    }

    public static String getApmId() {
        return getString("apmId");
    }

    public static void setApmId(String apmId) {
        putString("apmId", apmId);
    }

    public static void setCreateTime(long createTime) {
        putLong("createTime", createTime);
    }

    public static void setImei(String imei) {
        putString("imei", imei);
    }

    public static void setMac(String mac) {
        putString("mac", mac);
    }

    public static void setScreenInches(double screenInches) {
        // Stored as a string: 6.1 becomes "6.1".
        putString("screenInches", String.valueOf(screenInches));
    }

    /** -1 表示未知 */
    public static double getLongitude() {
        // The double is kept as its raw long bits. The default is the bits of -1.0, so a missing
        // key decodes back to -1.0.
        return Double.longBitsToDouble(getLong("longitude", Double.doubleToLongBits(-1.0)));
    }

    public static double getLatitude() {
        return Double.longBitsToDouble(getLong("latitude", Double.doubleToLongBits(-1.0)));
    }

    public static String getProductId() {
        return getString("productId");
    }

    public static void setProductId(String productId) {
        putString("productId", productId);
    }

    public static String getPublicKey() {
        return getString("publicKey");
    }

    public static void setPublicKey(String publicKey) {
        putString("publicKey", publicKey);
    }

    public static String getAccount() {
        return getString("account");
    }

    public static void setAccount(String account) {
        putString("account", account);
    }
}
