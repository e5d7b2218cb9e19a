/*
 * Callback for network type changes, passed as old and new values.
 */
package com.cn21.ued.apm.listener;

/**
 * 网络状态变化监听
 */
public interface NetworkStateListener {

    void onNetworkChanged(String oldState, String newState);
}
