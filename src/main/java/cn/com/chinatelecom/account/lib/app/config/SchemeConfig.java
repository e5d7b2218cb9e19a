package cn.com.chinatelecom.account.lib.app.config;

import android.content.Context;

/**
 * The scheme of the gateway URL that requests start with; the gateway may answer with another
 * one, and AuthManager then retries once on that one.
 */
public class SchemeConfig {

    /**
     * Returns https for every context; the gateway's answer may ask for another scheme.
     */
    public static String getScheme(Context context) {
        return "https";
    }
}
