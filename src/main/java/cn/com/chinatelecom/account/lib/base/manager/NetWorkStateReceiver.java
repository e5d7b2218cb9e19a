/*
 * Tells login pages in a WebView whether mobile-data auto login is possible after a connectivity
 * broadcast. onReceive reads the network type and the intent's networkInfo extra. A connected
 * mobile network posts canAutoLogin true, switched-off mobile data posts false, and any other
 * change posts nothing. The posted NetworkStateCallback runs on the main looper and calls a
 * JavaScript callback chosen from the page URL.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports network state changes to the login web pages.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    /**
     * The no-argument constructor leaves this and activityRef null, so an instance built that way
     * never posts anything.
     */
    public WeakReference<WebView> webViewRef = null;
    private WeakReference<Activity> activityRef;
    private Handler handler = new Handler(Looper.getMainLooper());

    public NetWorkStateReceiver() {
        super();
    }

    public NetWorkStateReceiver(WebView webView, Activity activity) {
        webViewRef = new WeakReference<WebView>(webView);
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Both API branches run the same checks.
        if (Build.VERSION.SDK_INT < 21) {
            if (handler != null && context != null) {
                String networkType = NetworkUtil.getNetworkType(context);
                // A connected mobile network takes precedence. The false case needs mobile data to
                // be off, so a Wi-Fi change with data on posts nothing, and an empty networkType
                // suppresses both cases.
                if (isMobileConnected(intent) && webViewRef != null && activityRef != null && !TextUtils.isEmpty(networkType)) {
                    handler.post(new NetworkStateCallback(webViewRef, activityRef, true, networkType));
                } else if (webViewRef != null && activityRef != null && !NetworkUtil.isMobileDataEnabled(context) && !TextUtils.isEmpty(networkType)) {
                    handler.post(new NetworkStateCallback(webViewRef, activityRef, false, networkType));
                }
            }
        } else {
            if (handler != null && context != null) {
                String networkType = NetworkUtil.getNetworkType(context);
                if (isMobileConnected(intent) && webViewRef != null && activityRef != null && !TextUtils.isEmpty(networkType)) {
                    handler.post(new NetworkStateCallback(webViewRef, activityRef, true, networkType));
                } else if (webViewRef != null && activityRef != null && !NetworkUtil.isMobileDataEnabled(context) && !TextUtils.isEmpty(networkType)) {
                    handler.post(new NetworkStateCallback(webViewRef, activityRef, false, networkType));
                }
            }
        }
    }

    /**
     * Whether the intent reports a connected mobile network.
     */
    public boolean isMobileConnected(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent != null) {
            try {
                // True only for a networkInfo extra whose state is CONNECTED and whose type is
                // TYPE_MOBILE. A missing extra, another state or type, or an exception all give
                // false.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    NetworkInfo info = (NetworkInfo) bundle.get("networkInfo");
                    if (info != null && info.getState() != null) {
                        String netState = info.getState().name();
                        if (!TextUtils.isEmpty(netState) && "CONNECTED".equals(netState) && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Carries a snapshot of networkType and canAutoLogin taken in onReceive.
     */
    private static final class NetworkStateCallback implements Runnable {

        private final WeakReference<WebView> webViewRef;
        private final WeakReference<Activity> activityRef;
        boolean canAutoLogin = true;
        private String networkType;

        public NetworkStateCallback(WeakReference<WebView> webView, WeakReference<Activity> activity, boolean canAutoLogin, String networkType) {
            this.webViewRef = webView;
            this.canAutoLogin = canAutoLogin;
            this.networkType = networkType;
            this.activityRef = activity;
        }

        @Override
        public void run() {
            if (webViewRef == null || activityRef == null) {
                return;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                // Payload shape: {"NetworkType": type, "canAutoLogin": true or false}.
                jsonObject.put("NetworkType", networkType);
                jsonObject.put("canAutoLogin", canAutoLogin);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                WebView webView = webViewRef.get();
                Activity activity = activityRef.get();

                if (webView != null && activity != null) {
                    String url = webView.getUrl();
                    // The two checks run independently. "/sms_login.html" does not contain
                    // "/login.html", because an underscore precedes "login", so each page gets
                    // only its own callback, and a URL with neither gets none.
                    if (!TextUtils.isEmpty(url)) {
                        if (url.contains("/sms_login.html") && webView != null) {
                            webView.loadUrl("javascript:sms_login.callBackNetWorkStatus('" + (jsonObject != null ? jsonObject.toString() : "") + "'" + ")");
                        }
                        if (url.contains("/login.html") && webView != null) {
                            webView.loadUrl("javascript:commLogin.callBackNetWorkStatus('" + (jsonObject != null ? jsonObject.toString() : "") + "'" + ")");
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
