/*
 * Keeps the traffic worker going: each start command creates and starts a WorkerTask unless one is
 * running, and START_STICKY asks for recreation after a kill.
 */
package com.cn21.ued.apm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cn21.ued.apm.worker.WorkerFactory;
import com.cn21.ued.apm.worker.WorkerTask;

/**
 * 流量采样服务：保持流量采样（WorkerTask）在进程中运行
 */
public class UxService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!WorkerTask.isRunning()) {
            WorkerFactory.create(this, new WorkerTask()).start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
