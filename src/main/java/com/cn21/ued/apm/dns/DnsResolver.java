/*
 * Looks up every address of a host and returns them as text, logging any failure instead of
 * throwing.
 */
package com.cn21.ued.apm.dns;

import com.cn21.ued.apm.util.LogUtil;

import java.net.InetAddress;

/**
 * 域名解析
 */
public class DnsResolver {

    /**
     * Returns the host's addresses, or null for an empty host or a failed lookup.
     */
    public static String[] resolve(String host) {
        // Whitespace-only names count as empty.
        if (host == null || host.trim().length() == 0) {
            return null;
        }
        try {
            // The trimmed name is looked up, so leading or trailing spaces do not cause a failure.
            InetAddress[] addresses = InetAddress.getAllByName(host.trim());
            String[] ips = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                // Keeps the order in which InetAddress returned the addresses.
                ips[i] = addresses[i].getHostAddress();
            }
            return ips;
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(t));
        }
        return null;
    }
}
