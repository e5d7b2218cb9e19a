/*
 * Static entry point of a monitoring agent: startAgent runs only in the main process and only when
 * uploading is enabled, reads options from a UEDAgent.UXController context, and then, once per
 * process under initLock, starts the InitDataThread and registers lifecycle callbacks, broadcast
 * receivers, services and a network listener. Activity hooks (onResumeTracking, trackTouchEvent,
 * onPauseTracking) write page, timing and touch fields into the shared AppState. Custom events go
 * to the CustomEventData queue, and netDiagnose runs ping and trace route tasks that a shared
 * Timer cancels after a timeout. The static receivers and data threads created here are torn down
 * by release and by unregisterReceivers, which runs when viewCrawlerHandler gets message 1.
 */
package com.cn21.ued.apm.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.cn21.ued.apm.callback.ActivityLifecycleTracker;
import com.cn21.ued.apm.callback.TaskCallback;
import com.cn21.ued.apm.collector.AppInfoCollector;
import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.connect.BaseTask;
import com.cn21.ued.apm.connect.PingTask;
import com.cn21.ued.apm.connect.TraceRouteTask;
import com.cn21.ued.apm.data.CustomEventData;
import com.cn21.ued.apm.data.FragmentTracker;
import com.cn21.ued.apm.data.PageBehaviorData;
import com.cn21.ued.apm.lifecycle.FragmentLifecycleRegistry;
import com.cn21.ued.apm.listener.NetworkStateListener;
import com.cn21.ued.apm.receiver.BatteryReceiver;
import com.cn21.ued.apm.receiver.NetworkStateReceiver;
import com.cn21.ued.apm.receiver.NetworkTypeReceiver;
import com.cn21.ued.apm.result.ResultBase;
import com.cn21.ued.apm.service.MonitorService;
import com.cn21.ued.apm.service.NetworkTrafficReceiver;
import com.cn21.ued.apm.service.UxService;
import com.cn21.ued.apm.setup.StartupInitializer;
import com.cn21.ued.apm.thread.InitDataThread;
import com.cn21.ued.apm.timer.TimerThread;
import com.cn21.ued.apm.util.monitor.MonitorManager;
import com.cn21.ued.apm.util.database.UxDatabase;
import com.cn21.ued.apm.util.text.StringTruncator;
import com.cn21.ued.apm.worker.WorkerFactory;
import com.cn21.ued.apm.worker.WorkerTask;
import com.cn21.ued.visual.crawler.ViewCrawler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AgentController {


    /**
     * Created by startDataThread or by the network listener, and cleared by release or when the
     * upload criteria fail; getDataThread returns it as is, so callers may see null.
     */
    private static InitDataThread initDataThread = null;
    /**
     * Wraps initDataThread with a 0L argument and is started before it; release interrupts it and
     * drops the reference.
     */
    private static TimerThread timerThread = null;
    /**
     * Receiver instances kept so unregisterReceivers can pass the same objects back to
     * unregisterReceiver; each is created only while its field is null.
     */
    private static NetworkTypeReceiver networkReceiver = null;
    private static NetworkTrafficReceiver uxServiceReceiver = null;
    private static NetworkStateReceiver connectivityWatcher = null;
    private static BatteryReceiver batteryReceiver = null;

    /**
     * True while a delayed ViewCrawler run is posted, so repeated multi-pointer move events post
     * it only once; it is reset when the pointer count drops below three.
     */
    private static boolean viewCrawlerScheduled = false;

    /** 网络诊断的超时 */
    private static final Timer diagnoseTimer = new Timer("uxSDK-diagnose", true);

    /**
     * Guards the check-and-set of AppState.agentStarted together with the whole start sequence, so
     * two concurrent startAgent calls cannot both initialize.
     */
    private static final Object initLock = new Object();

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class; it
     * runs the delayed ViewCrawler posted on a multi-touch, and message 1 unregisters the
     * broadcast receivers.
     */
    @SuppressLint("HandlerLeak")
    public static Handler viewCrawlerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    unregisterReceivers();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Acts only on a change from an unusable to a usable network type, and only when the agent has
     * started but has no session id yet; it then makes sure an init thread exists and asks it for
     * a session.
     */
    private static NetworkStateListener networkStateListener = new NetworkStateListener() {
        public void onNetworkChanged(String oldState, String newState) {
            if (!isUsableValue(oldState) && isUsableValue(newState)) {
                if (AppState.appContext != null && AppState.agentStarted &&
                        CommonUtils.isEmptyString(AppState.sessionId)) {
                    if (null != initDataThread) {
                        LogUtil.Logger.info("uxSDK", "initDataThread.getState()------> " + initDataThread.getState());
                    }
                    // A terminated Thread cannot be started again, so a finished init thread is
                    // replaced with a new one.
                    if (null == initDataThread || initDataThread.getState() == Thread.State.TERMINATED) {
                        LogUtil.Logger.info("uxSDK", "------> initDataThread == null");
                        initDataThread = new InitDataThread(AppState.appContext);
                        if (!initDataThread.isAlive()) {
                            initDataThread.start();
                        }
                    }
                    // The session is requested only when there is no session id and hasSession is
                    // false, so a session that is already being set up is not requested twice.
                    if (CommonUtils.isEmptyString(AppState.sessionId) && !AppState.hasSession) {
                        LogUtil.Logger.info("uxSDK", "------> From no network to network，session is null，to request session !");
                        initDataThread.requestSession();
                    }
                }
            }
        }
    };

    /**
     * For example, "WIFI" is usable, while null, "NO_NET", "NO_PERMISSION" and "UNKNOWN" are not.
     */
    private static boolean isUsableValue(final String networkType) {
        return networkType != null && !"NO_PERMISSION".equals(networkType) && !"NO_NET".equals(networkType) && !"UNKNOWN".equals(networkType);
    }

    /**
     * Any failure from AppInfoCollector.init is logged together with the context's class name, not
     * thrown to the caller.
     */
    public static void initAppCallbacks(Context context) {
        try {
            AppInfoCollector.init(context);
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", context.getClass().getName() + " init ！\n" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Calls the current InitDataThread directly, so it relies on startAgent or the network
     * listener having set the field first.
     */
    public static void flushInitData() {
        initDataThread.flush();
    }

    /**
     * The network listener is removed first so that a network change during shutdown cannot create
     * a new init thread; the timer thread is then interrupted, and the init thread is released
     * last.
     */
    static void release() {
        try {
            AppState.removeNetworkListener(networkStateListener);
            if (timerThread != null) {
                timerThread.interrupt();
                timerThread = null;
            }
            if (null != initDataThread) {
                LogUtil.Logger.info("uxSDK", "initDataThread.getState()------> " + initDataThread.getState());
            }
            // A thread that was created but never started is in state NEW and is not alive, so it
            // is neither released nor cleared here.
            if (initDataThread != null && (initDataThread.isAlive() || initDataThread.getState() == Thread.State.RUNNABLE)) {
                initDataThread.release();
                initDataThread = null;
            }
            LogUtil.Logger.info("uxSDK", "------> Shutdown uxSDK monitoring system ！<------");
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", "------>  release error ！<------\n" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Stamps the resume time, clears the fragment touch and pause marks, and then decides whether
     * this resume is a return from the background or an ordinary page change.
     */
    public static void onResumeTracking(Context context) {
        try {
            AppState.resumeTime = System.currentTimeMillis();
            AppInfoCollector.onResume(context);
            FragmentTracker.lastResumeMark = "";
            FragmentTracker.lastPauseMark = "";
            FragmentTracker.currentFragment = null;
            // This counts as a return to the foreground only after at least 30 s in the
            // background: backgroundStartTime 1000 with resume at 32000 gives 31000 ≥ 30000, so a
            // session is requested; resume at 20000 gives 19000 and takes the else branch.
            if (!AppState.wasInBackground
                    && AppState.backgroundStartTime > 0
                    && (AppState.resumeTime - AppState.backgroundStartTime) >= 30 * 1000L) {
                LogUtil.Logger.debug("uxSDK", "UedApplicaionData.t-->" + AppState.backgroundStartTime);
                AppState.wasInBackground = true;
                LogUtil.Logger.info("uxSDK", "------> Application come to foreground ！");
                if (null != initDataThread) {
                    LogUtil.Logger.info("uxSDK", "initDataThread.getState()------> " + initDataThread.getState());
                }
                if (null != initDataThread && AppState.appContext != null && AppState.agentStarted) {
                    LogUtil.Logger.info("uxSDK", "------> come back to foreground，to request session ！");
                    initDataThread.requestSession();
                }
            } else {
                // On an ordinary resume the current page becomes the previous one before pageMark
                // is overwritten below; after a return from the background the previous-page chain
                // is left unchanged.
                AppState.prePageMark = AppState.pageMark;
                AppState.prePageId = AppState.pageId;
                LogUtil.Logger.debug("uxSDK", "prePageMark -->" + AppState.prePageMark);
            }
            AppState.pageMark = context.getClass().getName();
            LogUtil.Logger.debug("uxSDK", "pageMark -->" + AppState.pageMark);
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", " onResume error ！\n" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Needs API 16 or later, non-null arguments and the view crawler enabled in AppState;
     * otherwise it does nothing.
     */
    private static void handleViewCrawlerTouch(final Context context, final MotionEvent ev) {
        if (Build.VERSION.SDK_INT < 16 || context == null || ev == null || !AppState.isViewCrawler()) {
            return;
        }
        try {
            final int count = ev.getPointerCount();
            LogUtil.Logger.debug("uxSDK", "ev.getPointerCount() --> " + count);
            // A touch with three or more pointers held for 3 seconds starts the view crawler
            if (count >= 3 && viewCrawlerHandler != null) {
                // removeCallbacks matches the Runnable by identity, so cancelling a pending run
                // relies on ViewCrawler.getInstance returning the same object that was posted.
                if (!viewCrawlerScheduled) {
                    viewCrawlerHandler.postDelayed(ViewCrawler.getInstance(context), 3000);
                    viewCrawlerScheduled = true;
                }
            } else {
                viewCrawlerHandler.removeCallbacks(ViewCrawler.getInstance(context));
                viewCrawlerScheduled = false;
            }
        } catch (final Exception e) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * On ACTION_DOWN it appends "x,y" to two colon-separated lists: a first tap at (10.0,20.0)
     * gives "10.0,20.0", and a second tap at (5.0,6.0) gives "10.0,20.0:5.0,6.0". onPauseTracking
     * clears touchXy, and onResumeTracking clears the fragment list.
     */
    static void trackTouchEvent(Context context, final MotionEvent ev) {
        try {
            handleViewCrawlerTouch(context, ev);
            LogUtil.Logger.debug("uxSDK", "ev.getAction() -> " + ev.getAction());
            if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
                String xy = ev.getX() + "," + ev.getY();
                LogUtil.Logger.debug("uxSDK", "xy ->" + xy);
                if (CommonUtils.isEmptyString(AppState.touchXy)) {
                    AppState.touchXy = xy;
                } else {
                    AppState.touchXy = AppState.touchXy + ":" + xy;
                }
                synchronized (FragmentTracker.lastResumeMark) {
                    if (CommonUtils.isEmptyString(FragmentTracker.lastResumeMark)) {
                        FragmentTracker.lastResumeMark = xy;
                    } else {
                        FragmentTracker.lastResumeMark = FragmentTracker.lastResumeMark + ":" + xy;
                    }
                    LogUtil.Logger.debug("uxSDK", "FragmentData.XY -> " + FragmentTracker.lastResumeMark);
                }
            }
            LogUtil.Logger.debug("uxSDK", "UedApplicaionData.tagXY ->" + AppState.touchXy);
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", "------> dispatchTouchEvent error !\n" + CommonUtils.stackTraceToString(t));
        }
        // This runs outside the try block, so the event still reaches the fragment registry when
        // recording the touch fails.
        dispatchTouchToViewCrawler((Activity) context, ev);
    }

    /**
     * Only the call that changes pendingForeground from true to false stamps foregroundTime; later
     * calls do nothing until the flag is set again, and calls with isForeground false never touch
     * it.
     */
    static void updateForegroundFlag(final Context context, final boolean isForeground) {
        if (isForeground && AppState.pendingForeground.compareAndSet(true, false)) {
            AppState.foregroundTime = System.currentTimeMillis();
        }
    }

    /**
     * Does nothing on API 11 and below.
     */
    private static void dispatchTouchToViewCrawler(final Activity activity, final MotionEvent ev) {
        try {
            if (Build.VERSION.SDK_INT <= 11) {
                return;
            }
            final boolean consumed = FragmentLifecycleRegistry.getInstance().dispatchTouch(activity, ev);
            // When the registry reports the touch as consumed, a synthetic ACTION_CANCEL at the
            // same point and time is sent through the same registry; obtain takes the event from a
            // pool, so it is recycled after dispatch.
            if (consumed) {
                final long now = SystemClock.uptimeMillis();
                final MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0);
                cancelEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                FragmentLifecycleRegistry.getInstance().dispatchTouch(activity, cancelEvent);
                cancelEvent.recycle();
            }
        } catch (NullPointerException e) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Writes the page's behaviour record, then resets the per-page touch list and timing stamps so
     * that the next page starts empty.
     */
    public static void onPauseTracking(Context context) {
        try {
            AppInfoCollector.onPause(context);
            AppState.pauseTime = System.currentTimeMillis();
            PageBehaviorData.writeBehavior(context);
            AppState.lastTouchTime = -1L;
            AppState.foregroundTime = -1L;
            AppState.touchXy = "";
            LogUtil.Logger.debug("uxSDK", "FragmentData.preFMark -> " + FragmentTracker.lastPauseMark);
            // A screenshot is uploaded only in UXTestMode on WIFI, and only when a session exists,
            // visualization is not busy and the database has no record yet for this page.
            if ("UXTestMode".equals(ApmPrefs.getUxMode()) && "WIFI".equals(AppState.networkType)) {
                if (!CommonUtils.isEmptyString(AppState.sessionId) && !AppState.visualizationBusy && !UxDatabase.hasPageInfo(context, AppState.pageMark, null)) {
                    ScreenshotUploader.getInstance().uploadScreenshot((Activity) context, AppState.pageMark);
                }
            }
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", " onPause error ！\n" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Finds this process's name by matching its own pid in the running-process list; it returns ""
     * when the manager or list is null, when nothing matches, or on any exception, and startAgent
     * treats "" as a refusal to start.
     */
    private static String getCurrentProcessName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return "";
            }
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            if (processInfoList == null) {
                return "";
            }
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.pid == android.os.Process.myPid() && !TextUtils.isEmpty(processInfo.processName)) {
                    return processInfo.processName;
                }
            }
        } catch (NullPointerException e) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        } catch (RuntimeException e) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        } catch (Exception e) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
        return "";
    }

    /**
     * Does nothing below API 17 or for a null view; otherwise it enables JavaScript and, when an
     * app context is known, exposes an H5DataBridge built from cusJson to page scripts under the
     * name "uxsdklibrary".
     */
    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    static void showUpWebView(WebView webView, JSONObject cusJson) {
        try {
            if (Build.VERSION.SDK_INT < 17) {
                return;
            }
            if (webView == null) {
                return;
            }
            webView.getSettings().setJavaScriptEnabled(true);
            if (AppState.appContext != null) {
                webView.addJavascriptInterface(new H5DataBridge(AppState.appContext, cusJson), "uxsdklibrary");
            }
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * The WebView type is reached by reflection, so no compile-time dependency on it is needed.
     */
    static void showUpX5WebView(Object webView, JSONObject cusJson) {
        // Looks up a public addJavascriptInterface(Object, String) on the object's runtime class;
        // if the class has none, getMethod throws and the Throwable handler logs it. Unlike
        // showUpWebView, it neither enables JavaScript nor checks the API level.
        if (webView == null) {
            return;
        }
        try {
            Method method = webView.getClass().getMethod("addJavascriptInterface", Object.class, String.class);
            if (method == null) {
                return;
            }
            if (AppState.appContext != null) {
                method.invoke(webView, new H5DataBridge(AppState.appContext, cusJson), "uxsdklibrary");
            }
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Starts the TCP connect check (what 1) and/or the trace route (what 2) for the host, each on
     * its own thread; whichever is still running after timeout ms is cancelled.
     */
    static void netDiagnose(Context context, String host, int type, final Handler handler, int timeout) {
        if (CommonUtils.isEmptyString(host) || handler == null) {
            return;
        }
        host = host.trim();
        UrlInfo urlInfo = new UrlInfo(host.contains("://") ? host : "http://" + host);
        for (int what = 1; what <= 2; what++) {
            // type 1 or 2 runs only that check, any other type both
            if ((type == 1 || type == 2) && type != what) {
                continue;
            }
            // Check 1 connects to the parsed host and port; check 2 traces the route to the host
            // alone.
            final BaseTask task = what == 1 ? new PingTask(context, urlInfo.getHost(), null, urlInfo.getPort())
                    : new TraceRouteTask(urlInfo.getHost());
            // kind freezes the loop value for the callback. Each message carries what = kind, arg1
            // = progress or -1 on cancel or error, and obj = the result, the error or null.
            final int kind = what;
            task.setCallback(new TaskCallback() {
                public void onStart() {
                }

                public void onFinish() {
                }

                public void onCancel() {
                    handler.obtainMessage(kind, -1, 0, null).sendToTarget();
                }

                public void onProgress(ResultBase result, int progress) {
                    handler.obtainMessage(kind, progress, 0, result).sendToTarget();
                }

                public void onError(Throwable error) {
                    handler.obtainMessage(kind, -1, 0, error).sendToTarget();
                }
            });
            task.start();
            // The cancel is scheduled even when the task finishes early; timeout is in
            // milliseconds, and a negative value makes Timer.schedule throw
            // IllegalArgumentException to the caller after the task has already started.
            diagnoseTimer.schedule(new TimerTask() {
                public void run() {
                    task.cancel();
                }
            }, timeout);
        }
    }

    /**
     * Each early return below leaves agentStarted false, so a later call can still start the
     * agent; after the check under initLock, any later call returns at "isStartAgent".
     */
    static void startAgent(Context context) {
        try {
            if (context == null) {
                LogUtil.Logger.warn("uxSDK", "context is null !!!");
                return;
            }
            String currentProcessName = getCurrentProcessName(context);
            // Only the main process, whose name equals the package name, continues; a secondary
            // process such as "pkg:remote" returns here.
            if (CommonUtils.isNullOrBlank(currentProcessName) || !currentProcessName.equals(context.getPackageName())) {
                LogUtil.Logger.warn("uxSDK", "Multiple processes !!!");
                return;
            }
            if (!AppState.uploadEnabled) {
                LogUtil.Logger.warn("uxSDK", "uploadSwitch");
                return;
            }
            // Options are read from the object that was passed in, before it is replaced by the
            // application context, so the Application or Activity that implements
            // UEDAgent.UXController supplies them.
            if (context instanceof UEDAgent.UXController) {
                if (((UEDAgent.UXController) context).isUxLog()) {
                    LogUtil.Logger.enableLog();
                }
                if (!((UEDAgent.UXController) context).isUxHosts()) {
                    AppState.setUxHostsEnabled(false);
                }
                if (!((UEDAgent.UXController) context).isViewCrawler()) {
                    AppState.clearViewCrawler();
                }
                if (!CommonUtils.isEmptyString(((UEDAgent.UXController) context).webSocketConfig())) {
                    LogUtil.Logger.debug("uxSDK", "wsSocketUrl:" + ((UEDAgent.UXController) context).webSocketConfig());
                    AppState.webSocketUrl = ((UEDAgent.UXController) context).webSocketConfig();
                }
                if (!CommonUtils.isEmptyString(((UEDAgent.UXController) context).visualizationConfig())) {
                    LogUtil.Logger.debug("uxSDK", "visualization URL:" + ((UEDAgent.UXController) context).visualizationConfig());
                    AppState.visualizationUrl = ((UEDAgent.UXController) context).visualizationConfig();
                }
                // isHM is read only when a visualization URL is configured; otherwise
                // AppState.isHm keeps its previous value.
                if (!CommonUtils.isEmptyString(((UEDAgent.UXController) context).visualizationConfig())) {
                    AppState.isHm = ((UEDAgent.UXController) context).isHM();
                }
            }

            context = context.getApplicationContext();
            AppState.appContext = context;
            synchronized (initLock) {
                // The flag is set before any other work, so even when startDataThread aborts or a
                // later step throws, another startAgent call stops here.
                if (!AppState.agentStarted) {
                    AppState.agentStarted = true;
                } else {
                    LogUtil.Logger.warn("uxSDK", "isStartAgent");
                    return;
                }
                AppState.setNetworkType(NetworkTypeReceiver.getNetworkType(context));
                // A true result means stop: either the upload criteria failed or an existing live
                // thread was released.
                if (startDataThread()) {
                    return;
                }
                new StartupInitializer(context, null).initialize();
                registerLifecycleCallbacks();
                registerBroadcastReceivers(context);
                WorkerFactory.create(context, new WorkerTask()).start();
                startUxService(context);
                AppState.appContext.startService(new Intent(AppState.appContext, MonitorService.class));
                MonitorManager.getInstance().init(context);

                FragmentLifecycleRegistry.getInstance().register((Application) AppState.appContext);

                // The crawler instance is only created here, on API 16 or later with the crawler
                // enabled and not yet started; it runs later, from the multi-touch handling in
                // handleViewCrawlerTouch.
                if (Build.VERSION.SDK_INT >= 16 && !AppState.viewCrawlerStarted && AppState.isViewCrawler()) {
                    ViewCrawler.getInstance(context);
                    LogUtil.Logger.debug("uxSDK", "Enable ux visualization");
                }
                // The network listener is added last, so it reacts only after the rest of the
                // start sequence has run.
                AppState.addNetworkListener(networkStateListener);
            }


        } catch (final Exception e) {
            LogUtil.Logger.error("uxSDK", "------> SDK initialize failed !<------" + CommonUtils.stackTraceToString(e));
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", "------> SDK initialize failed !<------" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Returns true to abort startAgent. With no thread or a terminated one, it creates a new
     * thread, starts the TimerThread wrapper, and then either clears the thread and returns true
     * when the upload criteria fail, or starts the thread and returns false. An existing thread in
     * any other state is released and cleared, and true is returned.
     */
    private static boolean startDataThread() {
        if (null != initDataThread) {
            LogUtil.Logger.info("uxSDK", "initDataThread.getState()------> " + initDataThread.getState());
        }
        if ((null == initDataThread || initDataThread.getState() == Thread.State.TERMINATED) && AppState.appContext != null) {
            initDataThread = new InitDataThread(AppState.appContext);
            LogUtil.Logger.info("uxSDK", "initDataThread.getState()------> " + initDataThread.getState());
            try {
                // A failure to create or start the timer is only logged, and the criteria check
                // below still runs.
                timerThread = new TimerThread(0L, initDataThread);
                timerThread.start();
            } catch (Exception e) {
                LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
            } catch (Throwable e) {
                LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
            }
            if (!initDataThread.meetsUploadCriteria()) {
                initDataThread = null;
                LogUtil.Logger.info("uxSDK", "------> Do not meet the upload criteria to exit ！<------");
                return true;
            } else {
                if (AppState.cloudLogEnabled) LogUtil.Logger.success("uxSDK", "uxSDK:------> 启动Acme全景分析成功  <------");
                initDataThread.start();
            }
        } else if (null != initDataThread) {
            initDataThread.release();
            initDataThread = null;
            return true;
        }
        return false;
    }

    /**
     * Activity lifecycle callbacks exist only from API 14, so on older devices nothing is
     * registered.
     */
    private static void registerLifecycleCallbacks() {
        if (Build.VERSION.SDK_INT >= 14) {
            Application app = null;
            if (AppState.appContext != null) {
                app = (Application) AppState.appContext;
            }
            if (app != null) {
                app.registerActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
            }
        }
    }

    /**
     * The service is started only when it is not already running; the check uses the class name as
     * a string, so that string must change if UxService is renamed or moved.
     */
    private static void startUxService(final Context context) {
        if (Build.VERSION.SDK_INT > 8) {
            try {
                if (!ServiceUtils.isServiceRunning(context, "com.cn21.ued.apm.service.UxService")) {
                    LogUtil.Logger.debug("uxSDK", "UxService is not open yet");
                    Intent intent = new Intent(AppState.appContext, UxService.class);
                    AppState.appContext.startService(intent);
                } else {
                    LogUtil.Logger.debug("uxSDK", "UxService is opened");
                }
            } catch (Exception e) {
                LogUtil.Logger.error("uxSDK", "------> open uxService ：" + CommonUtils.stackTraceToString(e));
            } catch (Throwable t) {
                LogUtil.Logger.error("uxSDK", "------>open uxService ：" + CommonUtils.stackTraceToString(t));
            }
        }
    }

    /**
     * Three receivers listen for CONNECTIVITY_ACTION and one for ACTION_BATTERY_CHANGED, each with
     * its own filter; calling this twice would register the same objects again, which the
     * once-only check in startAgent avoids.
     */
    private static void registerBroadcastReceivers(final Context context) {
        {
            if (networkReceiver == null) {
                networkReceiver = new NetworkTypeReceiver();
            }
            final IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, networkFilter);
            LogUtil.Logger.info("uxSDK", "------> Register for network broadcast listening ！");
        }

        {
            if (uxServiceReceiver == null) {
                uxServiceReceiver = NetworkTrafficReceiver.getInstance(context);
            }
            final IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(uxServiceReceiver, networkFilter);
        }

        {
            if (connectivityWatcher == null) {
                connectivityWatcher = new NetworkStateReceiver();
            }
            final IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityWatcher, networkFilter);
        }

        {
            if (batteryReceiver == null) {
                batteryReceiver = new BatteryReceiver();
            }
            final IntentFilter batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(batteryReceiver, batteryFilter);
            LogUtil.Logger.info("uxSDK", "------> Register power broadcast monitoring ！");
        }
    }

    /**
     * Empty ids are ignored and the previous AppState.userId stays; otherwise the cleaned id is
     * passed through StringTruncator.transform with 3 and the given key before it is stored.
     */
    static void setUserId(String userId) {
        if (!CommonUtils.isEmptyString(userId)) {
            userId = CommonUtils.cleanOrDefault(userId, "");
            AppState.userId = StringTruncator.transform(userId, 3, "USER_ID_KEY_PLACEHOLDER");
        }
    }

    /**
     * Only sets the forceUpload flag; the upload itself happens wherever that flag is read.
     */
    static void uploadData() {
        LogUtil.Logger.info("uxSDK", " ------> 设置debug模式下，上报数据 !");
        AppState.forceUpload = true;
    }

    /**
     * Input is capped at 1000 characters for baseInfo and operator and at 10000 for error, so a
     * 12000-character error keeps its first 10000. The result is queued as the custom event
     * "UXKeyPathLogUpLoad" with hideOrShow 1 and no metrics.
     */
    static void trackKeyPathLog(String baseInfo, String operator, String error) {
        try {
            if (CommonUtils.isEmptyString(baseInfo) && CommonUtils.isEmptyString(operator) && CommonUtils.isEmptyString(error)) {
                return;
            }
            if (AppState.appContext == null) {
                return;
            }
            if (!CommonUtils.isEmptyString(baseInfo) && baseInfo.length() > 1000) {
                baseInfo = baseInfo.substring(0, 1000);
            }
            if (!CommonUtils.isEmptyString(operator) && operator.length() > 1000) {
                operator = operator.substring(0, 1000);
            }
            if (!CommonUtils.isEmptyString(error) && error.length() > 10000) {
                error = error.substring(0, 10000);
            }
            String baseOP = ReportInfoBuilder.buildDeviceInfo(baseInfo);
            String op = ReportInfoBuilder.joinLines(operator, error);
            Map<String, String> stringMap = new HashMap<String, String>();
            Map<String, Double> longMap = new HashMap<String, Double>();
            stringMap.put("UXbaseInfo", baseOP);
            stringMap.put("UXoperator", op);
            AgentController.trackCustomKVEvent(AppState.appContext, "UXKeyPathLogUpLoad", stringMap, longMap, 1);
        } catch (Exception e) {
            LogUtil.Logger.error("uxSDK", " trackKeyPathLog error:" + CommonUtils.stackTraceToString(e));
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", " trackKeyPathLog error:" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * The start and end stamps are the same instant, so the event has zero duration; a null or
     * empty map is replaced by an empty HashMap, and a blank id after cleaning drops the event.
     */
    public static void trackCustomKVEvent(Context context, String eventId, Map<String, String> attributes, Map<String, Double> metrics, int hideOrShow) {
        try {
            eventId = CommonUtils.cleanOrDefault(eventId, "");
            if (CommonUtils.isEmptyString(eventId)) {
                return;
            }
            if (CommonUtils.isMapEmpty(attributes)) {
                attributes = new HashMap<String, String>();
            }
            if (CommonUtils.isMapEmpty(metrics)) {
                metrics = new HashMap<String, Double>();
            }
            Long now = System.currentTimeMillis();
            CustomEventData.enqueueEvent(eventId, attributes, metrics, now, now, hideOrShow);
        } catch (final Throwable t) {
            LogUtil.Logger.error("uxSDK", " trackCustomKVEvent error ！\n" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Fields are set to null after unregistering, so a repeat call skips them; an exception from
     * one unregisterReceiver call skips the rest and is only logged.
     */
    private static void unregisterReceivers() {
        try {
            if (AppState.appContext == null) {
                return;
            }
            if (networkReceiver != null) {
                AppState.appContext.unregisterReceiver(networkReceiver);
                networkReceiver = null;
                LogUtil.Logger.info("uxSDK", "------> Log off network broadcast listening！");
            }
            if (uxServiceReceiver != null) {
                AppState.appContext.unregisterReceiver(uxServiceReceiver);
                uxServiceReceiver = null;
                LogUtil.Logger.info("uxSDK", "------> Log off network broadcast listening！");
            }
            if (batteryReceiver != null) {
                AppState.appContext.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
                LogUtil.Logger.info("uxSDK", "------> Log off power broadcast listening！");
            }
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", " releaseReceiver error ！\n" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Stores only the start time, keyed by the cleaned id; a second begin with the same id
     * overwrites it, and the maps passed in are not used here.
     */
    static void trackCustomBeginKVEvent(Context context, String eventId, Map<String, String> attributes, Map<String, Double> metrics) {
        try {
            eventId = CommonUtils.cleanOrDefault(eventId, "");
            if (CommonUtils.isEmptyString(eventId)) {
                return;
            }
            AppState.customEventStartTimes.put(eventId, System.currentTimeMillis());
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", " trackCustomBeginKVEvent error ！\n" + CommonUtils.stackTraceToString(t));
        }
    }

    /**
     * Pairs with trackCustomBeginKVEvent: a begin at 1000 and an end at 4000 queue one event
     * spanning 1000 to 4000 with hideOrShow 0. Without a begin nothing is queued, and because the
     * start entry is not removed, a second end reuses the same start.
     */
    static void trackCustomEndKVEvent(Context context, String eventId, Map<String, String> attributes, Map<String, Double> metrics) {
        try {
            eventId = CommonUtils.cleanOrDefault(eventId, "");
            if (CommonUtils.isEmptyString(eventId)) {
                return;
            }
            Long startTime = (AppState.customEventStartTimes.get(eventId) == null ? -1L : AppState.customEventStartTimes.get(eventId));
            Long endTime = System.currentTimeMillis();
            if (-1L == startTime) {
                return;
            }
            if (CommonUtils.isMapEmpty(attributes)) {
                attributes = new HashMap<String, String>();
            }
            if (CommonUtils.isMapEmpty(metrics)) {
                metrics = new HashMap<String, Double>();
            }
            // An end stamp earlier than the start, as when the wall clock moves backwards, drops
            // the event.
            if (startTime > endTime) {
                return;
            }
            CustomEventData.enqueueEvent(eventId, attributes, metrics, startTime, endTime, 0);
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", " trackCustomEndKVEvent error ！" + CommonUtils.stackTraceToString(t));
        }
    }

    static void uploadSwitch(boolean isCanUpData) {
        AppState.uploadEnabled = isCanUpData;
    }

    /**
     * Blank input after cleaning is ignored, so the channel already stored in ApmPrefs stays.
     */
    static void channelConfig(String appChannel) {
        appChannel = CommonUtils.cleanOrDefault(appChannel, "");
        if (!CommonUtils.isEmptyString(appChannel)) {
            ApmPrefs.setChannel(appChannel);
        }

    }

    static void appVersionConfig(String versionName) {
        versionName = CommonUtils.cleanOrDefault(versionName, "");
        if (!CommonUtils.isEmptyString(versionName)) {
            ApmPrefs.setAppVersion(versionName);
        }
    }

    /**
     * Besides being stored in ApmPrefs, the key is also set in memory as AppState.appSecret.
     */
    static void keyConfig(String key) {
        key = CommonUtils.cleanOrDefault(key, "");
        if (!CommonUtils.isEmptyString(key)) {
            ApmPrefs.setKey(key);
            AppState.appSecret = key;
        }
    }

    static void pidConfig(String pid) {
        pid = CommonUtils.cleanOrDefault(pid, "");
        if (!CommonUtils.isEmptyString(pid)) {
            ApmPrefs.setPid(pid);
        }
    }

    /**
     * One-way flag; nothing in this class sets it back to false.
     */
    static void isTV() {
        AppState.isTv = true;
    }

    public static InitDataThread getDataThread() {
        return initDataThread;
    }

    static String getUxId() {
        return ApmPrefs.getUxId();
    }
}
