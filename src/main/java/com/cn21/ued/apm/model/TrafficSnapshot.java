/*
 * Keeps the traffic state carried between readings: the device-wide and mobile byte counters of
 * the latest reading, the totals of the reading before, and for wifi, 4G, 3G and 2G the bytes
 * received and sent and the speed samples gathered since the last report. Callers update it
 * through the setters and by adding to the lists the speed getters return, read it to build a
 * report, then call clear to open the next reporting window while the counters stay.
 */
package com.cn21.ued.apm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's traffic counters at the last reading, the per-network totals since the last report and the speed samples.
 */
public class TrafficSnapshot {

    /**
     * Device-wide counters of the latest reading, set by the constructor and then by the setters.
     */
    private long totalRxBytes;
    private long totalTxBytes;
    /**
     * Mobile-only counters of the latest reading; clear leaves them as they are.
     */
    private long mobileRxBytes;
    private long mobileTxBytes;
    /**
     * Totals of the previous reading, kept apart from the current ones so the bytes moved between
     * two readings are their difference, e.g. 12000 now minus 9000 before gives 3000.
     */
    private long lastTotalRxBytes;
    private long lastTotalTxBytes;
    /**
     * Per-network byte totals since the last clear; each starts at zero and clear sets it back to
     * zero.
     */
    private long wifiRxTraffic;
    private long wifiTxTraffic;
    private long net4gRxTraffic;
    private long net4gTxTraffic;
    private long net3gRxTraffic;
    private long net3gTxTraffic;
    private long net2gRxTraffic;
    private long net2gTxTraffic;
    /**
     * Speed samples per network and direction, each list created here once and never replaced; the
     * getters hand out these same objects, so samples added through them land here.
     */
    private List<Double> wifiRxSpeeds = new ArrayList<Double>();
    private List<Double> wifiTxSpeeds = new ArrayList<Double>();
    private List<Double> net4gRxSpeeds = new ArrayList<Double>();
    private List<Double> net4gTxSpeeds = new ArrayList<Double>();
    private List<Double> net3gRxSpeeds = new ArrayList<Double>();
    private List<Double> net3gTxSpeeds = new ArrayList<Double>();
    private List<Double> net2gRxSpeeds = new ArrayList<Double>();
    private List<Double> net2gTxSpeeds = new ArrayList<Double>();

    public TrafficSnapshot(long totalRx, long totalTx, long mobileRx, long mobileTx) {
        this.totalRxBytes = totalRx;
        this.totalTxBytes = totalTx;
        this.mobileRxBytes = mobileRx;
        this.mobileTxBytes = mobileTx;
        // The last totals start equal to the current ones, so their difference is 0 right after
        // construction: with totalRx 5000 it is 5000 - 5000 = 0, not 5000.
        this.lastTotalRxBytes = totalRx;
        this.lastTotalTxBytes = totalTx;
    }

    public long getTotalRxBytes() {
        return totalRxBytes;
    }

    public void setTotalRxBytes(long totalRxBytes) {
        this.totalRxBytes = totalRxBytes;
    }

    public long getTotalTxBytes() {
        return totalTxBytes;
    }

    public void setTotalTxBytes(long totalTxBytes) {
        this.totalTxBytes = totalTxBytes;
    }

    public long getMobileRxBytes() {
        return mobileRxBytes;
    }

    public void setMobileRxBytes(long mobileRxBytes) {
        this.mobileRxBytes = mobileRxBytes;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    public void setMobileTxBytes(long mobileTxBytes) {
        this.mobileTxBytes = mobileTxBytes;
    }

    public long getLastTotalRxBytes() {
        return lastTotalRxBytes;
    }

    public void setLastTotalRxBytes(long lastTotalRxBytes) {
        this.lastTotalRxBytes = lastTotalRxBytes;
    }

    public long getLastTotalTxBytes() {
        return lastTotalTxBytes;
    }

    public void setLastTotalTxBytes(long lastTotalTxBytes) {
        this.lastTotalTxBytes = lastTotalTxBytes;
    }

    public long getWifiRxTraffic() {
        return wifiRxTraffic;
    }

    public void setWifiRxTraffic(long wifiRxTraffic) {
        this.wifiRxTraffic = wifiRxTraffic;
    }

    public long getWifiTxTraffic() {
        return wifiTxTraffic;
    }

    public void setWifiTxTraffic(long wifiTxTraffic) {
        this.wifiTxTraffic = wifiTxTraffic;
    }

    public long get4gRxTraffic() {
        return net4gRxTraffic;
    }

    public void set4gRxTraffic(long net4gRxTraffic) {
        this.net4gRxTraffic = net4gRxTraffic;
    }

    public long get4gTxTraffic() {
        return net4gTxTraffic;
    }

    public void set4gTxTraffic(long net4gTxTraffic) {
        this.net4gTxTraffic = net4gTxTraffic;
    }

    public long get3gRxTraffic() {
        return net3gRxTraffic;
    }

    public void set3gRxTraffic(long net3gRxTraffic) {
        this.net3gRxTraffic = net3gRxTraffic;
    }

    public long get3gTxTraffic() {
        return net3gTxTraffic;
    }

    public void set3gTxTraffic(long net3gTxTraffic) {
        this.net3gTxTraffic = net3gTxTraffic;
    }

    public long get2gRxTraffic() {
        return net2gRxTraffic;
    }

    public void set2gRxTraffic(long net2gRxTraffic) {
        this.net2gRxTraffic = net2gRxTraffic;
    }

    public long get2gTxTraffic() {
        return net2gTxTraffic;
    }

    public void set2gTxTraffic(long net2gTxTraffic) {
        this.net2gTxTraffic = net2gTxTraffic;
    }

    /**
     * Returns the live list, not a copy: adding to it records a sample, and clear empties it for
     * every holder.
     */
    public List<Double> getWifiRxSpeeds() {
        return wifiRxSpeeds;
    }

    public List<Double> getWifiTxSpeeds() {
        return wifiTxSpeeds;
    }

    public List<Double> get4gRxSpeeds() {
        return net4gRxSpeeds;
    }

    public List<Double> get4gTxSpeeds() {
        return net4gTxSpeeds;
    }

    public List<Double> get3gRxSpeeds() {
        return net3gRxSpeeds;
    }

    public List<Double> get3gTxSpeeds() {
        return net3gTxSpeeds;
    }

    public List<Double> get2gRxSpeeds() {
        return net2gRxSpeeds;
    }

    public List<Double> get2gTxSpeeds() {
        return net2gTxSpeeds;
    }

    /**
     * Zeroes the per-network totals and empties the speed lists after a report; the counters
     * that the next deltas start from are kept.
     */
    public void clear() {
        // Lists are emptied in place rather than replaced, so references taken earlier from the
        // speed getters stay tied to this snapshot.
        wifiRxTraffic = 0;
        wifiRxSpeeds.clear();
        wifiTxTraffic = 0;
        wifiTxSpeeds.clear();
        net4gRxTraffic = 0;
        net4gRxSpeeds.clear();
        net4gTxTraffic = 0;
        net4gTxSpeeds.clear();
        net3gRxTraffic = 0;
        net3gRxSpeeds.clear();
        net3gTxTraffic = 0;
        net3gTxSpeeds.clear();
        net2gRxTraffic = 0;
        net2gRxSpeeds.clear();
        net2gTxTraffic = 0;
        net2gTxSpeeds.clear();
    }

    @Override
    public String toString() {
        // Prints only the counters and the wifi totals; the mobile-network totals, last totals and
        // speed lists are left out.
        return "TrafficSnapshot{totalRx=" + totalRxBytes + ", totalTx=" + totalTxBytes + ", mobileRx=" + mobileRxBytes
            + ", mobileTx=" + mobileTxBytes + ", wifiRx=" + wifiRxTraffic + ", wifiTx=" + wifiTxTraffic + "}";
    }

}
