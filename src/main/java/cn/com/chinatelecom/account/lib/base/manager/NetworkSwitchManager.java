package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;

/**
 * The shared switcher used to preload the access code: one cellular request is held at a time,
 * a new one gives the previous one back.
 */
public class NetworkSwitchManager {

    private static final NetworkSwitchManager INSTANCE = new NetworkSwitchManager();

    private NetworkSwitcher switcher;

    public static NetworkSwitchManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two callers cannot both keep a switcher; the old request is given back
     * before the new one is made.
     */
    public synchronized void requestNetwork(Context context, String url, NetworkSwitcher.Callback callback) {
        if (switcher != null) {
            switcher.release();
        }
        switcher = new NetworkSwitcher();
        switcher.requestNetwork(context, url, callback);
    }
}
