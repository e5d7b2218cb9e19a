/*
 * Holds the SDK's process-wide settings and runtime state as public static fields that other
 * classes read and write directly, with no accessors for most of them. Network type changes go
 * through setNetworkType, which notifies the registered listeners. Page and touch times are
 * written by the lifecycle code, and finished fragment visits are appended to fragmentData. The
 * queue lists are created once and never reassigned, so any code that locks on them always shares
 * the same monitor.
 */
package com.cn21.ued.apm.config;

import android.content.Context;

import com.cn21.ued.apm.listener.NetworkStateListener;
import com.cn21.ued.apm.model.proto.behavior.PageBehaviorFactory;
import com.cn21.ued.apm.model.proto.block.BlockDataFactory;
import com.cn21.ued.apm.model.proto.event.CustomEventFactory;
import com.cn21.ued.apm.report.proto.NetworkProto;
import com.cn21.ued.apm.report.proto.TrafficProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's shared state for one process: settings, session, page marks and times, and the
 * queues of built records that the data thread drains. Each queue is its own lock.
 */
public class AppState {

    /** 监控服务器地址，系统属性 uxsdk.server 可改写 */
    public static String serverUrl = System.getProperty("uxsdk.server", "http://127.0.0.1:18200");

    public static Context appContext;
    public static boolean agentStarted = false;
    public static boolean uploadEnabled = true;
    public static boolean activityTracking = true;
    public static boolean logEnabled = false;
    public static boolean cloudLogEnabled = false;
    public static boolean isHm = false;
    public static boolean isTv = false;
    public static boolean uxHostsEnabled = true;

    // 会话
    public static String sessionId;
    public static boolean hasSession = false;
    public static boolean forceUpload = false;
    /**
     * EventDispatcher subtracts this from a request's start and end times before enqueueing, e.g.
     * start 10000 with delta 500 is passed on as 9500.
     */
    public static long serverTimeDelta = 0L;
    public static int appId;
    public static String userId;
    public static String deviceId;
    public static String appSecret = "";
    public static String publicKey;
    public static boolean userSaved = false;
    public static String proxyHost;
    /**
     * -1 until a proxy port is set.
     */
    public static int proxyPort = -1;

    // 网络
    public static String networkType;
    /**
     * Copy-on-write, so setNetworkType iterates a snapshot and a listener may add or remove
     * listeners inside onNetworkChanged without a ConcurrentModificationException.
     */
    private static final List<NetworkStateListener> networkListeners = new CopyOnWriteArrayList<NetworkStateListener>();

    // 可视化
    private static boolean viewCrawler = true;
    public static boolean viewCrawlerStarted = false;
    public static boolean visualizationBusy = false;
    public static String webSocketUrl;
    public static String visualizationUrl;

    // 页面
    public static long resumeTime;
    public static long pauseTime;
    public static long backgroundStartTime;
    public static long foregroundTime = -1L;
    /**
     * Stays -1 until the first ACTION_DOWN passes through FragmentLifecycleRegistry.dispatchTouch,
     * which stores the wall-clock time here.
     */
    public static long lastTouchTime = -1L;
    public static long backgroundTime;
    public static boolean wasInBackground = false;
    /**
     * Atomic, so the flag can be tested and set as one step from more than one thread.
     */
    public static AtomicBoolean pendingForeground = new AtomicBoolean(false);
    public static String pageMark = "";
    public static String prePageMark;
    public static String pageId;
    public static String prePageId;
    public static String pageInfo;
    public static String prePageInfo;
    public static String pageExtra;
    public static String touchXy = "";
    /**
     * Each ended fragment visit appends its report string followed by "@" while holding this
     * buffer's monitor, so a reader that takes the same monitor sees only whole entries.
     */
    public static final StringBuffer fragmentData = new StringBuffer();
    /**
     * A plain HashMap with no locking of its own, so callers on different threads must coordinate
     * access themselves.
     */
    public static Map<String, Long> customEventStartTimes = new HashMap<String, Long>();

    // 设备
    public static String deviceExtra;
    public static String processStat;
    public static int screenHeight;
    public static int screenWidth;
    public static double screenInches;

    // 流量
    public static boolean recordWifiTraffic = true;
    public static long reportInterval = 60000L;
    public static int trafficReportCount;
    public static String otherTraffic;

    // 截图
    public static Thread screenshotThread;
    public static boolean screenshotRunning = false;

    public static final List<String> randomItems = new ArrayList<String>();

    // 待上报的数据
    public static final List<CustomEventFactory> eventQueue = new ArrayList<CustomEventFactory>();
    public static final List<BlockDataFactory> blockQueue = new ArrayList<BlockDataFactory>();
    public static final List<PageBehaviorFactory> behaviorQueue = new ArrayList<PageBehaviorFactory>();
    public static final List<NetworkProto.NetworkData> networkQueue = new ArrayList<NetworkProto.NetworkData>();
    public static final List<TrafficProto.TrafficData> trafficQueue = new ArrayList<TrafficProto.TrafficData>();

    /**
     * A change of value is handed to every listener as (old, new).
     */
    public static void setNetworkType(String type) {
        // The old value is captured before assignment so listeners receive both sides of the
        // change.
        String old = networkType;
        networkType = type;
        // Null-safe comparison: null to "wifi" notifies, "wifi" to "wifi" and null to null do not.
        // Listeners run on the caller's thread, in registration order.
        if (old == null ? type != null : !old.equals(type)) {
            for (NetworkStateListener listener : networkListeners) {
                listener.onNetworkChanged(old, type);
            }
        }
    }

    public static void addNetworkListener(NetworkStateListener listener) {
        // A listener already present (by equals) is not added again, so it is called once per
        // change.
        if (!networkListeners.contains(listener)) {
            networkListeners.add(listener);
        }
    }

    public static void removeNetworkListener(NetworkStateListener listener) {
        // Removing a listener that was never added does nothing.
        networkListeners.remove(listener);
    }

    public static boolean isViewCrawler() {
        return viewCrawler;
    }

    public static void clearViewCrawler() {
        viewCrawler = false;
    }

    public static void setUxHostsEnabled(boolean enabled) {
        uxHostsEnabled = enabled;
    }
}
