/*
 * Returns the display width in pixels from the context's resources, which changes when the screen
 * rotates.
 */
package com.elrotra.doctor.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
