/*
 * Data holder for one app's traffic counters, kept separately for each network kind and for
 * sockets, along with totals and two free-text detail strings. It has no logic: each setter stores
 * its value as given, and each long starts at zero.
 */
package com.cn21.ued.apm.model;

/**
 * Bytes one app moved on each kind of network since the last traffic report.
 */
public class AppTrafficRecord {

    private String packageName;
    private String appVersion;
    /**
     * The 4g, 3g and 2g getters and setters drop the net prefix, e.g. get4gDownload returns
     * net4gDownload.
     */
    private long net4gDownload;
    private long net4gUpload;
    private long net3gDownload;
    private long net3gUpload;
    private long net2gDownload;
    private long net2gUpload;
    /**
     * Stored on its own; nothing here sums the per-network fields into the totals, so whoever
     * fills the record must keep them consistent.
     */
    private long totalDownload;
    private long totalUpload;
    private long wifiDownload;
    private long wifiUpload;
    /**
     * Socket byte counts are a separate pair, apart from the per-network and wifi figures.
     */
    private long socketDownload;
    private long socketUpload;
    /**
     * Null until set; any format inside is up to the code that builds the record.
     */
    private String downloadDetails;
    private String uploadDetails;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * A method name cannot start with a digit, so the accessors put the prefix after get and set.
     */
    public long get4gDownload() {
        return net4gDownload;
    }

    public void set4gDownload(long net4gDownload) {
        this.net4gDownload = net4gDownload;
    }

    public long get4gUpload() {
        return net4gUpload;
    }

    public void set4gUpload(long net4gUpload) {
        this.net4gUpload = net4gUpload;
    }

    public long get3gDownload() {
        return net3gDownload;
    }

    public void set3gDownload(long net3gDownload) {
        this.net3gDownload = net3gDownload;
    }

    public long get3gUpload() {
        return net3gUpload;
    }

    public void set3gUpload(long net3gUpload) {
        this.net3gUpload = net3gUpload;
    }

    public long get2gDownload() {
        return net2gDownload;
    }

    public void set2gDownload(long net2gDownload) {
        this.net2gDownload = net2gDownload;
    }

    public long get2gUpload() {
        return net2gUpload;
    }

    public void set2gUpload(long net2gUpload) {
        this.net2gUpload = net2gUpload;
    }

    public long getTotalDownload() {
        return totalDownload;
    }

    /**
     * No range check is made, so a negative value is stored as given.
     */
    public void setTotalDownload(long totalDownload) {
        this.totalDownload = totalDownload;
    }

    public long getTotalUpload() {
        return totalUpload;
    }

    public void setTotalUpload(long totalUpload) {
        this.totalUpload = totalUpload;
    }

    public long getWifiDownload() {
        return wifiDownload;
    }

    public void setWifiDownload(long wifiDownload) {
        this.wifiDownload = wifiDownload;
    }

    public long getWifiUpload() {
        return wifiUpload;
    }

    public void setWifiUpload(long wifiUpload) {
        this.wifiUpload = wifiUpload;
    }

    public long getSocketDownload() {
        return socketDownload;
    }

    public void setSocketDownload(long socketDownload) {
        this.socketDownload = socketDownload;
    }

    public long getSocketUpload() {
        return socketUpload;
    }

    public void setSocketUpload(long socketUpload) {
        this.socketUpload = socketUpload;
    }

    public String getDownloadDetails() {
        return downloadDetails;
    }

    /**
     * Stores the reference as given; passing null clears it.
     */
    public void setDownloadDetails(String downloadDetails) {
        this.downloadDetails = downloadDetails;
    }

    public String getUploadDetails() {
        return uploadDetails;
    }

    public void setUploadDetails(String uploadDetails) {
        this.uploadDetails = uploadDetails;
    }

}
