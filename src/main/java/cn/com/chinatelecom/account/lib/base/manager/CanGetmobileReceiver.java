/*
 * Pushes the stored AccessCodeInfo into a WebView page when a broadcast arrives. onReceive posts a
 * MobileNumCallback to the main looper, which builds a JSON object and calls the page's
 * preGetMobileUtil.callBackGetMobileNum. The WebView and Activity are held weakly, so the call is
 * skipped once either has been collected.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.base.model.AccessCodeInfo;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CanGetmobileReceiver extends BroadcastReceiver {

    private WeakReference<WebView> webViewRef;
    private WeakReference<Activity> activityRef;
    /**
     * Main-looper handler, since WebView calls must run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public CanGetmobileReceiver(WebView webView, Activity activity) {
        webViewRef = new WeakReference<WebView>(webView);
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Hand the cached access code to the page's JS callback on the main thread
            if (handler != null) {
                handler.post(new MobileNumCallback(webViewRef, activityRef));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final class MobileNumCallback implements Runnable {

        private final WeakReference<WebView> webViewRef;
        private final WeakReference<Activity> activityRef;

        public MobileNumCallback(WeakReference<WebView> webView, WeakReference<Activity> activity) {
            this.webViewRef = webView;
            this.activityRef = activity;
        }

        @Override
        public void run() {

            if (webViewRef == null || activityRef == null) {
                return;
            }

            WebView webView = webViewRef.get();
            Activity activity = activityRef.get();

            // Read when the Runnable runs, so the page gets whatever record is current then, not
            // the one present when the broadcast was sent.
            AccessCodeInfo accessCodeInfo = AuthManager.getAccessCodeInfo();

            JSONObject jsonObject = new JSONObject();

            // With no stored record, the page receives "{}", with no result field.
            if (accessCodeInfo != null) {
                try {
                    jsonObject.put("result", 0);
                    jsonObject.put("accessCode", accessCodeInfo.accessCode);
                    jsonObject.put("accessCodeVaildTime", accessCodeInfo.validTime);
                    jsonObject.put("encryptMobile", accessCodeInfo.encryptMobile);
                    jsonObject.put("accessOperator", accessCodeInfo.operator);
                    jsonObject.put("accessCodeCreateTime", accessCodeInfo.createTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (webView != null && activity != null) {
                try {
                    // The JSON text is passed as a single-quoted string argument in a javascript:
                    // URL.
                    webView.loadUrl("javascript:preGetMobileUtil.callBackGetMobileNum('" + (jsonObject != null ? jsonObject.toString() : "") + "'" + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
