/*
 * Starts an activity by class with a plain Intent and no extras; no FLAG_ACTIVITY_NEW_TASK is
 * added, so the context should be an Activity.
 */
package com.elrotra.doctor.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 页面跳转
 */
public class ActivitySwitcher {

    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }
}
