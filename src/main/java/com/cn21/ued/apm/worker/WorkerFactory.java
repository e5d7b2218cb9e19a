package com.cn21.ued.apm.worker;

import android.content.Context;

/**
 * Makes the worker thread of a task.
 */
public class WorkerFactory {

    public static Thread create(Context context, WorkerTask task) {
        Thread worker = new Thread(task, "uxSDK-worker");
        // A daemon, so the sampling loop never keeps the process alive.
        worker.setDaemon(true);
        return worker;
    }
}
