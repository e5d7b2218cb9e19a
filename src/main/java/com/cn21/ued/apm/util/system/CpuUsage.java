/*
 * Samples CPU usage for one process and for the whole system by reading Linux tick counters from
 * /proc. Each updateCpuUsage call reads fresh counters through readCpuStats and turns the
 * difference from the previous accepted sample into percentages. It keeps those percentages for
 * the two getters, which return -1.0 until the first successful update. The first call compares
 * against zero counters, so its rates cover all time since those counters started.
 */
package com.cn21.ued.apm.util.system;

import android.content.Context;

import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

public class CpuUsage {
    /**
     * These are tick counters from the last accepted sample, and they advance only when both new
     * rates are finite.
     */
    private long lastTotalTime;
    private long lastProcessTime;
    private long idleTime;
    private long totalTime;
    private long lastIdleTime;
    private long processTime;
    private int pid;
    private double processCpuRate = -1.0D;
    private double systemCpuRate = -1.0D;

    public CpuUsage(Context context, int pid) {
        this.pid = pid;
    }

    public void updateCpuUsage() {
        try {
            readCpuStats();

            // percentages over the interval since the previous sample
            double processRate = (double) (this.processTime - this.lastProcessTime) / (this.totalTime - this.lastTotalTime) * 100.0D;
            // Busy ticks are total minus idle. For example, if the total grows by 1000 ticks, idle
            // by 800 and the process by 50, the system rate is 20.0 and the process rate is 5.0.
            double systemRate = (double) (this.totalTime - this.idleTime - (this.lastTotalTime - this.lastIdleTime)) / (this.totalTime - this.lastTotalTime) * 100.0D;
            // An unchanged total makes the divisor zero and gives NaN or infinity. Such a sample
            // is dropped, and the previous rates and baselines are kept.
            if ((!Double.isInfinite(processRate)) && (!Double.isNaN(processRate)) && (!Double.isInfinite(systemRate)) && (!Double.isNaN(systemRate))) {
                // Rounded half up, so 12.345 becomes 12.35.
                this.processCpuRate = new BigDecimal(processRate).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                this.systemCpuRate = new BigDecimal(systemRate).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                this.lastTotalTime = this.totalTime;
                this.lastProcessTime = this.processTime;
                this.lastIdleTime = this.idleTime;
            }
        }catch(AssertionError e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }catch(NumberFormatException e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }catch(Throwable e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }
    }

    /**
     * Each file is read in its own try, so a failure in one is logged and leaves only that file's
     * fields holding the previous reading.
     */
    private void readCpuStats() {
        String str = "/proc/" + Integer.toString(this.pid) + "/stat";
        String[] fields;
        try {
            RandomAccessFile statFile = new RandomAccessFile(str, "r");

            StringBuffer buffer = new StringBuffer();
            buffer.setLength(0);

            while ((str = statFile.readLine()) != null) {
                buffer.append(str + "\n");
            }
            fields = buffer.toString().split(" ");

            // utime + stime of the process
            this.processTime = (Long.parseLong(fields[13]) + Long.parseLong(fields[14]));

            statFile.close();
        }catch(FileNotFoundException e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }catch(IOException e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }catch(Throwable e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }

        try {
            RandomAccessFile statFile = new RandomAccessFile("/proc/stat", "r");
            fields = statFile.readLine().split("\\s+");

            this.idleTime = Long.parseLong(fields[4]);
            // The first line of /proc/stat is the aggregate cpu line. Its fields 1 to 7 are user,
            // nice, system, idle, iowait, irq and softirq ticks, with idle at field 4.
            this.totalTime = (Long.parseLong(fields[1]) + Long.parseLong(fields[2]) + Long.parseLong(fields[3]) + Long.parseLong(fields[4]) + Long.parseLong(fields[6]) + Long.parseLong(fields[5]) + Long.parseLong(fields[7]));

            statFile.close();
        }catch(FileNotFoundException e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }catch(IOException e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }catch(Throwable e){
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        }
    }

    public double getProcessCpuRate() {
        return this.processCpuRate;
    }

    public double getSystemCpuRate() {
        return this.systemCpuRate;
    }
}
