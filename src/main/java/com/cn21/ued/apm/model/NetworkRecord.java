/*
 * Data holder for one reading of the network environment, holding radio, wifi and cell figures
 * plus byte, packet, error and timing counters. It is a different type from the request record
 * that EventDispatcher reads. There is no logic: each setter stores its argument unchanged, and
 * each getter returns it. The fields start from two defaults. Int fields begin at -1, and long
 * fields begin at 0.
 */
package com.cn21.ued.apm.model;

/**
 * One sample of the network environment; -1 marks an int that was not read.
 */
public class NetworkRecord {

    /**
     * The four text fields are null until set.
     */
    private String ssid;
    private String operatorName;
    private String bssid;
    private String ipAddress;
    /**
     * A reader must compare against -1 before treating any int here as a measurement; a real
     * reading equal to -1 looks the same as no reading.
     */
    private int strength = -1;
    private int networkType = -1;
    private int networkSubtype = -1;
    private int signalLevel = -1;
    private int mcc = -1;
    private int mnc = -1;
    private int lac = -1;
    private int cid = -1;
    private int psc = -1;
    private int rsrp = -1;
    private int rsrq = -1;
    private int rssnr = -1;
    private int cqi = -1;
    private int tac = -1;
    private int pci = -1;
    private int linkSpeed = -1;
    private int frequency = -1;
    private int channel = -1;
    private int channelWidth = -1;
    /**
     * The long fields have no sentinel and start at 0, so an unread counter and a measured zero
     * look the same.
     */
    private long pingTime;
    /**
     * The totals are stored apart from the mobile, wifi and ethernet counts; nothing here checks
     * that the parts add up to them.
     */
    private long totalRxBytes;
    private long totalTxBytes;
    private long mobileRxBytes;
    private long mobileTxBytes;
    private long dnsTime;
    private long connectTime;
    /**
     * Packet, error and drop counters come in receive and transmit pairs, and each is set on its
     * own.
     */
    private long rxPackets;
    private long txPackets;
    private long rxErrors;
    private long txErrors;
    private long rxDropped;
    private long txDropped;
    /**
     * Stays 0 unless set, because nothing here stamps the time of the reading.
     */
    private long timestamp;
    private long wifiRxBytes;
    private long wifiTxBytes;
    private long ethernetRxBytes;
    private long ethernetTxBytes;
    /**
     * The only floating-point field, and the only non-int field with a -1 sentinel.
     */
    private double packetLossRate = -1;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getStrength() {
        return strength;
    }

    /**
     * No range check is made, so setStrength(-1) puts the field back to its not-read state.
     */
    public void setStrength(int strength) {
        this.strength = strength;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getNetworkSubtype() {
        return networkSubtype;
    }

    public void setNetworkSubtype(int networkSubtype) {
        this.networkSubtype = networkSubtype;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public int getLac() {
        return lac;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getPsc() {
        return psc;
    }

    public void setPsc(int psc) {
        this.psc = psc;
    }

    public int getRsrp() {
        return rsrp;
    }

    public void setRsrp(int rsrp) {
        this.rsrp = rsrp;
    }

    public int getRsrq() {
        return rsrq;
    }

    public void setRsrq(int rsrq) {
        this.rsrq = rsrq;
    }

    public int getRssnr() {
        return rssnr;
    }

    public void setRssnr(int rssnr) {
        this.rssnr = rssnr;
    }

    public int getCqi() {
        return cqi;
    }

    public void setCqi(int cqi) {
        this.cqi = cqi;
    }

    public int getTac() {
        return tac;
    }

    public void setTac(int tac) {
        this.tac = tac;
    }

    public int getPci() {
        return pci;
    }

    public void setPci(int pci) {
        this.pci = pci;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChannelWidth() {
        return channelWidth;
    }

    public void setChannelWidth(int channelWidth) {
        this.channelWidth = channelWidth;
    }

    public long getPingTime() {
        return pingTime;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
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

    /**
     * The mobile counters are independent of the totals; setting one does not update the other.
     */
    public void setMobileRxBytes(long mobileRxBytes) {
        this.mobileRxBytes = mobileRxBytes;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    public void setMobileTxBytes(long mobileTxBytes) {
        this.mobileTxBytes = mobileTxBytes;
    }

    public long getDnsTime() {
        return dnsTime;
    }

    public void setDnsTime(long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public long getRxPackets() {
        return rxPackets;
    }

    public void setRxPackets(long rxPackets) {
        this.rxPackets = rxPackets;
    }

    public long getTxPackets() {
        return txPackets;
    }

    public void setTxPackets(long txPackets) {
        this.txPackets = txPackets;
    }

    public long getRxErrors() {
        return rxErrors;
    }

    public void setRxErrors(long rxErrors) {
        this.rxErrors = rxErrors;
    }

    public long getTxErrors() {
        return txErrors;
    }

    public void setTxErrors(long txErrors) {
        this.txErrors = txErrors;
    }

    public long getRxDropped() {
        return rxDropped;
    }

    public void setRxDropped(long rxDropped) {
        this.rxDropped = rxDropped;
    }

    public long getTxDropped() {
        return txDropped;
    }

    public void setTxDropped(long txDropped) {
        this.txDropped = txDropped;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stored as given, with no unit or clock check.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getWifiRxBytes() {
        return wifiRxBytes;
    }

    public void setWifiRxBytes(long wifiRxBytes) {
        this.wifiRxBytes = wifiRxBytes;
    }

    public long getWifiTxBytes() {
        return wifiTxBytes;
    }

    public void setWifiTxBytes(long wifiTxBytes) {
        this.wifiTxBytes = wifiTxBytes;
    }

    public long getEthernetRxBytes() {
        return ethernetRxBytes;
    }

    public void setEthernetRxBytes(long ethernetRxBytes) {
        this.ethernetRxBytes = ethernetRxBytes;
    }

    public long getEthernetTxBytes() {
        return ethernetTxBytes;
    }

    /**
     * Ethernet counters follow the same pattern as wifi, with receive and transmit values set
     * separately.
     */
    public void setEthernetTxBytes(long ethernetTxBytes) {
        this.ethernetTxBytes = ethernetTxBytes;
    }

    public double getPacketLossRate() {
        return packetLossRate;
    }

    /**
     * Passing -1 restores the not-read marker; any other double, negative or above 1 included, is
     * stored as given.
     */
    public void setPacketLossRate(double packetLossRate) {
        this.packetLossRate = packetLossRate;
    }

}
