/*
 * Holds the network type and local IP address at request time.
 */
package com.cn21.ued.apm.result;

/**
 * 请求时的网络环境
 */
public class NetworkConfigResult extends ResultBase {
    public String networkType;
    public String localIp;
}
