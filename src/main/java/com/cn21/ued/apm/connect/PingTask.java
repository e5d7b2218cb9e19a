/*
 * Measures TCP connect time to a domain's resolved addresses or to one fixed IP and collects the
 * timings in a TcpConnectResult. execute delegates to runPing, which builds the result and calls
 * pingHost once per target IP. pingHost reads the host and port fields instead of taking
 * arguments, so runPing sets host to each target before calling it.
 */
package com.cn21.ued.apm.connect;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.ued.apm.dns.DnsResolver;
import com.cn21.ued.apm.result.ResultBase;
import com.cn21.ued.apm.result.TcpConnectResult;
import com.cn21.ued.apm.util.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 1.填充TcpConnectResult，内含多个TcpDetails
 * 2.填充dns字段，然后检测ping
 */
public class PingTask extends BaseTask {

    private Context context;
    private String domain;
    /**
     * Fixed IP to test; when empty, runPing overwrites it with each resolved address in turn.
     */
    private String host;
    private int port;
    private  String[] hosts;

    private PingTask() {
    }

    public PingTask(Context context, String domain, String host, int port) {
        this.context = context;
        this.domain = domain;
        this.host = host;
        this.port = port;
    }

    public TcpConnectResult runPing() {
        try {
            if (isCancelled()) {
                return null;
            }
            // With neither a domain nor a fixed host there is nothing to resolve or connect to.
            if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(host)) {
                return null;
            }
            TcpConnectResult tcpConnectResult = new TcpConnectResult();

            // The result records the domain; the tested IPs go into ips.
            tcpConnectResult.host = this.domain;

            // Ports outside 0..65535 fall back to 80, so -1 and 70000 both give 80; pingHost
            // applies the same rule.
            if (port>=0&&port<=65535) {
                tcpConnectResult.port = port;
            } else {
                tcpConnectResult.port = 80;
            }

            tcpConnectResult.timeout = 5000L;
            tcpConnectResult.details = new ArrayList<TcpConnectResult.TcpDetails>();
            // Resolution runs even when a fixed host is given, but its addresses are used only
            // when host is empty.
            this.hosts = DnsResolver.resolve(domain);
            // Attempts per IP; with 1, each IP yields one TcpDetails entry.
            int count = 1;
            // 手动传进来的固定IP，就直接检测
            if (!TextUtils.isEmpty(host)) {
                // ip
                if (tcpConnectResult.ips == null) {
                    tcpConnectResult.ips = new ArrayList<String>();
                }
                tcpConnectResult.ips.add(host);
                for (int i = 0; i < count; i++) {
                    tcpConnectResult.details.add(pingHost());
                }
            } else if (this.hosts!=null&&this.hosts.length>0) {  // 逐个检测dns解析出的IP
                // If both branches are skipped, ips stays null and details stays empty, yet the
                // result is still returned.
                tcpConnectResult.ips = Arrays.asList(this.hosts);

                for (String h : hosts) {
                    host = h;
                    for (int i = 0; i < count; i++) {
                        tcpConnectResult.details.add(pingHost());
                    }
                }

            }
            LogUtil.Logger.info("uxSDK", tcpConnectResult.toString());
            return tcpConnectResult;
        } catch (Exception e) {
            // Any failure is logged, and runPing returns null.
            LogUtil.Logger.error("uxSDK",LogUtil.Logger.getStackTraceString(e));
        } catch (Throwable e) {
            LogUtil.Logger.error("uxSDK",LogUtil.Logger.getStackTraceString(e));
        }
        return null;
    }

    @Override
    protected ResultBase execute() {
        return runPing();
    }

    private TcpConnectResult.TcpDetails pingHost() {

        // The null returned on cancellation is added to details as is.
        if (isCancelled()) {
            return null;
        }
        TcpConnectResult.TcpDetails tcpDetails = new TcpConnectResult.TcpDetails();

        // 端口无效时与结果中一样使用默认端口80
        int connectPort = (port>=0&&port<=65535) ? port : 80;
        long startTime = System.currentTimeMillis();
        try {
            Socket socket = new Socket();
            try {
                // Restarting the clock keeps socket creation out of the measured time.
                startTime = System.currentTimeMillis();
                socket.connect(new InetSocketAddress(host, connectPort), 5000);
                tcpDetails.rtt = (int) (System.currentTimeMillis() - startTime);
                // ip is set only on success, so a failed entry has rtt and error but no ip.
                tcpDetails.ip = host;
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            // On failure rtt is the time until the exception, about 5000 ms for a timeout; the
            // stack trace is flattened to one line.
            tcpDetails.rtt = (int) (System.currentTimeMillis() - startTime);
            tcpDetails.error = LogUtil.Logger.getStackTraceString(e).replace("\n","");
            LogUtil.Logger.error("uxSDK",LogUtil.Logger.getStackTraceString(e));
        } catch (Exception e) {
            LogUtil.Logger.error("uxSDK",LogUtil.Logger.getStackTraceString(e));
        } catch (Throwable e) {
            LogUtil.Logger.error("uxSDK",LogUtil.Logger.getStackTraceString(e));
        }
        return tcpDetails;
    }

}
