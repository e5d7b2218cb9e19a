/*
 * Runs SDK work off the caller's thread on one shared cached pool, which grows on demand and
 * reuses idle threads.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseManager {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Runs the task on a background thread.
     */
    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
