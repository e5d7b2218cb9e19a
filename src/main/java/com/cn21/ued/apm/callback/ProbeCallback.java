package com.cn21.ued.apm.callback;

/**
 * 流量采集探测其他应用的回调
 */
public interface ProbeCallback {

    /**
     * 读到了其他应用的应答
     */
    void onDetected(String line);

    /**
     * 探测失败
     */
    void onFailed(Exception e);
}
