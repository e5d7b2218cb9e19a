/*
 * Device shadow for android.net.TrafficStats (the kernel's traffic counters of a phone), used by
 * the monitoring SDK's tests: the counters are this machine's real ones from /proc/net/dev, all
 * interfaces (loopback included) for the totals, rmnet/ccmni/wwan ones for mobile. The app under
 * test is the device's only app: its uid's counters are the totals, other uids are unsupported.
 */
package com.elrotra.doctor.host;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@Implements(TrafficStats.class)
public class ShadowDeviceTraffic {

    /** Sums column 0 (received bytes) or 8 (sent bytes) over the matching interfaces. */
    private static long sum(int column, boolean mobileOnly) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
            long total = 0;
            for (String line : lines.subList(2, lines.size())) {
                String[] parts = line.trim().split("[:\\s]+");
                if (!mobileOnly || parts[0].matches("(rmnet|ccmni|wwan).*")) {
                    total += Long.parseLong(parts[1 + column]);
                }
            }
            return total;
        } catch (IOException e) {
            return TrafficStats.UNSUPPORTED;
        }
    }

    @Implementation
    protected static long getTotalRxBytes() {
        return sum(0, false);
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return sum(8, false);
    }

    @Implementation
    protected static long getMobileRxBytes() {
        return sum(0, true);
    }

    @Implementation
    protected static long getMobileTxBytes() {
        return sum(8, true);
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return uid == android.os.Process.myUid() ? sum(0, false) : TrafficStats.UNSUPPORTED;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return uid == android.os.Process.myUid() ? sum(8, false) : TrafficStats.UNSUPPORTED;
    }
}
