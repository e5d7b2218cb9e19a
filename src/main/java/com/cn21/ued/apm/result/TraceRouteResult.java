/*
 * Holds a trace route: target host, timeout, addresses found and per-hop ping details, printable
 * as one string.
 */
package com.cn21.ued.apm.result;

import java.util.List;

/**
 * 路由跟踪结果
 */
public class TraceRouteResult extends ResultBase {
    public String host;
    public long timeout;
    public List<String> ips;
    public List<PingDetails> details;

    @Override
    public String toString() {
        return "TraceRouteResult{host='" + host + "', timeout=" + timeout + ", ips=" + ips + ", details=" + details + "}";
    }
}
