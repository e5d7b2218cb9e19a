package com.cn21.ued.apm.worker;

/**
 * The agent's background work, run on its own worker thread.
 */
public class WorkerTask implements Runnable {

    public WorkerTask() {
    }

    @Override
    public void run() {
    }
}
