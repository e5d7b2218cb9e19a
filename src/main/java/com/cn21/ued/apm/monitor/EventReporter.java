/*
 * Runs network diagnostics against a host after a failed request and records the outcome as one
 * custom key-value event. reportNetworkError returns at once; a background thread puts url, host
 * and port into a map, then runs the TCP check, trace route and DNS lookup in that order, each
 * only when its flag is set, storing each result's text under its own key before tracking the
 * event.
 */
package com.cn21.ued.apm.monitor;

import android.content.Context;

import com.cn21.ued.apm.connect.IpResolver;
import com.cn21.ued.apm.connect.PingTask;
import com.cn21.ued.apm.connect.TraceRouteTask;
import com.cn21.ued.apm.result.DnsResult;
import com.cn21.ued.apm.result.TcpConnectResult;
import com.cn21.ued.apm.result.TraceRouteResult;
import com.cn21.ued.apm.util.AgentController;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求出错时的上报：对出错的主机和端口做所选的诊断（TCP连接、路由跟踪、域名解析），结果作为一条UXNetDiagnose事件记录
 */
public class EventReporter {

    public static void reportNetworkError(final Context context, final String url, final String host, final int port,
                                          final boolean tcp, final boolean traceRoute, final boolean dns) {
        // An empty host leaves nothing to diagnose, so no thread starts and no event is recorded.
        if (CommonUtils.isEmptyString(host)) {
            return;
        }
        // 诊断耗时数秒，在后台线程中进行
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> properties = new HashMap<String, String>();
                    properties.put("url", url);
                    properties.put("host", host);
                    properties.put("port", String.valueOf(port));
                    if (tcp) {
                        TcpConnectResult result = new PingTask(context, host, null, port).runPing();
                        properties.put("tcp", String.valueOf(result));
                    }
                    if (traceRoute) {
                        TraceRouteResult result = new TraceRouteTask(host).traceRoute();
                        properties.put("traceRoute", String.valueOf(result));
                    }
                    if (dns) {
                        DnsResult result = new IpResolver(host).resolve();
                        // Only the resolved addresses are kept, printed as a bracketed
                        // comma-separated list.
                        properties.put("dns", Arrays.toString(result.ips));
                    }
                    AgentController.trackCustomKVEvent(context, "UXNetDiagnose", properties, null, 1);
                } catch (Throwable t) {
                    LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
                }
            }
        }, "uxSDK-diagnose").start();
    }
}
