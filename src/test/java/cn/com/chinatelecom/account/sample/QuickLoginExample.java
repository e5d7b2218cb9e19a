package cn.com.chinatelecom.account.sample;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.base.manager.AuthManager;
import cn.com.chinatelecom.account.lib.base.manager.CanGetmobileReceiver;
import cn.com.chinatelecom.account.lib.base.manager.NetWorkStateReceiver;

/**
 * Example (named in the README): a login page in a WebView that uses the sign-in SDK as an app
 * would. The page is told the access code through preGetMobileUtil.callBackGetMobileNum and the
 * network state through callBackNetWorkStatus.
 */
public class QuickLoginExample {

    private final Activity activity;
    private final CanGetmobileReceiver codeReceiver;
    private final NetWorkStateReceiver networkReceiver;

    public QuickLoginExample(Activity activity, WebView webView) {
        this.activity = activity;
        codeReceiver = new CanGetmobileReceiver(webView, activity);
        networkReceiver = new NetWorkStateReceiver(webView, activity);
    }

    /**
     * Fetches the access code off the main thread; the page gets it when it arrives.
     */
    public void start(final String appId, final String appSecret) {
        // A local broadcast: only intents sent through LocalBroadcastManager with this action
        // reach codeReceiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(codeReceiver, new IntentFilter("com_cangetmobile_receiver_action"));
        // Connectivity changes come as system broadcasts, so this receiver goes on the activity.
        activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // requestAccessCode is run on its own thread so the network work never blocks the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new AuthManager().requestAccessCode(activity, appId, appSecret);
            }
        }).start();
    }

    /**
     * Call only after start. Unregistering a receiver that was never registered with the activity
     * throws IllegalArgumentException.
     */
    public void stop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(codeReceiver);
        activity.unregisterReceiver(networkReceiver);
    }
}
