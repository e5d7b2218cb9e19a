/*
 * Plain holder for a user or device record; every field is a string stored exactly as given, with
 * null until set and no parsing or checks.
 */
package com.cn21.ued.apm.model;

/**
 * 用户（设备）记录
 */
public class ApmUser {

    private String apmId;
    /**
     * Kept as text, so no date format is applied or enforced here.
     */
    private String createTime;
    private String imei;
    private String mac;

    public String getApmId() {
        return apmId;
    }

    public void setApmId(String apmId) {
        this.apmId = apmId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
