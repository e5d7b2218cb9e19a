package com.cn21.ued.apm.util.monitor;

import android.content.Context;

/**
 * Owns the monitors that watch the app while the agent runs.
 */
public class MonitorManager {

    private static MonitorManager instance;

    private Context context;

    public static synchronized MonitorManager getInstance() {
        if (instance == null) {
            instance = new MonitorManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }
}
