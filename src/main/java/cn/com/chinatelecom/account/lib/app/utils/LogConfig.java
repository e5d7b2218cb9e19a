package cn.com.chinatelecom.account.lib.app.utils;

/**
 * LogTracker.report reads this when a record ends, not when the record starts.
 */
public class LogConfig {

    /**
     * Prints stack traces and log records when true.
     */
    public static boolean debug = false;
}
