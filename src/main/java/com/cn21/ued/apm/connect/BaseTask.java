package com.cn21.ued.apm.connect;

import com.cn21.ued.apm.callback.TaskCallback;

/**
 * 诊断任务的基类：可取消，并持有任务回调
 */
public class BaseTask {

    protected TaskCallback callback;
    private volatile boolean cancelled = false;

    public BaseTask() {
    }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    public void cancel() {
        cancelled = true;
        if (callback != null) {
            callback.onCancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
