/*
 * Keeps one JSON log record per request id. Callers fetch a record with get and fill it through
 * chained setters, record copies a gateway result into it, and report removes it and prints it in
 * debug mode. Records live in a shared concurrent map, so threads working on the same id share one
 * Record.
 */
package cn.com.chinatelecom.account.lib.tracker;

import android.content.Context;
import android.util.Log;

import cn.com.chinatelecom.account.lib.app.utils.LogConfig;
import cn.com.chinatelecom.account.lib.base.model.PreMobileResult;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log record per request, kept by log id until it is reported.
 */
public class LogTracker {

    private static final ConcurrentHashMap<String, Record> RECORDS = new ConcurrentHashMap<>();

    public static Record get(String logId) {
        // A null id uses the empty-string key, so every request without an id writes into one
        // shared record.
        String key = logId == null ? "" : logId;
        Record record = RECORDS.get(key);
        if (record == null) {
            // Calling putIfAbsent and then reading again makes concurrent first calls for one id
            // return the same Record; a losing thread's new Record is dropped.
            RECORDS.putIfAbsent(key, new Record());
            record = RECORDS.get(key);
        }
        return record;
    }

    public static void record(PreMobileResult result, String logId) {
        // A null result is logged as -8102, the code for a parameter error or no result.
        if (result == null) {
            get(logId).setCode(-8102);
        } else {
            get(logId).setCode(result.result).setErrorMsg(result.msg);
        }
    }

    /**
     * Ends the record of a request; it is printed when LogConfig.debug is on.
     */
    public static void report(Context context, String logId) {
        // The record is removed even when debug is off, so finished records leave the map; a later
        // get for the same id starts a fresh record.
        Record record = RECORDS.remove(logId == null ? "" : logId);
        if (record != null && LogConfig.debug) {
            Log.d("LogTracker", record.json.toString());
        }
    }

    public static class Record {

        private final JSONObject json = new JSONObject();

        private Record set(String name, Object value) {
            try {
                // Overwrites any earlier value for the name. On Android's org.json, a null value
                // removes the name, so a null message leaves no errorMsg field.
                json.put(name, value);
            } catch (JSONException e) {
                // name is never null
            }
            return this;
        }

        public Record setDeviceId(String deviceId) {
            return set("deviceId", deviceId);
        }

        public Record setMethod(String method) {
            return set("method", method);
        }

        public Record setCategory(String category) {
            return set("category", category);
        }

        public Record setNetworkState(int networkState) {
            return set("networkState", networkState);
        }

        public Record setCost(long cost) {
            return set("cost", cost);
        }

        public Record setCode(int code) {
            return set("code", code);
        }

        public Record setErrorMsg(String errorMsg) {
            return set("errorMsg", errorMsg);
        }

        public Record setDetail(String detail) {
            return set("detail", detail);
        }

        public Record setParam(String param) {
            return set("param", param);
        }
    }
}
