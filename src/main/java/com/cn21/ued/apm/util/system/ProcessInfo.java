/*
 * Reads process and device figures from /proc files and from ActivityManager. Every read error is
 * logged and becomes 0, or null inside readFields, so a caller cannot tell a failed read from a
 * zero reading. readFields only ever looks at a file's first line, which is where /proc/stat and
 * /proc/pid/stat keep the fields these sums use.
 */
package com.cn21.ued.apm.util.system;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Memory and CPU time of this process and of the device: memory in kB, CPU times in clock ticks
 * as /proc gives them. 0 when they cannot be read.
 */
public class ProcessInfo {

    /** 本进程常驻内存（/proc/self/status 的 VmRSS） */
    public static long getProcessMemory(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("VmRSS:")) {
                        // A line such as "VmRSS:   51234 kB" gives 51234: the 6-character label is
                        // cut, the spaces are trimmed, and the first token before the unit is
                        // parsed.
                        return Long.parseLong(line.substring(6).trim().split("\\s+")[0]);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
        return 0L;
    }

    /** 进程pid占用的内存总量（PSS） */
    public static long getTotalMemory(int pid, Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
            if (infos != null && infos.length > 0) {
                // getTotalPss is in kB; only the first entry is read, because only one pid was
                // asked for.
                return infos[0].getTotalPss();
            }
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
        return 0L;
    }

    /** 设备的CPU总时间：/proc/stat 第一行 user 至 softirq 之和 */
    public static long getTotalCpuTime(Context context) {
        String[] fields = readFields("/proc/stat", "\\s+");
        long total = 0L;
        // With a first line "cpu  10 2 5 100 3 0 1 0", fields[0] is "cpu" and fields 1 to 7 add up
        // to 121. A null from readFields leaves 0. parseLong sits outside any try, so a malformed
        // field throws to the caller.
        for (int i = 1; fields != null && i <= 7; i++) {
            total += Long.parseLong(fields[i]);
        }
        return total;
    }

    /** 进程pid的CPU时间：/proc/pid/stat 的 utime、stime、cutime、cstime 之和 */
    public static long getProcessCpuTime(int pid, Context context) {
        String[] fields = readFields("/proc/" + pid + "/stat", " ");
        long total = 0L;
        // Zero-based fields 13 to 16 are the 14th to 17th entries of the stat line. An unreadable
        // file gives 0 here too.
        for (int i = 13; fields != null && i <= 16; i++) {
            total += Long.parseLong(fields[i]);
        }
        return total;
    }

    private static String[] readFields(String file, String separator) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = reader.readLine();
                // An empty file gives null, which both callers turn into a total of 0.
                return line == null ? null : line.split(separator);
            } finally {
                reader.close();
            }
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
        return null;
    }
}
