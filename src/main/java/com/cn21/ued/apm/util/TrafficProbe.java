/*
 * Checks, on a background thread, whether a TCP listener on the local loopback address at port
 * 8080 answers with a line of text, and reports the result through the callback. The single method
 * starts a new thread and returns at once. A non-empty line goes to onDetected; a failure goes to
 * onFailed with the exception, or with null when the thrown object is not an Exception. The socket
 * is closed in the finally block on every path.
 */
package com.cn21.ued.apm.util;

import com.cn21.ued.apm.callback.ProbeCallback;
import com.cn21.ued.apm.util.LogUtil.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

public class TrafficProbe {
    /**
     * The callback may be null: the probe still runs, but then only the generic failure branches
     * log anything.
     */
    public static void probeOtherApp(final ProbeCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so finally can close it; it stays null if the connect
                // throws.
                Socket socket = null;
                try {
                    // Reads one line from a local listener to learn whether another app already collects traffic.
                    InetAddress theAddress = InetAddress.getByName("127.0.0.1");
                    socket = new Socket(theAddress, 8080);
                    // The timeout covers reads only, not the connect; a listener that accepts but
                    // sends no line within 100 ms makes readLine throw, which reaches the
                    // Exception branch.
                    socket.setSoTimeout(100);
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    // If the peer closes without sending anything or sends an empty line, no
                    // callback method is called at all.
                    if (callback != null && line != null && !CommonUtils.isEmptyString(line)) {
                        Logger.i("uxSDK", "------> \u6d41\u91cf\u91c7\u96c6\uff0c\u8bfb\u53d6\u5230\u4e86\u5176\u4ed6\u5e94\u7528\u5df2\u7ecf\u5f00\u542f \uff01" + line);
                        callback.onDetected(line);
                    }
                } catch (ConnectException e) {
                    if (callback != null) {
                        Logger.i("uxSDK", "------> \u6d41\u91cf\u91c7\u96c6\uff0c\u8bfb\u53d6\u5176\u4ed6\u5e94\u7528\u662f\u5426\u5f00\u542f\u65f6\u5931\u8d25 \uff01");
                        callback.onFailed(e);
                    }
                } catch (Exception e) {
                    Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
                    if (callback != null) {
                        Logger.i("uxSDK", "------> \u6d41\u91cf\u91c7\u96c6\uff0c\u8bfb\u53d6\u5176\u4ed6\u5e94\u7528\u662f\u5426\u5f00\u542f\u65f6\u5931\u8d25 \uff01");
                        callback.onFailed(e);
                    }
                } catch (Throwable t) {
                    Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
                    if (callback != null) {
                        Logger.i("uxSDK", "------> \u6d41\u91cf\u91c7\u96c6\uff0c\u8bfb\u53d6\u5176\u4ed6\u5e94\u7528\u662f\u5426\u5f00\u542f\u65f6\u5931\u8d25 \uff01");
                        callback.onFailed(null);
                    }
                } finally {
                    // Close failures are only logged and never reach the callback.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            Logger.error("uxSDK", "------> \u51fa\u9519\u4e86\uff01\n" + CommonUtils.stackTraceToString(e2));
                        } catch (Throwable t) {
                            Logger.error("uxSDK", "------> \u51fa\u9519\u4e86\uff01\n" + CommonUtils.stackTraceToString(t));
                        }
                    }
                }
            }
        }).start();
    }
}
