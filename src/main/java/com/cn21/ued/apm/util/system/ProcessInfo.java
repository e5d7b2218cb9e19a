package com.cn21.ued.apm.util.system;

import android.content.Context;

/**
 * Memory and CPU time of this process and of the device.
 */
public class ProcessInfo {

    public static long getProcessMemory(Context context) {
        return 0L;
    }

    public static long getTotalMemory(int pid, Context context) {
        return 0L;
    }

    public static long getTotalCpuTime(Context context) {
        return 0L;
    }

    public static long getProcessCpuTime(int pid, Context context) {
        return 0L;
    }
}
