package com.cn21.ued.apm.worker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.cn21.ued.apm.callback.ProbeCallback;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.data.TrafficDataQueue;
import com.cn21.ued.apm.data.TrafficMonitor;
import com.cn21.ued.apm.model.AppTrafficRecord;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.PreferenceStore;
import com.cn21.ued.apm.util.TrafficProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流量采样：先探测是否已有其他应用在采集，然后每2秒更新设备流量与速度并把各应用（按uid）的流量记到当前网络上，
 * 每个上报周期把各应用记录与设备流量加入流量数据队列。一个进程只运行一个。
 */
public class WorkerTask implements Runnable {

    /** TrafficMonitor.calculateSpeed 按2秒一拍计算速度 */
    static final long BEAT = 2000L;

    /**
     * Static, so at most one sampler runs per process whatever the number of instances.
     */
    private static volatile boolean running = false;

    /** uid -> 上一拍的 {rx, tx} */
    private final Map<Integer, long[]> lastBytes = new HashMap<Integer, long[]>();
    private final Map<Integer, AppTrafficRecord> records = new HashMap<Integer, AppTrafficRecord>();

    public WorkerTask() {
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // Check and set under the class lock, so two threads starting together cannot both pass.
        synchronized (WorkerTask.class) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            // The result, kept in AppState.otherTraffic, decides in sampleApps whether only this
            // app is counted.
            TrafficProbe.probeOtherApp(new ProbeCallback() {
                @Override
                public void onDetected(String line) {
                    AppState.otherTraffic = line;
                }

                @Override
                public void onFailed(Exception e) {
                    AppState.otherTraffic = null;
                }
            });
            // 开机后第一次运行时，各uid的计数自开机起都未上报过，从0算起
            long now = System.currentTimeMillis();
            // Wall-clock time of boot: now minus the time since boot.
            long bootTime = now - SystemClock.elapsedRealtime();
            long savedBootTime = (Long) PreferenceStore.getValue(AppState.appContext, "bootTime", 0L);
            // The 60 s margin absorbs small differences in the derived boot time; 30 s apart still
            // counts as the same boot.
            boolean firstSinceBoot = Math.abs(savedBootTime - bootTime) > 60 * 1000L;
            if (firstSinceBoot) {
                PreferenceStore.putValue(AppState.appContext, "bootTime", bootTime);
            }
            // On the first run since boot the first record covers everything from boot, since the
            // counters start there.
            long recordFrom = firstSinceBoot ? bootTime : now;
            long lastReport = now;
            while (true) {
                try {
                    Context context = AppState.appContext;
                    int netType = netType(AppState.networkType);
                    TrafficMonitor.updateTraffic(netType, netType);
                    TrafficMonitor.calculateSpeed(netType);
                    sampleApps(context, netType, firstSinceBoot);
                    // Only the first beat counts from zero; uids seen later start from their first
                    // reading.
                    firstSinceBoot = false;
                    now = System.currentTimeMillis();
                    if (now - lastReport >= AppState.reportInterval) {
                        // A copy of the records, so clearing them below leaves the queued list
                        // alone.
                        TrafficDataQueue.enqueueTrafficData(recordFrom, now, now, new ArrayList<AppTrafficRecord>(records.values()),
                                netType, context.getPackageName(), TrafficMonitor.deviceTraffic);
                        records.clear();
                        recordFrom = now;
                        lastReport = now;
                    }
                } catch (Throwable t) {
                    LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
                }
                Thread.sleep(BEAT);
            }
        } catch (InterruptedException e) {
            LogUtil.Logger.debug("uxSDK", "------> traffic sampling stopped");
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        } finally {
            // Reset on every exit so a later run can start.
            running = false;
        }
    }

    /**
     * TrafficMonitor's network numbers: 1 WIFI, 2 to 4 for 2G to 4G, 0 for any other network.
     */
    static int netType(String networkType) {
        if ("WIFI".equals(networkType)) {
            return 1;
        } else if ("2G".equals(networkType)) {
            return 2;
        } else if ("3G".equals(networkType)) {
            return 3;
        } else if ("4G".equals(networkType)) {
            return 4;
        }
        return 0;
    }

    /**
     * Adds each app's bytes since the last beat to the current network. While another app
     * collects traffic (AppState.otherTraffic), only this app is counted.
     */
    private void sampleApps(Context context, int netType, boolean fromZero) {
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // While another app collects, every package but this one is skipped.
            if (AppState.otherTraffic != null && !app.packageName.equals(context.getPackageName())) {
                continue;
            }
            long rx = TrafficStats.getUidRxBytes(app.uid);
            long tx = TrafficStats.getUidTxBytes(app.uid);
            // A negative count means no figures for this uid; it is skipped and its baseline kept.
            if (rx < 0 || tx < 0) {
                continue;
            }
            // Stores this beat's reading and returns the previous one.
            long[] last = lastBytes.put(app.uid, new long[]{rx, tx});
            if (last == null) {
                // A uid first seen after the first beat only gets a baseline.
                if (!fromZero) {
                    continue;
                }
                last = new long[]{0, 0};
            }
            long down = rx - last[0];
            long up = tx - last[1];
            // Last {1000, 200}, now {1500, 200} adds 500 down and 0 up. With no known network the
            // baseline still moves on, so those bytes are not counted.
            if (netType == 0 || (down <= 0 && up <= 0)) {
                continue;
            }
            AppTrafficRecord record = records.get(app.uid);
            if (record == null) {
                record = new AppTrafficRecord();
                record.setPackageName(app.packageName);
                try {
                    PackageInfo info = pm.getPackageInfo(app.packageName, 0);
                    record.setAppVersion(info.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
                }
                records.put(app.uid, record);
            }
            if (netType == 1) {
                record.setWifiDownload(record.getWifiDownload() + down);
                record.setWifiUpload(record.getWifiUpload() + up);
            } else if (netType == 2) {
                record.set2gDownload(record.get2gDownload() + down);
                record.set2gUpload(record.get2gUpload() + up);
            } else if (netType == 3) {
                record.set3gDownload(record.get3gDownload() + down);
                record.set3gUpload(record.get3gUpload() + up);
            } else {
                record.set4gDownload(record.get4gDownload() + down);
                record.set4gUpload(record.get4gUpload() + up);
            }
            record.setTotalDownload(record.getTotalDownload() + down);
            record.setTotalUpload(record.getTotalUpload() + up);
        }
    }
}
