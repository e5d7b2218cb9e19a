/*
 * Keeps one device-wide TrafficSnapshot, deviceTraffic, and adds to it from the Android
 * TrafficStats counters for each network type. updateTraffic computes the bytes since the last
 * call and adds them to the running Wi-Fi, 4G, 3G or 2G totals. calculateSpeed turns the byte
 * change since its own last call into KB/s samples, keeping at most ten per list. Both methods
 * lock deviceTraffic while reading and writing it. TrafficDataQueue later reads the snapshot and
 * clears it. netType 1 is treated as Wi-Fi, 2 to 4 as mobile generations, and 0 as no network.
 */
package com.cn21.ued.apm.data;

import android.net.TrafficStats;

import com.cn21.ued.apm.model.TrafficSnapshot;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Only static state and methods; no instances are created.
 */
public class TrafficMonitor {

	/**
	 * The baseline counters are taken when the class loads, so the first updateTraffic measures
	 * traffic from that moment.
	 */
	public static TrafficSnapshot deviceTraffic = new TrafficSnapshot(
			TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
			TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes());

	// 固定使用'.'作小数点，保证格式化结果能被Double.valueOf解析
	private static DecimalFormat speedFormat = new DecimalFormat("0.00",
			new DecimalFormatSymbols(Locale.US));

	/**
	 * netType 0 returns before any counter is read, so the baseline stays at its last value.
	 */
	public static void updateTraffic(int netType_mode, int netType) {
		if (netType == 0) {
			return;
		}

		try {

			// The snapshot is rebuilt from the current counters if it was set to null, which makes
			// this call a fresh baseline.
			if (deviceTraffic == null) {
				deviceTraffic = new TrafficSnapshot(TrafficStats
						.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
						TrafficStats.getMobileRxBytes(), TrafficStats
								.getMobileTxBytes());
			}

			synchronized (deviceTraffic) {
				long totalRx = 0L;
				long totalTx = 0L;

				long phoneRx = 0L;
				long phoneTx = 0L;

				phoneRx = TrafficStats.getMobileRxBytes();
				phoneTx = TrafficStats.getMobileTxBytes();
				totalRx = TrafficStats.getTotalRxBytes();
				totalTx = TrafficStats.getTotalTxBytes();

				// 此期间流量
				long rxDelta = -1;
				long txDelta = -1;
				// Wi-Fi uses the total counters, and types 2 to 4 use the mobile counters.
				// Example: stored totalRx 10000, current totalRx 15000, netType 1 gives rxDelta
				// 5000. Any netType of 5 or more leaves both deltas at -1, so the guard below
				// returns.
				if (netType == 1) {
					rxDelta = totalRx - deviceTraffic.getTotalRxBytes();
					txDelta = totalTx - deviceTraffic.getTotalTxBytes();
				} else if (netType < 5 && netType > 1) {
					rxDelta = phoneRx - deviceTraffic.getMobileRxBytes();
					txDelta = phoneTx - deviceTraffic.getMobileTxBytes();
				}

				// 存总数据
				deviceTraffic.setTotalRxBytes(totalRx);
				deviceTraffic.setTotalTxBytes(totalTx);
				// 存手机流量实时数据
				deviceTraffic.setMobileRxBytes(phoneRx);
				deviceTraffic.setMobileTxBytes(phoneTx);

				LogUtil.Logger.debug("uxSDK", "totalRxBytes:" + totalRx);
				LogUtil.Logger.debug("uxSDK", "totalTxBytes:" + totalTx);
				LogUtil.Logger.debug("uxSDK", "mobileRxBytes:" + phoneRx);
				LogUtil.Logger.debug("uxSDK", "mobileTxBytes:" + phoneTx);

				// Any unavailable counter or negative delta (e.g. counters restarted after a
				// reconnect) skips this interval; the new counters are already the baseline.
				if (deviceTraffic.getTotalRxBytes() <= 0
						|| deviceTraffic.getTotalTxBytes() <= 0
						|| rxDelta < 0
						|| txDelta < 0
						|| phoneRx < 0
						|| phoneTx < 0
						|| totalRx < phoneRx
						|| totalTx < phoneTx) {
					LogUtil.Logger.debug("uxSDK",
							"TotalTraffic acquisition failure");
					return;
				}

				LogUtil.Logger.debug("uxSDK", "totalRx:" + rxDelta);
				LogUtil.Logger.debug("uxSDK", "totalTx:" + txDelta);

				// Each case adds the interval delta to its running total.
				switch (netType) {

				case 1:
					deviceTraffic.setWifiRxTraffic(
							rxDelta + deviceTraffic.getWifiRxTraffic());
					deviceTraffic.setWifiTxTraffic(
							txDelta + deviceTraffic.getWifiTxTraffic());
					break;

				case 4:
					deviceTraffic.set4gRxTraffic(
							rxDelta + deviceTraffic.get4gRxTraffic());
					deviceTraffic.set4gTxTraffic(
							txDelta + deviceTraffic.get4gTxTraffic());
					break;

				case 3:
					deviceTraffic.set3gRxTraffic(
							rxDelta + deviceTraffic.get3gRxTraffic());
					deviceTraffic.set3gTxTraffic(
							txDelta + deviceTraffic.get3gTxTraffic());
					break;

				case 2:
					deviceTraffic.set2gRxTraffic(
							rxDelta + deviceTraffic.get2gRxTraffic());
					deviceTraffic.set2gTxTraffic(
							txDelta + deviceTraffic.get2gTxTraffic());

					break;
				}

				LogUtil.Logger.debug("uxSDK",
						"deviceTrafficModel:" + deviceTraffic.toString());
			}

		} catch (Exception e) {
			LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		} catch(Throwable tr){
			LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(tr));
		}

	}

	/**
	 * The speed is the byte change in the device totals since the last call, divided by a fixed
	 * 2000 ms. Example: 4096 bytes gives 1000*4096/2000.0 = 2048 B/s, which formatSpeed turns into
	 * 2.0 KB/s. The result is correct only if calls come about two seconds apart.
	 */
	public static void calculateSpeed(int netType) {

		long totalRx = 0L;
		long totalTx = 0L;

		try {

			if (netType == 0) {
				LogUtil.Logger.debug("uxSDK", "netType ->" + netType);
				return;
			}
			LogUtil.Logger.debug("uxSDK", "Calculating deviceTraffic -> "
					+ netType);

			synchronized (deviceTraffic) {
				totalRx = TrafficStats.getTotalRxBytes();
				totalTx = TrafficStats.getTotalTxBytes();

				long totalRxSpeedTemp = totalRx- deviceTraffic.getLastTotalRxBytes();
				long totalTxSpeedTemp = totalTx- deviceTraffic.getLastTotalTxBytes();

				double totalRxSpeed = 1000 * totalRxSpeedTemp / 2000.0;
				double totalTxSpeed = 1000 * totalTxSpeedTemp / 2000.0;

				LogUtil.Logger.debug("uxSDK", "totalRxSpeed -> " + formatSpeed(totalRxSpeed));
				LogUtil.Logger.debug("uxSDK", "totalTxSpeed -> " + formatSpeed(totalTxSpeed));

				// The last totals are updated before the switch, so a sample that is skipped still
				// moves the starting point forward.
				deviceTraffic.setLastTotalRxBytes(totalRx);
				deviceTraffic.setLastTotalTxBytes(totalTx);

				switch (netType) {

				case 1:
					// Only positive speeds are kept, and each list holds at most 10 entries; later
					// samples are dropped until TrafficDataQueue clears the snapshot.
					if (totalRxSpeed > 0
							&& deviceTraffic
									.getWifiRxSpeeds().size() < 10) {
						deviceTraffic.getWifiRxSpeeds().add(
								formatSpeed(totalRxSpeed));
					}
					if (totalTxSpeed > 0
							&& deviceTraffic
									.getWifiTxSpeeds().size() < 10) {
						deviceTraffic.getWifiTxSpeeds().add(
								formatSpeed(totalTxSpeed));
					}

					break;

				case 4:
					if (totalRxSpeed > 0
							&& deviceTraffic
									.get4gRxSpeeds().size() < 10) {
						deviceTraffic.get4gRxSpeeds().add(
								formatSpeed(totalRxSpeed));
					}

					if (totalTxSpeed > 0
							&& deviceTraffic
									.get4gTxSpeeds().size() < 10) {
						deviceTraffic.get4gTxSpeeds().add(
								formatSpeed(totalTxSpeed));
					}

					break;

				case 3:
					if (totalRxSpeed > 0
							&& deviceTraffic
									.get3gRxSpeeds().size() < 10) {
						deviceTraffic.get3gRxSpeeds().add(
								formatSpeed(totalRxSpeed));
					}
					if (totalTxSpeed > 0 && deviceTraffic.get3gTxSpeeds().size() < 10) {
						deviceTraffic.get3gTxSpeeds().add(
								formatSpeed(totalTxSpeed));
					}

					break;

				case 2:
					if (totalRxSpeed > 0 && deviceTraffic.get2gRxSpeeds().size() < 10) {
						deviceTraffic.get2gRxSpeeds().add(
								formatSpeed(totalRxSpeed));
					}
					if (totalTxSpeed > 0 && deviceTraffic.get2gTxSpeeds().size() < 10) {
						deviceTraffic.get2gTxSpeeds().add(
								formatSpeed(totalTxSpeed));
					}

					break;

				// Any netType not from 1 to 4 records no sample, but the last totals were already
				// updated above.
				default:
					LogUtil.Logger.warn("uxSDK", "default and netType wrong !");
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		} catch(Throwable t){
			LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
		}

	}

	/**
	 * Converts B/s to KB/s and rounds to two decimals with the US-symbol "0.00" pattern before
	 * parsing back to a double. Example: 2048 gives "2.00", which becomes 2.0. Any failure returns
	 * 0, and calculateSpeed never stores that value, since it only keeps positive speeds.
	 */
	private static double formatSpeed(double speed) {
		try {
			return Double.valueOf(speedFormat.format(speed / 1024));
		}catch (Throwable e){
			LogUtil.Logger.error("uxSDK","uxSDK:------> showDoubleSpeed exception:"+CommonUtils.stackTraceToString(e));
			return 0;
		}
	}

}
