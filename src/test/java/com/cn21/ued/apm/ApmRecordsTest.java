/*
 * These Robolectric tests cover the monitoring agent's record paths. Crashes are kept in the
 * exception database and sent at the next start, main-thread blocks are found from looper log
 * lines, page screenshots are sent in test mode, and each session carries a device id. The tests
 * also cover account changes and readings from /proc. Before every test, reset stops the agent,
 * clears AppState's statics and queues, and drops both database helper singletons, their files and
 * the preferences. It also removes the lifecycle tracker and restarts ApmServer, pointing
 * AppState.serverUrl at it. Most tests then start the agent, wait for a session, and read what
 * ApmServer recorded.
 */
package com.cn21.ued.apm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Printer;

import com.cn21.ued.apm.callback.ActivityLifecycleTracker;
import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.model.ApmUser;
import com.cn21.ued.apm.model.proto.block.BlockDataFactory;
import com.cn21.ued.apm.protocol.message.batch.ExceptionBatch;
import com.cn21.ued.apm.protocol.message.batch.SessionRequest;
import com.cn21.ued.apm.protocol.message.batch.UploadBatch;
import com.cn21.ued.apm.protocol.message.exception.ExceptionProto;
import com.cn21.ued.apm.thread.InitDataThread;
import com.cn21.ued.apm.util.AgentController;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.ReportInfoBuilder;
import com.cn21.ued.apm.util.UEDAgent;
import com.cn21.ued.apm.util.database.UxDatabase;
import com.cn21.ued.apm.util.database.UxDatabaseHelper;
import com.cn21.ued.apm.util.exceptiondb.ExceptionDao;
import com.cn21.ued.apm.util.exceptiondb.ExceptionDbHelper;
import com.cn21.ued.apm.util.system.CpuUsage;
import com.cn21.ued.apm.util.system.ProcessInfo;
import com.elrotra.doctor.stubs.ApmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.cn21.ued.apm.UEDAgentTest.await;
import static com.cn21.ued.apm.UEDAgentTest.eventIds;
import static com.cn21.ued.apm.UEDAgentTest.stopAgent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Crashes, UI blocks, screenshots, the device record and the account, as the agent started by
 * the app sends them to the monitoring-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmRecordsTest {

    /**
     * Two distinct activity classes, so page names in blocks, screenshots and the page table can
     * be told apart.
     */
    public static class PageA extends Activity {
    }

    public static class PageB extends Activity {
    }

    private Application app;

    @Before
    public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stopAgent();
        AppState.pageMark = "";
        AppState.backgroundStartTime = 0;
        AppState.screenshotThread = null;
        AppState.screenshotRunning = false;
        AppState.reportInterval = 60000L;
        AppState.forceUpload = false;
        AppState.behaviorQueue.clear();
        AppState.eventQueue.clear();
        AppState.blockQueue.clear();
        // Nulling the cached helper instances along with deleting the files means no helper opened
        // in an earlier test is kept over the removed databases.
        ReflectionHelpers.setStaticField(UxDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ExceptionDbHelper.class, "instance", null);
        app.deleteDatabase("uedapm.db");
        app.deleteDatabase("uedapmexception.db");
        app.getSharedPreferences(ApmPrefs.getPrefsName(), Context.MODE_PRIVATE).edit().clear().commit();
        // Unregistered before its singleton is cleared; otherwise the old instance would stay
        // registered with the application after the reference to it is dropped.
        app.unregisterActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
        ReflectionHelpers.setStaticField(ActivityLifecycleTracker.class, "instance", null);
        ApmServer.start(0);
        AppState.serverUrl = ApmServer.url();
        ApmServer.clear();
    }

    /** Returns once the data thread has opened the session and sent the stored crashes. */
    private void startAndAwaitSession() throws InterruptedException {
        UEDAgent.uxStartAgent(app);
        InitDataThread dataThread = AgentController.getDataThread();
        // Both parts are needed. The session id shows the session was opened, and WAITING shows
        // the data thread has parked after its start-up work.
        await("session", () -> AppState.sessionId != null && dataThread.getState() == Thread.State.WAITING);
    }

    private static List<ExceptionProto> crashes() {
        List<ExceptionProto> all = new ArrayList<ExceptionProto>();
        for (UploadBatch batch : ApmServer.batches) {
            all.addAll(batch.getExceptions().getExceptionsList());
        }
        return all;
    }

    private static List<BlockDataFactory> blocks() {
        List<BlockDataFactory> all = new ArrayList<BlockDataFactory>();
        for (UploadBatch batch : ApmServer.batches) {
            all.addAll(batch.getBlocksList());
        }
        return all;
    }

    @Test
    public void crashIsStoredHandedOnAndSentAtTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<Throwable>();
        // The previous default handler is swapped for one that collects throwables, so the test
        // can see the crash passed on; finally restores it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            startAndAwaitSession();
            String crashedSession = AppState.sessionId;
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("consult list broke");
            });
            worker.start();
            worker.join(5000);
            // The crash reached the prior handler and is stored as one record, but nothing has
            // been uploaded yet.
            assertEquals("consult list broke", handedOn.get(0).getMessage());
            ExceptionBatch stored = ExceptionDao.getRecords(app);
            assertEquals(1, stored.getExceptionsCount());
            assertTrue(crashes().isEmpty());

            // After a restart, the stored crash is sent with the session it happened in, not the
            // new one, and the table is then emptied. The final size check shows it is sent only
            // once.
            stopAgent();
            startAndAwaitSession();
            await("crash sent", () -> !crashes().isEmpty());
            ExceptionProto crash = crashes().get(0);
            assertEquals(IllegalStateException.class.getName(), crash.getErrClass());
            assertEquals("consult list broke", crash.getErrMsg());
            assertEquals(crashedSession, crash.getSessionId());
            assertTrue(crash.getStackTrace().contains(getClass().getName()));
            await("table emptied", () -> ExceptionDao.getRecords(app) == null);
            assertEquals(1, crashes().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void crashesStayStoredWhileTheServerIsDown() throws Exception {
        // A record is stored before start while the server is down. The session request then
        // fails, sessionId stays null and the record is kept.
        ExceptionDao.insertRecord(app, ExceptionProto.newBuilder().setErrClass("E").build());
        ApmServer.stop();
        UEDAgent.uxStartAgent(app);
        InitDataThread dataThread = AgentController.getDataThread();
        await("session refused", () -> dataThread.getState() == Thread.State.WAITING);
        // Once the server is back, requestSession retries the session and the stored crash goes
        // out with it.
        ApmServer.start();
        assertNull(AppState.sessionId);
        assertEquals(1, ExceptionDao.getRecords(app).getExceptionsCount());
        dataThread.requestSession();
        await("crash sent when back", () -> crashes().size() == 1);
    }

    /** What the main looper does around each message, which Robolectric's looper leaves out. */
    private static void dispatchOnMainThread(long millis) {
        // The Printer set on the main looper. This method writes to it the >>>>> and <<<<< lines
        // the platform looper prints around each dispatch, with the message running between them.
        Printer looperLog = ReflectionHelpers.getField(Looper.getMainLooper(), "mLogging");
        Handler handler = new Handler(Looper.getMainLooper());
        Message msg = Message.obtain(handler, () -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The test below expects this value back as the block's err class, 7.0.
        msg.what = 7;
        String target = handler + " " + msg.getCallback();
        handler.sendMessage(msg);
        looperLog.println(">>>>> Dispatching to " + target + ": 7");
        // runOneTask runs the sleeping message between the two log lines, so about millis passes
        // between them.
        shadowOf(Looper.getMainLooper()).runOneTask();
        looperLog.println("<<<<< Finished to " + target);
    }

    @Test
    public void longMainThreadMessageGivesABlockWithItsStack() throws Exception {
        startAndAwaitSession();
        Robolectric.buildActivity(PageA.class).setup();
        // A 20 ms message gives no block and a 900 ms message gives one, as the final size check
        // confirms. The block is titled with the page that was set up last.
        dispatchOnMainThread(20);
        dispatchOnMainThread(900);
        UEDAgent.uploadData();
        await("block", () -> !blocks().isEmpty());
        BlockDataFactory block = blocks().get(0);
        assertTrue(block.getBlockTime() >= 900);
        assertEquals(7.0, block.getErrClass(), 0);
        assertEquals(PageA.class.getName(), block.getTitle());
        assertEquals(AppState.sessionId, block.getSessionId());
        assertTrue(block.getStackTrace().contains("Thread.sleep"));
        assertTrue(block.getStackTrace().contains(getClass().getName()));
        assertEquals(1, blocks().size());
    }

    @Test
    public void leavingAPageInTestModeOnWifiSendsItsScreenshotOnce() throws Exception {
        // The network permission and an active Wi-Fi connection make the agent report WIFI. The
        // server hands out UXTestMode, which start stores in preferences.
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ApmServer.uxMode = "UXTestMode";
        startAndAwaitSession();
        assertEquals("UXTestMode", ApmPrefs.getUxMode());
        assertEquals("WIFI", AppState.networkType);
        // PageA is paused twice and PageB once, which gives two screenshots, so a page already
        // captured is not sent again. Any screenshot thread is joined before the next page.
        for (Class<? extends Activity> type : java.util.Arrays.asList(PageA.class, PageA.class, PageB.class)) {
            Robolectric.buildActivity(type).setup().pause();
            if (AppState.screenshotThread != null) {
                AppState.screenshotThread.join(5000);
            }
        }
        assertEquals(2, ApmServer.screenshots.size());
        Map.Entry<String, byte[]> first = ApmServer.screenshots.get(0);
        assertEquals(PageA.class.getName(), first.getKey());
        assertTrue(first.getValue().length > 0);
        assertEquals(PageB.class.getName(), ApmServer.screenshots.get(1).getKey());
        assertTrue(UxDatabase.hasPageInfo(app, PageB.class.getName(), null));
    }

    @Test
    public void sessionCarriesTheDeviceRecordMadeOnceAndReused() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7b6e5a40");
        UEDAgent.keyConfig("app-secret");
        startAndAwaitSession();
        SessionRequest first = ApmServer.sessions.get(0);
        String apmId = first.getApmId();
        assertEquals(34, apmId.length());
        // apmId has 34 characters: the 32 in the middle, framed by the first and last characters
        // of the HMAC-SHA1 of those 32 under the key. For a hash h0…hn, that is h0 + middle + hn.
        String hash = CommonUtils.hmacSha1(apmId.substring(1, 33), "app-secret");
        assertEquals(hash.charAt(0) + apmId.substring(1, 33) + hash.charAt(hash.length() - 1), apmId);
        assertEquals(apmId, UEDAgent.getUxId());
        assertFalse(first.getMac().isEmpty());
        assertTrue(first.getCreateTime().matches("\\d{14}"));

        // With the secret changed, a restart still sends the same id, MAC and create time, so the
        // record made at the first start is reused.
        AppState.appSecret = "another-secret";
        stopAgent();
        startAndAwaitSession();
        SessionRequest second = ApmServer.sessions.get(1);
        assertEquals(apmId, second.getApmId());
        assertEquals(first.getMac(), second.getMac());
        assertEquals(first.getCreateTime(), second.getCreateTime());
    }

    @Test
    public void changingTheStoredAccountSendsAtOnce() throws Exception {
        startAndAwaitSession();
        // An event queued before the account is written is sent when the next page is set up with
        // the changed account. With the account unchanged, the later event is still unsent 400 ms
        // on.
        UEDAgent.trackCustomKVEvent(app, "before-login", null, null);
        app.getSharedPreferences(ApmPrefs.getPrefsName(), Context.MODE_PRIVATE).edit()
            .putString(ApmPrefs.getAccountKey(), "doctor-li").commit();
        Robolectric.buildActivity(PageA.class).setup();
        await("sent on the account change", () -> eventIds().contains("before-login"));
        assertEquals("doctor-li", ApmPrefs.getAccount());

        UEDAgent.trackCustomKVEvent(app, "same-account", null, null);
        Robolectric.buildActivity(PageB.class).setup();
        Thread.sleep(400);
        assertFalse(eventIds().contains("same-account"));
    }

    @Test
    public void processCpuAndMemoryAreReadFromProc() throws Exception {
        // /proc/self resolves to this process's directory, whose name is the pid.
        int pid = Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
        assertTrue(ProcessInfo.getProcessMemory(app) > 0);
        long total = ProcessInfo.getTotalCpuTime(app);
        long own = ProcessInfo.getProcessCpuTime(pid, app);
        assertTrue(own > 0 && total > own);
        // A pid of -1 gives 0 CPU time.
        assertEquals(0, ProcessInfo.getProcessCpuTime(-1, app));
        AppState.appContext = app;
        // The fifth line of the device info is comma-separated, with total CPU time in its second
        // field. That value is at least the total read earlier, since CPU time only grows.
        String[] cpu = ReportInfoBuilder.buildDeviceInfo("base").split("\n")[4].split(",");
        assertTrue(Long.parseLong(cpu[1]) >= total);
        // no storage permission is granted: the stat files are read all the same
        CpuUsage usage = new CpuUsage(app, pid);
        usage.updateCpuUsage();
        assertTrue(usage.getProcessCpuRate() >= 0 && usage.getSystemCpuRate() > 0);
    }

    @Test
    public void updatingTheCreateTimeLeavesTheSharedDatabaseOpen() {
        // saveUser and updateCreateTime are given the shared writable database, and it must still
        // be open afterwards for other users of the helper.
        SQLiteDatabase db = UxDatabaseHelper.getInstance(app).getWritableDatabase();
        ApmUser user = new ApmUser();
        user.setApmId("a1");
        user.setCreateTime("20240101000000");
        assertTrue(UxDatabase.saveUser(app, user, db));
        UxDatabase.updateCreateTime(app, db);
        assertTrue(db.isOpen());
    }
}
