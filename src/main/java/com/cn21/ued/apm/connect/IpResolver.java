/*
 * Wraps one host name into a DnsResult holding its looked-up addresses.
 */
package com.cn21.ued.apm.connect;

import com.cn21.ued.apm.dns.DnsResolver;
import com.cn21.ued.apm.result.DnsResult;

/**
 * 解析一次请求的主机地址
 */
public class IpResolver {

    private final String host;

    public IpResolver(String host) {
        this.host = host;
    }

    public DnsResult resolve() {
        DnsResult result = new DnsResult();
        result.host = host;
        // Null when the host is blank or the lookup fails.
        result.ips = DnsResolver.resolve(host);
        return result;
    }
}
