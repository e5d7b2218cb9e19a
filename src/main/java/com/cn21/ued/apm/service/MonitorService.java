/*
 * Samples the network environment in the background. onCreate starts listening to wifi RSSI
 * changes and primes the traffic receiver's network type; the first start command launches one
 * daemon thread that enqueues a sample() record and sleeps for the report interval, until
 * interrupted. Each sample reads connection type, operator, wifi details, local IP, device byte
 * counters, the app traffic since the previous sample and the TCP connect time to a randomly
 * picked URL.
 */
package com.cn21.ued.apm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.connect.PingTask;
import com.cn21.ued.apm.data.NetworkDataQueue;
import com.cn21.ued.apm.model.NetworkRecord;
import com.cn21.ued.apm.result.TcpConnectResult;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.DeviceNetUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.RandomPicker;
import com.cn21.ued.apm.util.UrlInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络环境采样服务：启动时及每个上报周期采一次网络环境（类型、地址、信号、计数、到一个已请求URL的连接耗时），加入网络数据队列
 */
@SuppressLint("MissingPermission")
public class MonitorService extends Service {

    /** 两次采样之间的信号强度，本身也是锁 */
    public static final List<Integer> rssiList = new ArrayList<Integer>();

    /**
     * Set by the first onStartCommand and cleared in onDestroy; later start commands find it
     * non-null and spawn no second thread.
     */
    private Thread sampler;

    private final BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (rssiList) {
                // Appends under the list's own monitor, since the list is static and serves as its
                // own lock; -1 is stored when the extra is missing.
                rssiList.add(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(rssiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        NetworkTrafficReceiver.getInstance(this).refreshNetworkType(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sampler == null) {
            sampler = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Samples at once, then every AppState.reportInterval milliseconds; the
                        // interval is reread each round, so a change applies from the next sleep.
                        while (!Thread.currentThread().isInterrupted()) {
                            NetworkDataQueue.enqueueNetworkData(MonitorService.this, sample());
                            Thread.sleep(AppState.reportInterval);
                        }
                    } catch (InterruptedException e) {
                        LogUtil.Logger.debug("uxSDK", "------> MonitorService stopped");
                    } catch (Throwable t) {
                        LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
                    }
                }
            }, "uxSDK-monitor");
            sampler.setDaemon(true);
            sampler.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and restarts sampling.
        return START_STICKY;
    }

    /**
     * One sample of the network environment.
     */
    NetworkRecord sample() {
        NetworkRecord record = new NetworkRecord();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Without an active network the type and subtype stay unset and the wifi block is skipped.
        if (info != null) {
            record.setNetworkType(info.getType());
            record.setNetworkSubtype(info.getSubtype());
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            record.setOperatorName(tm.getNetworkOperatorName());
        }
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wm == null ? null : wm.getConnectionInfo();
            if (wifi != null) {
                record.setSsid(wifi.getSSID());
                record.setBssid(wifi.getBSSID());
                record.setStrength(wifi.getRssi());
                // Maps the RSSI into 5 levels, 0 to 4.
                record.setSignalLevel(WifiManager.calculateSignalLevel(wifi.getRssi(), 5));
                record.setLinkSpeed(wifi.getLinkSpeed());
                // getFrequency exists only from API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    record.setFrequency(wifi.getFrequency());
                }
            }
        }
        record.setIpAddress(DeviceNetUtils.getLocalIp(this));
        record.setTotalRxBytes(TrafficStats.getTotalRxBytes());
        record.setTotalTxBytes(TrafficStats.getTotalTxBytes());
        record.setMobileRxBytes(TrafficStats.getMobileRxBytes());
        record.setMobileTxBytes(TrafficStats.getMobileTxBytes());
        // 本次采样的应用流量，再以当前计数为下一次的起点
        NetworkTrafficReceiver.getInstance(this).fillTrafficRecord(this, record);
        NetworkTrafficReceiver.getInstance(this).refreshNetworkType(this);

        // 到一个应用请求过的地址的TCP连接耗时
        String url = RandomPicker.randomItem();
        // No URL yet means no connect check, and pingTime stays unset.
        if (!CommonUtils.isEmptyString(url)) {
            UrlInfo urlInfo = new UrlInfo(url);
            TcpConnectResult ping = new PingTask(this, urlInfo.getHost(), null, urlInfo.getPort()).runPing();
            // Only the first attempt counts, and only without an error: details starting with rtt
            // 38 and error null give pingTime 38, while an error there leaves pingTime unset.
            if (ping != null && ping.details != null && ping.details.size() > 0
                    && ping.details.get(0) != null && ping.details.get(0).error == null) {
                record.setPingTime(ping.details.get(0).rtt);
            }
        }
        // Stamped last, after the connect check, so it marks when the sample finished.
        record.setTimestamp(System.currentTimeMillis());
        return record;
    }

    @Override
    public void onDestroy() {
        if (sampler != null) {
            sampler.interrupt();
            sampler = null;
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(rssiReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
