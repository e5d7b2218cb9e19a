/*
 * Lazily creates a single wrapper around a private preferences file named doctor_prefs and offers
 * typed save and get calls on it. The first getInstance call needs MainApplication's context to be
 * ready. Saves use apply, so the disk write happens in the background while later reads see the
 * new value at once.
 */
package com.elrotra.doctor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrotra.doctor.MainApplication;

/**
 * 应用的SharedPreferences存取
 */
public class SharedPreferencesUtil {

    private static final String NAME = "doctor_prefs";
    private static SharedPreferencesUtil sInstance;
    private final SharedPreferences sp;

    private SharedPreferencesUtil() {
        sp = MainApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SharedPreferencesUtil getInstance() {
        if (sInstance == null) {
            sInstance = new SharedPreferencesUtil();
        }
        return sInstance;
    }

    public void saveInt(String key, int value) {
        // apply queues the disk write and returns at once; a get right after already sees the new
        // value.
        sp.edit().putInt(key, value).apply();
    }

    public void saveBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void saveString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }
}
