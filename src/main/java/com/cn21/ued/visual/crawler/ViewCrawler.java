/*
 * Captures the front activity's view tree on the calling thread, serializes it with the page's
 * class name and session id, and hands the bytes to a new thread that posts them.
 * AppState.visualizationBusy links the two halves: run sets it before the post thread starts, and
 * post clears it in finally. A run that comes while an upload is still pending therefore returns
 * without crawling.
 */
package com.cn21.ued.visual.crawler;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.lifecycle.FragmentLifecycleRegistry;
import com.cn21.ued.apm.thread.InitDataThread;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Run once a three-finger touch has been held: reads the view tree of the page in front and
 * posts it as JSON to AppState.visualizationUrl, for the visual configuration of the page.
 */
public class ViewCrawler implements Runnable {

    private static ViewCrawler instance;

    private ViewCrawler() {
    }

    public static synchronized Runnable getInstance(Context context) {
        if (instance == null) {
            instance = new ViewCrawler();
            // The started flag is set only when the single instance is first made; later calls
            // return the same object and leave AppState alone.
            AppState.viewCrawlerStarted = true;
        }
        return instance;
    }

    @Override
    public void run() {
        final Activity activity = FragmentLifecycleRegistry.getInstance().getCurrentActivity();
        // Nothing to do when there is no page in front, no configured address, or an upload still
        // pending.
        if (activity == null || CommonUtils.isEmptyString(AppState.visualizationUrl) || AppState.visualizationBusy) {
            return;
        }
        try {
            JSONObject page = new JSONObject();
            page.put("pageMark", activity.getClass().getName());
            page.put("sessionId", AppState.sessionId == null ? "" : AppState.sessionId);
            page.put("views", describe(activity.getWindow().getDecorView()));
            // The body is built before busy is set, so a JSON or encoding failure never leaves the
            // flag on. The catch still clears it in case the thread fails to start.
            final byte[] body = page.toString().getBytes("UTF-8");
            AppState.visualizationBusy = true;
            new Thread(new Runnable() {
                public void run() {
                    post(body);
                }
            }, "uxSDK-crawler").start();
        } catch (Throwable t) {
            AppState.visualizationBusy = false;
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Depth-first walk. Each node carries class, id, on-screen position and size; a ViewGroup adds
     * a children array in child order. A view without an id reports View.NO_ID.
     */
    private static JSONObject describe(View view) throws JSONException {
        JSONObject node = new JSONObject();
        node.put("class", view.getClass().getName());
        node.put("id", view.getId());
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        node.put("left", location[0]);
        node.put("top", location[1]);
        node.put("width", view.getWidth());
        node.put("height", view.getHeight());
        if (view instanceof ViewGroup) {
            JSONArray children = new JSONArray();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                children.put(describe(group.getChildAt(i)));
            }
            node.put("children", children);
        }
        return node;
    }

    private static void post(byte[] body) {
        HttpURLConnection conn = null;
        try {
            // Any failure, including a null connection coming back from post, is caught and
            // logged. The finally block clears busy either way, so the next crawl can run.
            conn = InitDataThread.post(AppState.visualizationUrl, "application/json", body);
            LogUtil.Logger.info("uxSDK", "------> view tree sent: " + conn.getResponseCode());
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            AppState.visualizationBusy = false;
        }
    }
}
