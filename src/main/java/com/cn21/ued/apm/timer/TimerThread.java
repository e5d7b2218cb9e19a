package com.cn21.ued.apm.timer;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.thread.InitDataThread;
import com.cn21.ued.apm.util.AgentController;

/**
 * The data thread's beat: every AppState.reportInterval, or at once when AppState.forceUpload
 * is set, it tells the agent's data thread to send. It ends when the agent is released, or has
 * no data thread (the upload criteria were not met).
 */
public class TimerThread extends Thread {

    /** 检查forceUpload的间隔 */
    private static final long TICK = 200L;

    private final long delay;
    private InitDataThread dataThread;

    public TimerThread(long delay, InitDataThread dataThread) {
        super("uxSDK-timer");
        this.delay = delay;
        this.dataThread = dataThread;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            // Counting starts after the initial delay, so the first regular send comes one
            // reportInterval after it.
            long lastBeat = System.currentTimeMillis();
            while (true) {
                // Checking every TICK serves a forceUpload within about 200 ms instead of waiting
                // out the interval.
                Thread.sleep(TICK);
                // The agent may have replaced its data thread (after the network came back).
                dataThread = AgentController.getDataThread();
                // Without a data thread the timer ends for good.
                if (dataThread == null) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (AppState.forceUpload || now - lastBeat >= AppState.reportInterval) {
                    // Cleared before the flush so one request gives one send.
                    AppState.forceUpload = false;
                    lastBeat = now;
                    dataThread.flush();
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
