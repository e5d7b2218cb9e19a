package com.cn21.ued.apm.monitor;

import android.content.Context;

import com.cn21.ued.apm.util.LogUtil;

/**
 * 网络请求出错时的上报
 */
public class EventReporter {

    public static void reportNetworkError(Context context, String url, String host, int port,
                                          boolean tcp, boolean traceRoute, boolean dns) {
        LogUtil.Logger.info("uxSDK", "------> network error: " + url);
    }
}
