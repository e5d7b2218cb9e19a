package com.elrotra.doctor;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，持有全局Context
 */
public class MainApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getMString(int resId) {
        return sContext.getString(resId);
    }
}
