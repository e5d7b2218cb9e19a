/*
 * Keeps one shared receiver that splits this app's UID byte counters from TrafficStats into Wi-Fi
 * and Ethernet totals, based on the stored network type. refreshNetworkType sets a baseline type
 * and the last-read counters. onReceive handles connectivity broadcasts: it times the gap from a
 * waiting broadcast to the next connected one, and charges bytes when the active type changes.
 * fillTrafficRecord charges the bytes not yet counted, copies the totals and connectTime into a
 * NetworkRecord, then zeroes the totals. All of these methods share the lastTx/lastRx baseline,
 * networkType and the public static flags.
 */
package com.cn21.ued.apm.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import com.cn21.ued.apm.model.NetworkRecord;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil.Logger;

@SuppressLint("MissingPermission")
public class NetworkTrafficReceiver extends BroadcastReceiver{

	/**
	 * Only one instance exists, and it keeps the Context passed to the first getInstance call.
	 */
	private static NetworkTrafficReceiver instance;

	private Context mContext;

	private NetworkTrafficReceiver(Context context){
		mContext = context;
	}

	/**
	 * Double-checked locking creates the instance once; any context passed on a later call is
	 * ignored.
	 */
	public static NetworkTrafficReceiver getInstance(Context context){
		if(instance==null){
			synchronized (NetworkTrafficReceiver.class) {
				if(instance==null){
					instance = new NetworkTrafficReceiver(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 流量开始时间
	 * */
	long startTime = 0L;
	/**
	 * 流量结束时间
	 * */
	long endTime = 0L;
	public static boolean sessionEnded = true;
	/**
	 * 等待中
	 * */
	public static boolean waitingForConnect = true;
	boolean connected = false;
	/**
	 * 当前的网络类型
	 * */
	private String networkType = "WIFI";

	/**
	 * Baseline counters: each charge adds cur minus last, then moves last up to cur, so no byte is
	 * counted twice.
	 */
	private long lastTxBytes = 0;
	private long lastRxBytes = 0;
	private long curTxBytes = 0;
	private long curRxBytes = 0;

	/**
	 * Running per-type totals since the last resetTrafficDeltas; mobile traffic is never added to
	 * them.
	 */
	private long wifiTxBytes = 0;
	private long wifiRxBytes = 0;
	private long ethernetTxBytes = 0;
	private long ethernetRxBytes = 0;

	/**
	 * When set, the next onReceive call does nothing except clear this flag.
	 */
	public static boolean ignoreNextChange;

	/**
	 * When a network is available, sets networkType and resets the baseline to the current
	 * counters, so bytes since the previous baseline are dropped. connectTime is cleared too. An
	 * unlisted type keeps the old networkType but still resets the baseline. With no available
	 * network nothing changes.
	 */
	public void refreshNetworkType(Context context){

		ConnectivityManager connMgr=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		ApplicationInfo appInfo = context.getApplicationInfo();

		NetworkInfo networkInfo=connMgr.getActiveNetworkInfo();//获取活动网络链接信息

		if(networkInfo!=null && networkInfo.isAvailable()){

			if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI){

				networkType="WIFI";

			}else if(networkInfo.getType()==ConnectivityManager.TYPE_MOBILE){

				networkType="MOBILE";

			}else if(networkInfo.getType()== ConnectivityManager.TYPE_ETHERNET){

				networkType="ETHERNET";
			}

			int uid = appInfo.uid;

			lastTxBytes = TrafficStats.getUidTxBytes(uid);

			lastRxBytes = TrafficStats.getUidRxBytes(uid);

			connectTime=0;

		}

	}

	/**
	 * Example: with networkType WIFI, lastTx 1000 and curTx 1500, wifiTxBytes grows by 500 and
	 * lastTx becomes 1500. This method never updates networkType. With no available network the
	 * counters are not read, but the record is still filled from the current totals.
	 */
	public NetworkRecord fillTrafficRecord(Context context, NetworkRecord record) {

		ConnectivityManager connMgr=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		ApplicationInfo appInfo = context.getApplicationInfo();

		NetworkInfo networkInfo=connMgr.getActiveNetworkInfo();//获取活动网络链接信息

		if(networkInfo!=null && networkInfo.isAvailable()){

			String nType = null;

			if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI){

				nType="WIFI";

			}else if(networkInfo.getType()==ConnectivityManager.TYPE_MOBILE){

				nType="MOBILE";
			}else if(networkInfo.getType()==ConnectivityManager.TYPE_ETHERNET){

				nType="ETHERNET";
			}

			int uid = appInfo.uid;

			curTxBytes = TrafficStats.getUidTxBytes(uid);

			curRxBytes = TrafficStats.getUidRxBytes(uid);

			// Both branches charge the delta to the previously stored networkType; lastTx/lastRx
			// then move to the current counters, so the next call counts only newer bytes.
			if(networkType.equals(nType)){
				if(networkType.equals("WIFI")){

					wifiTxBytes += (curTxBytes - lastTxBytes);

					wifiRxBytes += (curRxBytes - lastRxBytes);

				}else if(networkType.equals("MOBILE")){
					// 移动网络流量不累计
				}else if(networkType.equals("ETHERNET")){

					ethernetTxBytes += (curTxBytes - lastTxBytes);

					ethernetRxBytes += (curRxBytes - lastRxBytes);

				}
			}else{

				if(networkType.equals("WIFI")){

					wifiTxBytes += (curTxBytes - lastTxBytes);

					wifiRxBytes += (curRxBytes - lastRxBytes);

				}else if(networkType.equals("MOBILE")){
					// 移动网络流量不累计
				}else if(networkType.equals("ETHERNET")){

					ethernetTxBytes += (curTxBytes - lastTxBytes);

					ethernetRxBytes += (curRxBytes - lastRxBytes);

				}

			}

			lastTxBytes = curTxBytes;
			lastRxBytes = curRxBytes;

		}

		// 填充流量记录
		record.setWifiTxBytes(wifiTxBytes);
		record.setWifiRxBytes(wifiRxBytes);

		record.setConnectTime(connectTime);

		record.setEthernetTxBytes(ethernetTxBytes);
		record.setEthernetRxBytes(ethernetRxBytes);

		// Zeroing after the copy makes each record carry only the traffic since the previous call;
		// connectTime is left as it is.
		resetTrafficDeltas();

		return record;

	}

	long connectStartTime=0;

	long connectEndTime=0;

	long connectTime=0;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			if(ignoreNextChange) {
				ignoreNextChange = false;// 忽略下一次，因为手动调了一次
				return;
			}

			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){

				Logger.debug("uxSDK", "intent.getAction() is:->"+intent.getAction());

				ConnectivityManager connMgr=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo networkInfo=connMgr.getActiveNetworkInfo();//获取活动网络链接信息

				ApplicationInfo appInfo = context.getApplicationInfo();

				// The first broadcast after a completed timing only starts the clock, even if it
				// already reports a connection.
				if(waitingForConnect){

					connectStartTime= System.currentTimeMillis();
					waitingForConnect=false;
					return;
				}

				if(networkInfo==null)
					return;

				// Example: start stamped at 10000 ms and a connected broadcast at 10350 ms give
				// connectTime 350.
				if (networkInfo.isConnected()&& networkInfo.isAvailable()) {

					connected = true;
					waitingForConnect = true;

					connectEndTime = System.currentTimeMillis();//连接结束时间

					connectTime = connectEndTime - connectStartTime;

					Logger.debug("uxSDK", "connectTime is:->"+connectTime);

				}

				// Counters are read even when the broadcast reports no connection; they are only
				// charged below when the type changes.
				int uid = appInfo.uid;

				curTxBytes = TrafficStats.getUidTxBytes(uid);

				curRxBytes = TrafficStats.getUidRxBytes(uid);

				// Turns the stored type name back into its ConnectivityManager constant so it can
				// be compared with networkInfo.getType().
				String connectType = null;
				if(networkType.equals("WIFI"))
					connectType = ConnectivityManager.TYPE_WIFI+"";
				else if(networkType.equals("MOBILE"))
					connectType = ConnectivityManager.TYPE_MOBILE+"";
				else if(networkType.equals("ETHERNET"))
					connectType = ConnectivityManager.TYPE_ETHERNET+"";

				if(networkInfo.isAvailable() && connectType != null){

					// When the type is unchanged the baseline stays put, so the growing delta is
					// left for fillTrafficRecord.
					if(networkInfo.getType()!=Integer.parseInt(connectType)){

						String nType = null;

						// A switch to MOBILE adds the delta to the Wi-Fi totals and a switch to
						// ETHERNET adds it to the Ethernet totals. A switch to WIFI adds nothing.
						// In all cases the baseline moves forward.
						if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI){

							nType="WIFI";

						}else if(networkInfo.getType()==ConnectivityManager.TYPE_MOBILE){

							nType="MOBILE";

							wifiTxBytes += (curTxBytes - lastTxBytes);

							wifiRxBytes += (curRxBytes - lastRxBytes);

						}else if(networkInfo.getType()==ConnectivityManager.TYPE_ETHERNET){

							nType="ETHERNET";

							ethernetTxBytes += (curTxBytes - lastTxBytes);

							ethernetRxBytes += (curRxBytes - lastRxBytes);

						}

						lastTxBytes = curTxBytes;
						lastRxBytes = curRxBytes;

						// An unlisted type leaves nType null and keeps the previous networkType.
						if(nType!=null)
							networkType=nType;
					}

				}

			}

		} catch (Exception e) {
			// Every failure in the handler, including Errors, is logged so the broadcast never
			// throws.
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		} catch (Throwable e) {
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		}

	}

	/**
	 * Clears only the totals; the lastTx/lastRx baseline stays, so later deltas still start from
	 * the last counter read.
	 */
	public void resetTrafficDeltas() {

		wifiTxBytes = 0;
		wifiRxBytes = 0;

		ethernetTxBytes  = 0;
		ethernetRxBytes  = 0;
	}

	/**
	 * 获取应用的txbytes
	 * */
	public long getAppTxBytes(Context context) {

		ApplicationInfo appInfo =context.getApplicationInfo();

		int uid = appInfo.uid;

		// TrafficStats reports UNSUPPORTED (-1) when per-UID stats are not available on the
		// device.
		return TrafficStats.getUidTxBytes(uid);
	}

	/**
	 * 获取应用的rxbytes
	 * */
	public long getAppRxBytes(Context context) {

		ApplicationInfo appInfo =context.getApplicationInfo();

		int uid = appInfo.uid;

		return TrafficStats.getUidRxBytes(uid);
	}

	/**
	 * 获取手机自身产生的txbytes
	 * */
	public long getTotalTxBytes() {
		return TrafficStats.getTotalTxBytes();
	}

	/**
	 * 获取手机自身产生的rxbytes
	 * */
	public long getTotalRxBytes() {
		return TrafficStats.getTotalRxBytes();
	}

	/**
	 * 开始记录应用的流量
	 * */
	public void startRecording() {
		// Uses the Context held since the singleton was created. It snapshots app and device
		// counters into the start fields; stopRecording only stamps endTime.
		startTime = System.currentTimeMillis();
		startAppTxBytes = getAppTxBytes(mContext);
		startAppRxBytes = getAppRxBytes(mContext);
		startTotalTxBytes = getTotalTxBytes();
		startTotalRxBytes = getTotalRxBytes();
	}

	/**
	 * 停止记录应用的流量
	 * */
	public void stopRecording() {
		endTime = System.currentTimeMillis();

		sessionEnded = true;
	}


	long startAppTxBytes = 0;
	long startAppRxBytes = 0;

	long startTotalTxBytes = 0;
	long startTotalRxBytes = 0;

}
