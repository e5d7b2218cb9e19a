/*
 * Wraps android.util.Log behind one switch, AppState.logEnabled, which enableLog() turns on and
 * nothing here turns off again. String.valueOf turns a null message into the text "null", so Log
 * always gets a non-null string.
 */
package com.cn21.ued.apm.util;

import android.util.Log;

import com.cn21.ued.apm.config.AppState;

/**
 * The SDK's log. Nothing is written until enableLog() (the host's isUxLog), except errors and
 * the success line, which the cloud log asks for.
 */
public class LogUtil {

    public static class Logger {

        public static void enableLog() {
            AppState.logEnabled = true;
        }

        public static void debug(String tag, String msg) {
            if (AppState.logEnabled) Log.d(tag, String.valueOf(msg));
        }

        public static void info(String tag, String msg) {
            if (AppState.logEnabled) Log.i(tag, String.valueOf(msg));
        }

        /**
         * Alias of info, so it obeys the same switch.
         */
        public static void i(String tag, String msg) {
            info(tag, msg);
        }

        public static void verbose(String tag, String msg) {
            if (AppState.logEnabled) Log.v(tag, String.valueOf(msg));
        }

        public static void warn(String tag, String msg) {
            if (AppState.logEnabled) Log.w(tag, String.valueOf(msg));
        }

        /**
         * Written even while the switch is off.
         */
        public static void error(String tag, String msg) {
            Log.e(tag, String.valueOf(msg));
        }

        /**
         * Also ignores the switch and writes at info level.
         */
        public static void success(String tag, String msg) {
            Log.i(tag, String.valueOf(msg));
        }

        public static String getStackTraceString(Throwable t) {
            return Log.getStackTraceString(t);
        }
    }
}
