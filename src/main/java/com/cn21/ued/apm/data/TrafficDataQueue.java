/*
 * Builds one TrafficProto.TrafficData message per reporting interval from per-app traffic records
 * and a device-wide TrafficSnapshot, then appends it to AppState.trafficQueue. Apps are first
 * filtered: while a network is present, background apps whose counters all stay at or under 3200
 * are dropped. If no app survives, the interval is abandoned and AppState.otherTraffic is cleared.
 * Otherwise the time range, session, device and interval fields are added, along with a
 * system-traffic section built from the snapshot. The snapshot is then cleared, so the next
 * interval starts from zero. The snapshot is the one TrafficMonitor fills, and this method is
 * where it is consumed and reset.
 */
package com.cn21.ued.apm.data;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.model.AppTrafficRecord;
import com.cn21.ued.apm.model.TrafficSnapshot;
import com.cn21.ued.apm.report.proto.AppTrafficProto;
import com.cn21.ued.apm.report.proto.SystemTrafficProto;
import com.cn21.ued.apm.report.proto.TrafficProto;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a static entry point; no instance state is kept.
 */
public class TrafficDataQueue {

    /**
     * 将流量数据加入队列
     */
    public static void enqueueTrafficData(final Long recordTimeFrom,
                                          final Long recordTimeTo,
                                          final Long newRecordTime,
                                          final List<AppTrafficRecord> trafficRecords,
                                          final int networkType,
                                          final String foreApp,
                                          final TrafficSnapshot systemTrafficRecord) {
        // With a null or empty list, nothing happens at all: the snapshot is not cleared,
        // otherTraffic keeps its value, and no message is queued.
        if (trafficRecords != null && trafficRecords.size() > 0) {
            final ArrayList<AppTrafficProto.AppTraffic> appTrafficProtoList = new ArrayList<AppTrafficProto.AppTraffic>();
            for (AppTrafficRecord trafficData : trafficRecords) {
                // 有网络时，跳过非前台且各项流量均不超过3200的应用
                if((networkType != 0) && (!trafficData.getPackageName().equals(foreApp))){
                        if(((networkType != 0) && (trafficData.get4gDownload() <= 3200 && trafficData.get4gUpload() <= 3200 && trafficData.get3gDownload() <= 3200
                                && trafficData.get3gUpload() <= 3200 && trafficData.get2gDownload() <= 3200 &&
                                trafficData.get2gUpload() <=3200 &&
                                trafficData.getTotalDownload() <= 3200 && trafficData.getTotalUpload() <= 3200 &&
                                trafficData.getWifiDownload() <= 3200 && trafficData.getWifiUpload() <= 3200)))
                        {
                            continue;
                        }
                }
                AppTrafficProto.AppTraffic.Builder singleTrafficRecordBuilder = AppTrafficProto.AppTraffic.newBuilder();

                /**
                 * 记录wifi数据
                 */
                if(AppState.recordWifiTraffic) {
                    // Per-app Wi-Fi counters are sent only when AppState.recordWifiTraffic is on.
                    if (trafficData.getWifiDownload() > 0)
                        singleTrafficRecordBuilder.setWifiDownload(trafficData.getWifiDownload()); //wifi down
                    if (trafficData.getWifiUpload() > 0)
                        singleTrafficRecordBuilder.setWifiUpload(trafficData.getWifiUpload()); //wifi up
                }


                // Each cellular and total counter is set only when positive; 0 leaves the protobuf
                // field unset.
                if (trafficData.get4gDownload() > 0) {
                    singleTrafficRecordBuilder.set4GDownload(trafficData.get4gDownload());
                }

                if (trafficData.get4gUpload() > 0) {
                    singleTrafficRecordBuilder.set4GUpload(trafficData.get4gUpload());
                }

                if (trafficData.get3gDownload() > 0) {
                    singleTrafficRecordBuilder.set3GDownload(trafficData.get3gDownload());
                }

                if (trafficData.get3gUpload() > 0) {
                    singleTrafficRecordBuilder.set3GUpload(trafficData.get3gUpload());
                }

                if (trafficData.get2gDownload() > 0) {
                    singleTrafficRecordBuilder.set2GDownload(trafficData.get2gDownload());
                }

                if (trafficData.get2gUpload() > 0) {
                    singleTrafficRecordBuilder.set2GUpload(trafficData.get2gUpload());
                }

                if (trafficData.getTotalDownload() > 0) {
                    singleTrafficRecordBuilder.setTotalDownload(trafficData.getTotalDownload());
                }

                if (trafficData.getTotalUpload() > 0) {
                    singleTrafficRecordBuilder.setTotalUpload(trafficData.getTotalUpload());
                }

                // Socket counters follow the same positive-only rule.
                if (trafficData.getSocketDownload() > 0) {
                    singleTrafficRecordBuilder
                        .setSocketDownload(trafficData.getSocketDownload());
                }

                if (trafficData.getSocketUpload() > 0) {
                    singleTrafficRecordBuilder.setSocketUpload(trafficData.getSocketUpload());
                }

                // Detail objects are copied whenever they are non-null, even if they are empty.
                if (trafficData.getDownloadDetails() != null) {
                    singleTrafficRecordBuilder.setDownloadDetails(trafficData.getDownloadDetails());
                }

                if (trafficData.getUploadDetails() != null) {
                    singleTrafficRecordBuilder.setUploadDetails(trafficData.getUploadDetails());
                }

                if (!CommonUtils.isEmptyString(trafficData.getPackageName())) {
                    singleTrafficRecordBuilder.setPackageName(trafficData
                        .getPackageName());
                }

                // A non-empty version is passed through CommonUtils.cleanOrDefault with "-" as the
                // fallback; a null or empty version is never set.
                String appVersion = trafficData.getAppVersion();
                if (!CommonUtils.isEmptyString(appVersion)) {
                    appVersion = CommonUtils.cleanOrDefault(appVersion, "-");
                }

                if (!CommonUtils.isEmptyString(appVersion)) {
                    singleTrafficRecordBuilder.setAppVersion(appVersion);
                }

                appTrafficProtoList.add(singleTrafficRecordBuilder.build());
            }

            final TrafficProto.TrafficData.Builder trafficDataMessageBuilder = TrafficProto.TrafficData.newBuilder();

            // 流量数据列表
            if (appTrafficProtoList.size() > 0) {
                trafficDataMessageBuilder.addAllAppTrafficList(appTrafficProtoList);
            } else {
                LogUtil.Logger.debug("uxSDK", "uxSDK:------>  流量数据列表为空");
                AppState.otherTraffic = null;
                return;
            }

            // These parameters are Long and are unboxed by the comparison, so they must not be
            // null. Each time is converted to server time and is set only when positive.
            if (recordTimeTo > 0) {
                trafficDataMessageBuilder.setRecordTimeTo(CommonUtils.clientTimeToServerTime(recordTimeTo));
            }
            if (newRecordTime > 0) {
                trafficDataMessageBuilder.setNewRecordTime(CommonUtils.clientTimeToServerTime(newRecordTime));
            }
            if (recordTimeFrom > 0) {
                trafficDataMessageBuilder.setRecordTimeFrom(CommonUtils.clientTimeToServerTime(recordTimeFrom));
            }

            // 会话ID
            if (!CommonUtils.isEmptyString(AppState.sessionId)) {
                trafficDataMessageBuilder.setSessionId(AppState.sessionId);
            }
            if (!CommonUtils.isEmptyString(AppState.deviceId)) {
                trafficDataMessageBuilder.setDeviceId(AppState.deviceId);
            }

            // Only a positive interval is sent.
            if (AppState.reportInterval > 0) {
                trafficDataMessageBuilder.setReportInterval(AppState.reportInterval);
            }

            // The system-traffic section is always attached; with a null snapshot it is an empty
            // message.
            final SystemTrafficProto.SystemTraffic.Builder systemTrafficRecordBuilder = SystemTrafficProto.SystemTraffic.newBuilder();

            if (systemTrafficRecord != null) {
                if (systemTrafficRecord.getWifiRxTraffic() > 0) {
                    systemTrafficRecordBuilder.setWifiRxTraffic(systemTrafficRecord
                        .getWifiRxTraffic());
                }

                if (systemTrafficRecord.getWifiTxTraffic() > 0) {
                    systemTrafficRecordBuilder.setWifiTxTraffic(systemTrafficRecord
                        .getWifiTxTraffic());
                }

                if (systemTrafficRecord.get4gRxTraffic() > 0) {
                    systemTrafficRecordBuilder.set4GRxTraffic(systemTrafficRecord
                        .get4gRxTraffic());
                }

                if (systemTrafficRecord.get4gTxTraffic() > 0) {
                    systemTrafficRecordBuilder.set4GTxTraffic(systemTrafficRecord
                        .get4gTxTraffic());
                }

                if (systemTrafficRecord.get3gRxTraffic() > 0) {
                    systemTrafficRecordBuilder.set3GRxTraffic(systemTrafficRecord
                        .get3gRxTraffic());
                }

                if (systemTrafficRecord.get3gTxTraffic() > 0) {
                    systemTrafficRecordBuilder.set3GTxTraffic(systemTrafficRecord
                        .get3gTxTraffic());
                }

                if (systemTrafficRecord.get2gRxTraffic() > 0) {
                    systemTrafficRecordBuilder.set2GRxTraffic(systemTrafficRecord
                        .get2gRxTraffic());
                }

                if (systemTrafficRecord.get2gTxTraffic() > 0) {
                    systemTrafficRecordBuilder.set2GTxTraffic(systemTrafficRecord
                        .get2gTxTraffic());
                }

                // The speed lists are read with size(), so the snapshot must return non-null
                // lists; only non-empty lists are copied.
                if (systemTrafficRecord.getWifiRxSpeeds().size() > 0) {
                    systemTrafficRecordBuilder.addAllWifiRxSpeeds(systemTrafficRecord.getWifiRxSpeeds());
                }

                if (systemTrafficRecord.getWifiTxSpeeds().size() > 0) {
                    systemTrafficRecordBuilder.addAllWifiTxSpeeds(systemTrafficRecord.getWifiTxSpeeds());
                }

                if (systemTrafficRecord.get4gRxSpeeds().size() > 0) {
                    systemTrafficRecordBuilder.addAll4GRxSpeeds(systemTrafficRecord.get4gRxSpeeds());
                }

                if (systemTrafficRecord.get4gTxSpeeds().size() > 0) {
                    systemTrafficRecordBuilder.addAll4GTxSpeeds(systemTrafficRecord.get4gTxSpeeds());
                }

                if (systemTrafficRecord.get3gRxSpeeds().size() > 0) {
                    systemTrafficRecordBuilder.addAll3GRxSpeeds(systemTrafficRecord.get3gRxSpeeds());
                }

                if (systemTrafficRecord.get3gTxSpeeds().size() > 0) {
                    systemTrafficRecordBuilder.addAll3GTxSpeeds(systemTrafficRecord.get3gTxSpeeds());
                }

                if (systemTrafficRecord.get2gRxSpeeds().size() > 0) {
                    systemTrafficRecordBuilder.addAll2GRxSpeeds(systemTrafficRecord.get2gRxSpeeds());
                }

                if (systemTrafficRecord.get2gTxSpeeds().size() > 0) {
                    systemTrafficRecordBuilder.addAll2GTxSpeeds(systemTrafficRecord.get2gTxSpeeds());
                }

                // The snapshot value is sent when it is positive, else the live counter.
                if (systemTrafficRecord.getMobileRxBytes() > 0) {
                    // The fallback reads the device-wide mobile counter from
                    // android.net.TrafficStats, which is a cumulative total rather than an
                    // interval amount.
                    systemTrafficRecordBuilder.setMobileRxBytes(systemTrafficRecord.getMobileRxBytes());
                }else {
                    systemTrafficRecordBuilder.setMobileRxBytes(android.net.TrafficStats.getMobileRxBytes());
                }

                if (systemTrafficRecord.getMobileTxBytes() > 0) {
                    systemTrafficRecordBuilder.setMobileTxBytes(systemTrafficRecord.getMobileTxBytes());
                }else {
                    systemTrafficRecordBuilder.setMobileTxBytes(android.net.TrafficStats.getMobileTxBytes());
                }

                // Total bytes have no live fallback; they are left unset when 0 or negative.
                if (systemTrafficRecord.getTotalRxBytes() > 0) {
                    systemTrafficRecordBuilder.setTotalRxBytes(systemTrafficRecord.getTotalRxBytes());
                }

                if (systemTrafficRecord.getTotalTxBytes() > 0) {
                    systemTrafficRecordBuilder.setTotalTxBytes(systemTrafficRecord.getTotalTxBytes());
                }

            }
            trafficDataMessageBuilder.setSystemTraffic(systemTrafficRecordBuilder.build());

            // Clearing happens after build() has copied the values, so the queued message keeps
            // them while the snapshot starts the next interval empty.
            if (systemTrafficRecord != null)
                // 清零
                systemTrafficRecord.clear();

            // The counter goes up once per queued report and stops at 20; intervals that return
            // early are not counted.
            if (AppState.trafficReportCount < 20) {
                AppState.trafficReportCount++;
            }

            synchronized (AppState.trafficQueue) {

                // Adding is synchronized on the queue object so it does not interleave with other
                // code that locks the same queue.
                AppState.trafficQueue.add(trafficDataMessageBuilder.build());

                LogUtil.Logger.info("uxSDK","------> Queue 插入一条 traffic:" + AppState.trafficQueue.size());

            }
        }
    }
}
