/*
 * Writes info and warning lines to logcat under one fixed tag.
 */
package com.elrotra.doctor.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

    private static final String TAG = "doctor";

    public static void i(String format, Object... args) {
        // With no args the text is logged as is, so a stray % is never run through String.format;
        // with args it is formatted, e.g. i("%d items", 3) logs "3 items".
        Log.i(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void i(Object msg) {
        // String.valueOf logs null as "null" instead of throwing.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
