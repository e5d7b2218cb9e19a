package com.cn21.ued.apm.util.monitor;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Printer;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.data.BlockData;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns the monitors that watch the app while the agent runs: the UI-block monitor times each
 * message of the main thread through the main looper's log printer (while AppState.isHm, the
 * host's isHM). A message that runs past BLOCK_THRESHOLD gives a block record with the main
 * thread's stack, taken while it was still blocked.
 */
public class MonitorManager implements Printer {

    /** 卡顿阈值（毫秒） */
    private static final long BLOCK_THRESHOLD = 500L;

    /**
     * Created on first use under the class lock; the one instance owns the one sampler thread.
     */
    private static MonitorManager instance;

    private Context context;
    /**
     * A daemon thread, so the sampler never keeps the process alive.
     */
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "uxSDK-block");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> pendingSample;
    private volatile String blockedStack;
    private long startTime;
    private long startThreadTime;
    private String dispatchLine;

    public static synchronized MonitorManager getInstance() {
        if (instance == null) {
            instance = new MonitorManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        if (AppState.isHm) {
            // Replaces any printer already set on the main looper.
            Looper.getMainLooper().setMessageLogging(this);
        }
    }

    /**
     * The looper prints ">>>>> Dispatching to {target} {callback}: {what}" before each message
     * and "<<<<< Finished to ..." after it.
     */
    @Override
    public void println(String line) {
        // isHm is read on every line, so clearing it stops the timing without removing the
        // printer.
        if (!AppState.isHm || line == null) {
            return;
        }
        if (line.startsWith(">>>>> Dispatching")) {
            dispatchLine = line;
            // Wall time measures the block; the thread's CPU time, taken with it, gives the lag.
            startTime = System.currentTimeMillis();
            startThreadTime = SystemClock.currentThreadTimeMillis();
            // Cleared so a stack sampled during an earlier message is never reported for this one.
            blockedStack = null;
            // Runs only if the message is still going after BLOCK_THRESHOLD, so the stack shows
            // the main thread while blocked; a Finished line before then cancels it.
            pendingSample = sampler.schedule(this::sampleMainThread, BLOCK_THRESHOLD, TimeUnit.MILLISECONDS);
        } else if (line.startsWith("<<<<< Finished") && dispatchLine != null) {
            pendingSample.cancel(false);
            long stopTime = System.currentTimeMillis();
            long blockTime = stopTime - startTime;
            // Both are needed: a message that ends just past the threshold before the sample ran
            // gives no record.
            if (blockTime >= BLOCK_THRESHOLD && blockedStack != null) {
                reportBlock(blockTime, SystemClock.currentThreadTimeMillis() - startThreadTime, stopTime);
            }
            dispatchLine = null;
        }
    }

    private void sampleMainThread() {
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            stack.append("\tat ").append(element).append('\n');
        }
        blockedStack = stack.toString();
    }

    /**
     * The message's what is the record's class and its target the message; lag is the main
     * thread's own CPU time in the block.
     */
    private void reportBlock(long blockTime, long lag, long stopTime) {
        try {
            // For ">>>>> Dispatching to Handler (x.H) {1a2b} null: 7", what is "7" and target is
            // "Handler (x.H) {1a2b} null".
            String what = dispatchLine.substring(dispatchLine.lastIndexOf(':') + 1).trim();
            String target = dispatchLine.substring(">>>>> Dispatching to ".length(), dispatchLine.lastIndexOf(':'));
            // Offset at the block's start, daylight saving included: UTC+8 gives 28800000 / 60000
            // = 480.
            int offsetMin = TimeZone.getDefault().getOffset(startTime) / 60000;
            BlockData.enqueueBlock(stopTime, offsetMin, target, what, blockTime, lag, startTime, stopTime,
                Looper.getMainLooper().getThread().getPriority(), AppState.pageMark, blockedStack);
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
    }
}
