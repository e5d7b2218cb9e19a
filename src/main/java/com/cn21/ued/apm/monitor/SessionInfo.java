/*
 * Copies AppState's session and device ids when init is called; both stay null before that.
 */
package com.cn21.ued.apm.monitor;

import com.cn21.ued.apm.config.AppState;

/**
 * 请求发生时的会话
 */
public class SessionInfo {

    public String sessionId;
    public String deviceId;

    public void init() {
        sessionId = AppState.sessionId;
        deviceId = AppState.deviceId;
    }
}
