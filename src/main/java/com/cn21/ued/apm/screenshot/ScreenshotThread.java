package com.cn21.ued.apm.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Uploads one page's screenshot.
 */
public class ScreenshotThread extends Thread {

    private final Activity activity;
    private final String pageMark;
    private final Bitmap bitmap;

    public ScreenshotThread(Activity activity, String pageMark, Bitmap bitmap) {
        this.activity = activity;
        this.pageMark = pageMark;
        this.bitmap = bitmap;
    }
}
