/*
 * Holds a TCP connect check: target host, port, timeout and resolved addresses, plus details each
 * giving a round-trip time, address and error text, all printable for logging.
 */
package com.cn21.ued.apm.result;

import java.util.List;

/**
 * TCP连接检测结果
 */
public class TcpConnectResult extends ResultBase {
    public String host;
    public int port;
    public long timeout;
    public List<String> ips;
    public List<TcpDetails> details;

    public static class TcpDetails {
        public int rtt;
        public String ip;
        public String error;

        @Override
        public String toString() {
            return "TcpDetails{rtt=" + rtt + ", ip='" + ip + "', error='" + error + "'}";
        }
    }

    @Override
    public String toString() {
        return "TcpConnectResult{host='" + host + "', port=" + port + ", timeout=" + timeout + ", ips=" + ips + ", details=" + details + "}";
    }
}
