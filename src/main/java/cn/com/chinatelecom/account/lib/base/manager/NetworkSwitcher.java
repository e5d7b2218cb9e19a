/*
 * Requests a cellular network with internet capability and reports the outcome, with the elapsed
 * milliseconds, on a BaseManager thread, so callbacks never run on the system's callback thread.
 * The instance keeps the registered callback, and release gives the network back. lookupHost and
 * extractHost are static helpers for routing to a single host.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;

import cn.com.chinatelecom.account.lib.app.utils.ErrorMessages;

import java.net.InetAddress;
import java.net.URL;

/**
 * Asks the system for a cellular network and calls back off the main thread once it is granted
 * or refused. Below API 21 there is no such request: it calls back with a null network and the
 * caller routes its hosts itself.
 */
public class NetworkSwitcher {

    /**
     * The request timeout, applied only from API 26.
     */
    private static final int TIMEOUT_MS = 10000;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    public interface Callback {

        void onSuccess(Network network, long cost);

        void onFail(int errorType, String errorMsg, long cost);
    }

    public void requestNetwork(Context context, String url, final Callback callback) {
        // Elapsed realtime is monotonic, so cost is not affected by changes to the wall clock.
        final long start = SystemClock.elapsedRealtime();
        if (Build.VERSION.SDK_INT < 21) {
            BaseManager.execute(new Runnable() {
                @Override
                public void run() {
                    // A null network with cost 0 tells the caller that no binding is possible
                    // here.
                    callback.onSuccess(null, 0);
                }
            });
            return;
        }
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            // The callback is kept in a field so that release can unregister it later.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(final Network network) {
                    BaseManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Cost is measured from the call to requestNetwork: a network granted
                            // 350 ms after start reports 350.
                            callback.onSuccess(network, SystemClock.elapsedRealtime() - start);
                        }
                    });
                }

                @Override
                public void onUnavailable() {
                    // No cellular network arrived within the timeout, so this reports error -8103.
                    fail(callback, -8103, start);
                }
            };
            if (Build.VERSION.SDK_INT >= 26) {
                // With a timeout, the system calls onUnavailable once it expires without a
                // network.
                connectivityManager.requestNetwork(request, networkCallback, TIMEOUT_MS);
            } else {
                // Below API 26 no timeout is passed, so the request stays registered until
                // release.
                connectivityManager.requestNetwork(request, networkCallback);
            }
        } catch (Exception e) {
            // Any exception while requesting, such as one for a missing permission, is reported as
            // -8104.
            fail(callback, -8104, start);
        }
    }

    private static void fail(final Callback callback, final int code, final long start) {
        BaseManager.execute(new Runnable() {
            @Override
            public void run() {
                // The message comes from ErrorMessages, which has its own text for both -8103 and
                // -8104.
                callback.onFail(code, ErrorMessages.get(code), SystemClock.elapsedRealtime() - start);
            }
        });
    }

    /**
     * Gives the requested network back.
     */
    public void release() {
        // Does nothing before a request was registered or after an earlier release, since
        // networkCallback is then null.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                // already given back
            }
            networkCallback = null;
        }
    }

    /**
     * The host's IPv4 address in the int form that requestRouteToHost takes, -1 when it cannot be
     * resolved.
     */
    public static int lookupHost(String host) {
        try {
            byte[] addr = InetAddress.getByName(host).getAddress();
            return ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16) | ((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
        } catch (Exception e) {
            // A host that cannot be resolved, or any other exception, gives -1.
            return -1;
        }
    }

    public static String extractHost(String url) {
        try {
            // Takes only the host part, without scheme, port or path; a malformed URL gives an
            // empty string.
            return new URL(url).getHost();
        } catch (Exception e) {
            return "";
        }
    }
}
