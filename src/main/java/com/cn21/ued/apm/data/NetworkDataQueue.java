/*
 * Turns one NetworkRecord into a NetworkProto.NetworkData message and appends it to the shared
 * AppState.networkQueue. Records are dropped when no session is active. Radio and cell fields are
 * copied unless they hold the -1 sentinel, while byte, packet and timing counters are copied only
 * when positive. The RSSI samples gathered in MonitorService.rssiList are moved into the message,
 * and the list is emptied, under that list's lock. Appending to the queue is synchronized on the
 * queue object, so it pairs with other code that locks the same queue.
 */
package com.cn21.ued.apm.data;

import android.content.Context;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.model.NetworkRecord;
import com.cn21.ued.apm.report.proto.NetworkProto;
import com.cn21.ued.apm.service.MonitorService;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

/**
 * Only a static entry point; no instance state is kept.
 */
public class NetworkDataQueue {

    /**
     * 将网络数据加入队列
     *
     * @param sdkContext
     * @param networkData
     */
    public static void enqueueNetworkData(final Context sdkContext, final NetworkRecord networkData) {

        // 会话ID为空, 则返回
        if (CommonUtils.isEmptyString(AppState.sessionId)) {
            // Nothing is built or queued, and rssiList is left untouched, so samples collected so
            // far carry over to the next record sent with a session.
            LogUtil.Logger.info("uxSDK", "------> session为空，NetWorkData 加入队列失效 ！");
            return;
        }

        // 如果wifi名称是<unknown ssid>，将其置空
        if ("<unknown ssid>".equalsIgnoreCase(networkData.getSsid())) {
            // This changes the caller's record in place; a null SSID then fails the empty check
            // below and is left out of the message.
            networkData.setSsid(null);
        }

        NetworkProto.NetworkData.Builder builder = NetworkProto.NetworkData.newBuilder();

        if (!CommonUtils.isEmptyString(networkData.getOperatorName())) {
            builder.setOperatorName(networkData.getOperatorName());
        }

        // 填充rssi列表
        synchronized (MonitorService.rssiList) {
            // If no samples were collected, the record's own strength seeds the list so the
            // message still carries one RSSI value (for example, strength -70 gives [-70]); a
            // strength of -1 adds nothing.
            if (MonitorService.rssiList.size() == 0 && networkData.getStrength() != -1) {
                MonitorService.rssiList.add(networkData.getStrength());
            }
            // The samples are copied and the list cleared while holding its lock, so each sample
            // goes into exactly one message and none added in between are lost.
            builder.addAllRssiList(MonitorService.rssiList);

            // 清空rssi列表
            MonitorService.rssiList.clear();
        }

        // -1 is the "unknown" marker for these radio fields; any other value, including 0 or other
        // negatives, is set on the message.
        if (-1 != networkData.getNetworkType()) {
            builder.setNetworkType(networkData.getNetworkType());
        }

        if (-1 != networkData.getNetworkSubtype()) {
            builder.setNetworkSubtype(networkData.getNetworkSubtype());
        }

        if (-1 != networkData.getStrength()) {
            builder.setStrength(networkData.getStrength());
        }

        if (-1 != networkData.getSignalLevel()) {
            builder.setSignalLevel(networkData.getSignalLevel());
        }

        if (-1 != networkData.getMcc()) {
            builder.setMcc(networkData.getMcc());
        }

        if (-1 != networkData.getMnc()) {
            builder.setMnc(networkData.getMnc());
        }

        if (-1 != networkData.getLac()) {
            builder.setLac(networkData.getLac());
        }

        if (-1 != networkData.getCid()) {
            builder.setCid(networkData.getCid());
        }

        if (-1 != networkData.getPsc()) {
            builder.setPsc(networkData.getPsc());
        }

        if (-1 != networkData.getRsrp()) {
            builder.setRsrp(networkData.getRsrp());
        }

        if (-1 != networkData.getRsrq()) {
            builder.setRsrq(networkData.getRsrq());
        }

        if (-1 != networkData.getRssnr()) {
            builder.setRssnr(networkData.getRssnr());
        }

        if (-1 != networkData.getCqi()) {
            builder.setCqi(networkData.getCqi());
        }

        if (-1 != networkData.getTac()) {
            builder.setTac(networkData.getTac());
        }

        if (-1 != networkData.getPci()) {
            builder.setPci(networkData.getPci());
        }

        if (-1 != networkData.getLinkSpeed()) {
            builder.setLinkSpeed(networkData.getLinkSpeed());
        }

        if (-1 != networkData.getFrequency()) {
            builder.setFrequency(networkData.getFrequency());
        }

        if (-1 != networkData.getChannel()) {
            builder.setChannel(networkData.getChannel());
        }

        if (-1 != networkData.getChannelWidth()) {
            builder.setChannelWidth(networkData.getChannelWidth());
        }

        // For these counters and timings, 0 or a negative value is treated as absent and the field
        // is left unset.
        if (networkData.getPingTime() > 0) {
            builder.setPingTime(networkData.getPingTime());
        }

        if (networkData.getTotalRxBytes() > 0) {
            builder.setTotalRxBytes(networkData.getTotalRxBytes());
        }

        if (networkData.getTotalTxBytes() > 0) {
            builder.setTotalTxBytes(networkData.getTotalTxBytes());
        }

        if (networkData.getMobileRxBytes() > 0) {
            builder.setMobileRxBytes(networkData.getMobileRxBytes());
        }

        if (networkData.getMobileTxBytes() > 0) {
            builder.setMobileTxBytes(networkData.getMobileTxBytes());
        }

        if (networkData.getDnsTime() > 0) {
            builder.setDnsTime(networkData.getDnsTime());
        }

        if (networkData.getConnectTime() > 0) {
            builder.setConnectTime(networkData.getConnectTime());
        }

        if (networkData.getRxPackets() > 0) {
            builder.setRxPackets(networkData.getRxPackets());
        }

        if (networkData.getTxPackets() > 0) {
            builder.setTxPackets(networkData.getTxPackets());
        }

        if (networkData.getRxErrors() > 0) {
            builder.setRxErrors(networkData.getRxErrors());
        }

        if (networkData.getTxErrors() > 0) {
            builder.setTxErrors(networkData.getTxErrors());
        }

        if (networkData.getRxDropped() > 0) {
            builder.setRxDropped(networkData.getRxDropped());
        }

        if (networkData.getTxDropped() > 0) {
            builder.setTxDropped(networkData.getTxDropped());
        }

        // 时间
        if (networkData.getTimestamp() > 0) {
            // The client timestamp is converted with CommonUtils.clientTimeToServerTime before it
            // is stored.
            builder.setTimestamp(CommonUtils.clientTimeToServerTime(networkData.getTimestamp()));
        }

        // This check differs from the -1 checks above: -1 itself passes and is sent, and only
        // values below -1 are left out.
        if (networkData.getPacketLossRate() >= -1) {
            builder.setPacketLossRate(networkData.getPacketLossRate());
        }

        if (!CommonUtils.isEmptyString(networkData.getBssid())) {
            builder.setBssid(networkData.getBssid());
        }

        if (!CommonUtils.isEmptyString(networkData.getSsid())) {
            builder.setSsid(networkData.getSsid());
        }

        // The device id comes from global AppState, not from the record.
        if (!CommonUtils.isEmptyString(AppState.deviceId)) {
            builder.setDeviceId(AppState.deviceId);
        }

        if (!CommonUtils.isEmptyString(networkData.getIpAddress())) {
            builder.setIpAddress(networkData.getIpAddress());
        }

        // Wi-Fi byte counts are sent only when AppState.recordWifiTraffic is on, and then only
        // when positive.
        if (AppState.recordWifiTraffic) {
            if (networkData.getWifiRxBytes() > 0) {
                builder.setWifiRxBytes(networkData.getWifiRxBytes());
            }
            if (networkData.getWifiTxBytes() > 0) {
                builder.setWifiTxBytes(networkData.getWifiTxBytes());
            }
        }

        synchronized (AppState.networkQueue) {
            // build() creates the immutable message; the builder is not reused afterwards.
            AppState.networkQueue.add(builder.build());
            LogUtil.Logger.info("uxSDK","------> Queue 插入一条 network:"+AppState.networkQueue.size());
        }
    }
}
