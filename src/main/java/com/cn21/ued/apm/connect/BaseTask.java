/*
 * Base for diagnostic tasks: a subclass overrides execute, and start runs it on a new thread named
 * "uxSDK-task". The callback sees onStart, then either onError or onProgress with the result at
 * 100, then onFinish. cancel and the end of the run lock on the task itself, so a task that has a
 * callback reports either onCancel or its outcome, never both.
 */
package com.cn21.ued.apm.connect;

import com.cn21.ued.apm.callback.TaskCallback;
import com.cn21.ued.apm.result.ResultBase;

/**
 * 诊断任务的基类：在自己的线程上运行任务，可取消，并通过TaskCallback报告开始、结果、结束、取消与错误
 */
public class BaseTask {

    protected TaskCallback callback;
    /**
     * Volatile so isCancelled sees the latest value from any thread; finished is read and written
     * only under the task's monitor.
     */
    private volatile boolean cancelled = false;
    private boolean finished = false;

    public BaseTask() {
    }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * 子类的检测本身，在任务线程上运行
     */
    protected ResultBase execute() {
        // Without an override, a run reports onProgress(null, 100).
        return null;
    }

    /**
     * Runs execute() on a new thread. A cancelled task reports only onCancel, never its result.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // Sent even if cancel ran before the thread started.
                    callback.onStart();
                }
                ResultBase result = null;
                Throwable error = null;
                try {
                    result = execute();
                } catch (Throwable t) {
                    error = t;
                }
                // Setting finished and checking cancelled under the same lock as cancel means
                // whichever side runs first wins: an earlier cancel suppresses the outcome, and a
                // later cancel finds finished set and returns.
                synchronized (BaseTask.this) {
                    finished = true;
                    if (cancelled || callback == null) {
                        return;
                    }
                }
                // Callbacks run outside the lock so a slow callback cannot hold up cancel.
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onProgress(result, 100);
                }
                callback.onFinish();
            }
        }, "uxSDK-task").start();
    }

    /**
     * Stops the task at its next check; a finished task is not cancelled.
     */
    public void cancel() {
        synchronized (this) {
            // A second cancel returns here, so onCancel is sent at most once.
            if (cancelled || finished) {
                return;
            }
            cancelled = true;
        }
        if (callback != null) {
            // Runs on the thread that called cancel, not the task thread.
            callback.onCancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
