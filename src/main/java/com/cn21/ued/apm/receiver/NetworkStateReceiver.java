package com.cn21.ued.apm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.thread.InitDataThread;
import com.cn21.ued.apm.util.AgentController;
import com.cn21.ued.apm.util.CommonUtils;

/**
 * When the network comes back while a session is open, the data thread sends what it kept
 * (the batches stored while the server could not be reached) at once.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        InitDataThread dataThread = AgentController.getDataThread();
        // The intent's action is not checked. A flush happens only when the data thread exists,
        // CommonUtils.isKnownValue accepts the current network type, and a session id is set;
        // otherwise nothing is sent.
        if (dataThread != null && CommonUtils.isKnownValue(NetworkTypeReceiver.getNetworkType(context))
                && !CommonUtils.isEmptyString(AppState.sessionId)) {
            dataThread.flush();
        }
    }
}
