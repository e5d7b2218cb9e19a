/*
 * Checks the traffic and network bookkeeping: TrafficMonitor updating the shared snapshot in
 * TrafficMonitor.deviceTraffic, and the two queues that turn records into report messages.
 * ShadowTrafficStats supplies the device counters that each call reads. Setup gives every test the
 * same readings (5000 and 1000 total, 300 and 100 mobile), a snapshot built from those same
 * numbers, and empty queues.
 */
package com.cn21.ued.apm;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.data.NetworkDataQueue;
import com.cn21.ued.apm.data.TrafficDataQueue;
import com.cn21.ued.apm.data.TrafficMonitor;
import com.cn21.ued.apm.model.AppTrafficRecord;
import com.cn21.ued.apm.model.NetworkRecord;
import com.cn21.ued.apm.model.TrafficSnapshot;
import com.cn21.ued.apm.report.proto.AppTrafficProto;
import com.cn21.ued.apm.report.proto.TrafficProto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The rules the traffic and network records rest on: which network a delta is charged to, the
 * speed samples, which apps a report keeps, and what it sends of the device snapshot.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficRulesTest {

    private TrafficSnapshot device;

    /**
     * Because the snapshot matches the shadow counters, the first delta in each test equals
     * exactly the counter change that test makes.
     */
    @Before
    public void counters() {
        // the agent's traffic sampler, if a test before started it, then leaves the counters and the queue alone
        AppState.networkType = "NO_NET";
        AppState.reportInterval = Long.MAX_VALUE;
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(300);
        ShadowTrafficStats.setMobileTxBytes(100);
        device = new TrafficSnapshot(5000, 1000, 300, 100);
        TrafficMonitor.deviceTraffic = device;
        AppState.trafficQueue.clear();
        AppState.networkQueue.clear();
    }

    @After
    public void restoreInterval() {
        AppState.reportInterval = 60000L;
    }

    /**
     * Type 1 charges the change in the total counters to Wi-Fi: 7000 - 5000 = 2000 received and
     * 1500 - 1000 = 500 sent.
     */
    @Test
    public void wifiDeltasComeFromTheTotalsMobileOnesFromTheMobileCounters() {
        ShadowTrafficStats.setTotalRxBytes(7000);
        ShadowTrafficStats.setTotalTxBytes(1500);
        TrafficMonitor.updateTraffic(1, 1);
        assertEquals(2000, device.getWifiRxTraffic());
        assertEquals(500, device.getWifiTxTraffic());

        // Type 4 uses the mobile counters instead: 800 - 300 = 500 received and 150 - 100 = 50
        // sent. The Wi-Fi sums stay at 2000.
        ShadowTrafficStats.setMobileRxBytes(800);
        ShadowTrafficStats.setMobileTxBytes(150);
        TrafficMonitor.updateTraffic(4, 4);
        assertEquals(500, device.get4gRxTraffic());
        assertEquals(50, device.get4gTxTraffic());
        assertEquals(2000, device.getWifiRxTraffic());

        // the mobile counters restart after a reconnect: nothing is taken off the 4G sums
        ShadowTrafficStats.setMobileRxBytes(200);
        ShadowTrafficStats.setMobileTxBytes(150);
        TrafficMonitor.updateTraffic(4, 4);
        assertEquals(500, device.get4gRxTraffic());
        assertEquals(50, device.get4gTxTraffic());

        // After a type 0 update the stored total is 7000, not the 9000 now on the counter.
        ShadowTrafficStats.setTotalRxBytes(9000);
        TrafficMonitor.updateTraffic(0, 0);
        assertEquals(7000, device.getTotalRxBytes());
    }

    @Test
    public void speedIsKilobytesPerSecondOfATwoSecondBeatAtMostTenSamples() {
        // Setting the last total 4096 below the counter gives a 4096-byte delta. Over a two-second
        // beat that is 4096 / 1024 / 2 = 2.0 KB/s. The unchanged Tx total adds no sample, so a
        // zero delta leaves its list empty.
        device.setLastTotalRxBytes(5000 - 4096);
        device.setLastTotalTxBytes(1000);
        TrafficMonitor.calculateSpeed(1);
        assertEquals(Arrays.asList(2.0), device.getWifiRxSpeeds());
        assertTrue(device.getWifiTxSpeeds().isEmpty());

        // Each step raises the counter by 1024 bytes, which is 0.5 KB/s per beat. After 12 type 3
        // calls the 3G list holds only 10 samples, and the Wi-Fi list keeps its single one.
        for (int i = 1; i <= 12; i++) {
            ShadowTrafficStats.setTotalRxBytes(5000 + i * 1024);
            TrafficMonitor.calculateSpeed(3);
        }
        assertEquals(10, device.get3gRxSpeeds().size());
        assertEquals(0.5, device.get3gRxSpeeds().get(0), 0);
        assertEquals(1, device.getWifiRxSpeeds().size());
    }

    /**
     * Builds an app record carrying only a package name and a Wi-Fi download, the two fields the
     * filter below reads.
     */
    private static AppTrafficRecord app(String packageName, long wifiDownload) {
        AppTrafficRecord record = new AppTrafficRecord();
        record.setPackageName(packageName);
        record.setWifiDownload(wifiDownload);
        return record;
    }

    @Test
    public void reportKeepsTheForegroundAppAndBusyAppsAndTheSnapshotMobileBytes() {
        // Report filtering: "fg" is kept as the foreground app despite its 10 bytes, and "busy" at
        // 3201 is kept while "quiet" at 3200 is dropped, so the cut lies between those two values.
        // The mobile bytes come from the snapshot (4000), not from the counter's 7, and enqueuing
        // resets the snapshot's Wi-Fi traffic to 0.
        ShadowTrafficStats.setMobileRxBytes(7);
        device.setMobileRxBytes(4000);
        device.setWifiRxTraffic(900);
        List<AppTrafficRecord> apps = new ArrayList<AppTrafficRecord>(Arrays.asList(
            app("fg", 10), app("quiet", 3200), app("busy", 3201)));
        TrafficDataQueue.enqueueTrafficData(1L, 3L, 3L, apps, 1, "fg", device);

        TrafficProto.TrafficData report = AppState.trafficQueue.get(0);
        List<String> kept = new ArrayList<String>();
        for (AppTrafficProto.AppTraffic app : report.getAppTrafficListList()) {
            kept.add(app.getPackageName());
        }
        assertEquals(Arrays.asList("fg", "busy"), kept);
        assertEquals(4000, report.getSystemTraffic().getMobileRxBytes());
        assertEquals(900, report.getSystemTraffic().getWifiRxTraffic());
        assertEquals(0, device.getWifiRxTraffic());

        // When the only app is a quiet, non-foreground one, nothing is queued and
        // AppState.otherTraffic is cleared to null.
        AppState.otherTraffic = "other";
        TrafficDataQueue.enqueueTrafficData(1L, 3L, 3L, Arrays.asList(app("quiet", 1)), 1, "fg", device);
        assertEquals(1, AppState.trafficQueue.size());
        assertNull(AppState.otherTraffic);
    }

    @Test
    public void mobileSampleWithoutSsidIsQueued() {
        // A session id is set first. A NetworkRecord with no SSID is then queued with an empty
        // SSID string.
        AppState.sessionId = "s1";
        NetworkDataQueue.enqueueNetworkData(RuntimeEnvironment.getApplication(), new NetworkRecord());
        assertEquals("", AppState.networkQueue.get(0).getSsid());
    }
}
