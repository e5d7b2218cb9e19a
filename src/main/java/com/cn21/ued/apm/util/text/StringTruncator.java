package com.cn21.ued.apm.util.text;

import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

/**
 * Shortens personal values before they are stored or sent.
 */
public class StringTruncator {

    /**
     * The first keep characters; null stays null.
     */
    public static String truncate(String value, int keep) {
        // A keep at or above the length returns the value unchanged.
        if (value == null || value.length() <= keep) {
            return value;
        }
        return value.substring(0, keep);
    }

    /**
     * The first keep characters in the clear, then the keyed HMAC-SHA1 of the whole value, so
     * that one value always gives the same result and the rest of it cannot be read back.
     */
    public static String transform(String value, int keep, String key) {
        if (value == null) {
            return null;
        }
        try {
            // With keep 3, "13800001234" gives "138" followed by the HMAC of the full value.
            return truncate(value, keep) + CommonUtils.hmacSha1(value, key);
        } catch (Exception e) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }
        // If the HMAC fails, only the plain prefix is returned.
        return truncate(value, keep);
    }
}
