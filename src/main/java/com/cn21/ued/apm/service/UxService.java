package com.cn21.ued.apm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 流量采样服务
 */
public class UxService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
