/*
 * Holds a lookup's host name and the addresses it resolved to.
 */
package com.cn21.ued.apm.result;

/**
 * 主机解析结果
 */
public class DnsResult extends ResultBase {
    public String host;
    public String[] ips;
}
