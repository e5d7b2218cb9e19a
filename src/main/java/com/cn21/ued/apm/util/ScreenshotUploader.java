/*
 * Captures the current activity's screen and hands the bitmap to a screenshot thread kept in
 * AppState. A new thread is created only when the previous one has finished.
 */
package com.cn21.ued.apm.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.screenshot.ScreenshotThread;
import com.cn21.ued.apm.util.LogUtil.Logger;

public class ScreenshotUploader {

    private static ScreenshotUploader instance;

    public static ScreenshotUploader getInstance() {

        if (instance == null) {
            synchronized (ScreenshotUploader.class) {
                if (instance == null) {
                    instance = new ScreenshotUploader();
                }
            }
        }

        return instance;
    }

    /**
     * Returns quietly when the capture gives null; every error is logged.
     */
    public void uploadScreenshot(final Activity activity, final String pageMark) {
        try {
            Bitmap screenshot = DeviceNetUtils.captureScreen(activity);

            if (screenshot == null)
                return;

            // A new thread is made only when none exists or the old one has finished, so the new
            // bitmap and page mark are dropped while a capture is still running.
            if (AppState.screenshotThread == null || AppState.screenshotThread.getState() == Thread.State.TERMINATED) {
                AppState.screenshotThread = new ScreenshotThread(activity, pageMark, screenshot);
            }

            // While screenshotRunning is true no start is tried. The isAlive check under the
            // thread's lock avoids calling start on a thread that is already running.
            if (!AppState.screenshotRunning) {

                synchronized (AppState.screenshotThread) {
                    AppState.screenshotRunning = true;
                    if (!AppState.screenshotThread.isAlive()) {
                        AppState.screenshotThread.start();
                    }
                }

            }
        } catch (Throwable e) {
            Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }
    }
}
