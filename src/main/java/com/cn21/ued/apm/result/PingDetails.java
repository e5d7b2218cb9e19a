/*
 * One hop's address and its round-trip costs, with a log-friendly string form.
 */
package com.cn21.ued.apm.result;

import java.util.List;

/**
 * 一跳的地址与三次ping的耗时
 */
public class PingDetails {
    public String ip;
    public List<Integer> costs;

    @Override
    public String toString() {
        return "PingDetails{ip='" + ip + "', costs=" + costs + "}";
    }
}
