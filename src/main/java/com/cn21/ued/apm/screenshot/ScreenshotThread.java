/*
 * Sends one page's bitmap as a PNG to the server's screenshot endpoint on its own thread, tagged
 * with the page mark and the current session id. A 200 answer records the page in the local page
 * store; any other answer or failure is only logged.
 */
package com.cn21.ued.apm.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.thread.InitDataThread;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.database.UxDatabase;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Uploads one page's screenshot as a PNG to the monitoring server; a page the server took is
 * recorded in page_info, so it is not sent again.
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

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The quality of 100 is ignored for PNG, which is lossless; the whole encoded image is
            // held in memory before posting.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            conn = InitDataThread.post(AppState.serverUrl + "/screenshot?page=" + URLEncoder.encode(pageMark, "UTF-8")
                + "&session=" + URLEncoder.encode(AppState.sessionId, "UTF-8"), "image/png", png.toByteArray());
            // Any code but 200 leaves the page unrecorded.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                UxDatabase.insertPageInfo(activity, pageMark, "1", null);
            }
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", "------> screenshot upload failed\n" + CommonUtils.stackTraceToString(t));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Cleared whatever the outcome, so the flag does not stay set after a failed upload.
            AppState.screenshotRunning = false;
        }
    }
}
