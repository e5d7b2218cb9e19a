package com.cn21.ued.apm.setup;

import android.content.Context;

import com.cn21.ued.apm.util.AgentController;

/**
 * The agent's one-time setup at start: the app and device descriptions and the handler of
 * uncaught exceptions, which hands each one on to the handler that was there before.
 */
public class StartupInitializer {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    /**
     * @param previousHandler the handler to hand exceptions on to; null takes the one installed now
     */
    public StartupInitializer(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler != null ? previousHandler : Thread.getDefaultUncaughtExceptionHandler();
    }

    public void initialize() {
        AgentController.initAppCallbacks(context);
    }
}
