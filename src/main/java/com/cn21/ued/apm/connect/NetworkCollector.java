/*
 * Gathers the network type and local IP address into a NetworkConfigResult at the moment collect
 * is called.
 */
package com.cn21.ued.apm.connect;

import android.content.Context;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.monitor.SessionInfo;
import com.cn21.ued.apm.result.NetworkConfigResult;
import com.cn21.ued.apm.util.DeviceNetUtils;

/**
 * 收集一次请求时的网络环境
 */
public class NetworkCollector {

    private final Context context;
    private final SessionInfo sessionInfo;

    public NetworkCollector(Context context, SessionInfo sessionInfo) {
        this.context = context;
        this.sessionInfo = sessionInfo;
    }

    public NetworkConfigResult collect() {
        NetworkConfigResult result = new NetworkConfigResult();
        // Taken from AppState.networkType, which is null until setNetworkType has run.
        result.networkType = AppState.networkType;
        // Derived from the context given to the constructor.
        result.localIp = DeviceNetUtils.getLocalIp(context);
        return result;
    }
}
