/*
 * Runs the whole agent the way the app does. It starts the agent through MainApplication or
 * uxStartAgent, then drives activity and fragment lifecycles, touches, custom events, connectivity
 * broadcasts, WebView bridges and release, and checks the sessions, batches and view trees
 * ApmServer receives. Before each test, reset stops any running agent, restores the AppState
 * fields the tests change, nulls the reflected singletons and points serverUrl at a fresh
 * ApmServer. Most tests wait for a session first, because events tracked before one exists are
 * dropped. stopAgent, await and eventIds are package-visible so NetworkMonitoringTest can reuse
 * them.
 */
package com.cn21.ued.apm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.cn21.ued.apm.callback.ActivityLifecycleTracker;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.model.proto.behavior.PageBehaviorFactory;
import com.cn21.ued.apm.model.proto.event.CustomEventFactory;
import com.cn21.ued.apm.protocol.message.batch.SessionRequest;
import com.cn21.ued.apm.protocol.message.batch.UploadBatch;
import com.cn21.ued.apm.receiver.NetworkTypeReceiver;
import com.cn21.ued.apm.service.UxService;
import com.cn21.ued.apm.util.AgentController;
import com.cn21.ued.apm.util.H5DataBridge;
import com.cn21.ued.apm.util.TheProxy;
import com.cn21.ued.apm.util.UEDAgent;
import com.cn21.ued.apm.util.database.UxDatabase;
import com.cn21.ued.apm.util.database.UxDatabaseHelper;
import com.elrotra.doctor.MainApplication;
import com.elrotra.doctor.stubs.ApmServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static java.util.regex.Pattern.quote;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The monitoring SDK as MainApplication starts it, against the monitoring-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UEDAgentTest {

    /**
     * Empty pages whose class names appear as page marks, previous page marks and fragment entries
     * in the checked records.
     */
    public static class PageA extends Activity {
    }

    public static class PageB extends Activity {
    }

    public static class FragPage extends FragmentActivity {
    }

    public static class Frag extends Fragment {
    }

    public static class Frag2 extends Fragment {
    }

    private Application app;

    /** Frees the port for the next class's server (another sandbox holds another ApmServer). */
    @AfterClass
    public static void stopServer() {
        ApmServer.stop();
    }

    /** MainApplication may have started the agent for this test already: stop it, so each test starts it afresh. */
    @Before
    public void reset() throws Exception {
        // The agent is stopped before state is cleared, so its thread cannot write into fields
        // being reset. The lifecycle tracker is unregistered before its instance is nulled, so the
        // old callbacks stop receiving lifecycle events once a new tracker exists.
        app = RuntimeEnvironment.getApplication();
        stopAgent();
        AppState.uploadEnabled = true;
        AppState.activityTracking = true;
        AppState.userId = null;
        AppState.isTv = false;
        AppState.pageMark = "";
        AppState.prePageMark = null;
        AppState.backgroundStartTime = 0;
        AppState.wasInBackground = false;
        AppState.fragmentData.setLength(0);
        AppState.customEventStartTimes.clear();
        TheProxy.resetProxy();
        AppState.reportInterval = 60000L;
        AppState.behaviorQueue.clear();
        AppState.eventQueue.clear();
        setStatic(UxDatabaseHelper.class, "instance", null);
        app.unregisterActivityLifecycleCallbacks(ActivityLifecycleTracker.getInstance());
        setStatic(ActivityLifecycleTracker.class, "instance", null);
        ApmServer.start(0);
        AppState.serverUrl = ApmServer.url();
        ApmServer.clear();
    }

    /** The agent that MainApplication or a test started, stopped so that the next start is a new one. */
    static void stopAgent() throws InterruptedException {
        // The data thread is read before release, because getDataThread returns null afterwards.
        // The method then waits up to 6000 ms for it to end. The AppState flags are cleared by
        // hand, as releaseStopsTheDataThreadAndItsTimer does too, before the agent can be started
        // again.
        Thread started = AgentController.getDataThread();
        UEDAgent.uxReleaseAgent();
        if (started != null) {
            started.join(6000);
        }
        AppState.agentStarted = false;
        AppState.sessionId = null;
        AppState.hasSession = false;
    }

    /**
     * Writes a private static field by reflection. It is used to null the cached singleton
     * instances.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Polls every 20 ms and fails after 5000 ms. A condition that is already true returns without
     * sleeping.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            Thread.sleep(20);
        }
    }

    private void startAndAwaitSession() throws InterruptedException {
        UEDAgent.uxStartAgent(app);
        await("session", () -> AppState.sessionId != null);
    }

    private static List<PageBehaviorFactory> behaviors() {
        // Gathers behaviour records from every batch in arrival order, so index 1 is the second
        // page left.
        List<PageBehaviorFactory> all = new ArrayList<PageBehaviorFactory>();
        for (UploadBatch batch : ApmServer.batches) {
            all.addAll(batch.getBehaviorsList());
        }
        return all;
    }

    static List<String> eventIds() {
        List<String> ids = new ArrayList<String>();
        for (UploadBatch batch : ApmServer.batches) {
            for (CustomEventFactory event : batch.getEventsList()) {
                ids.add(event.getEventId());
            }
        }
        return ids;
    }

    /** Uploads at once and waits until the stand-in holds n behaviour records. */
    private static List<PageBehaviorFactory> uploadBehaviors(int n) throws InterruptedException {
        // ApmServer is not cleared between calls, so the returned list includes records from
        // earlier uploads, and n counts all of them.
        UEDAgent.uploadData();
        await(n + " page records", () -> behaviors().size() >= n);
        return behaviors();
    }

    private static void pause(ActivityController<?> page) throws InterruptedException {
        // The 15 ms sleep ensures a page's leave time comes strictly after its enter time, which
        // the record checks assert.
        Thread.sleep(15);
        page.pause();
    }

    /**
     * app.onCreate runs the app's own startup: one session request, a live data thread, a
     * registered NetworkTypeReceiver, a UxService start, and a page mark that follows the shown
     * activity.
     */
    @Test
    public void appStartsTheAgentOnceInTheMainProcessOnly() throws Exception {
        app.onCreate();
        await("session", () -> AppState.sessionId != null);
        Thread dataThread = AgentController.getDataThread();
        assertTrue(dataThread.isAlive());
        assertEquals(1, ApmServer.sessions.size());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
            .anyMatch(w -> w.broadcastReceiver instanceof NetworkTypeReceiver));
        assertEquals(UxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildActivity(PageA.class).setup();
        assertEquals(PageA.class.getName(), AppState.pageMark);

        // A second start while running keeps the same data thread.
        UEDAgent.uxStartAgent(app);
        assertSame(dataThread, AgentController.getDataThread());

        reset();
        // With uploads switched off, start creates no data thread and leaves agentStarted false.
        UEDAgent.uploadSwitch(false);
        UEDAgent.uxStartAgent(app);
        assertNull(AgentController.getDataThread());
        assertFalse(AppState.agentStarted);

        reset();
        // The current pid is listed under a ":push" process name, so start sees a process other
        // than the main one and creates no data thread.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
            app.getPackageName() + ":push", android.os.Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
        UEDAgent.uxStartAgent(app);
        assertNull(AgentController.getDataThread());
    }

    /**
     * A is paused, then B is set up, then A is stopped and B paused, which gives two records. The
     * second is B, with A as its previous page. With no fragments, the fragment data is one entry:
     * time;B's class>-;-;time.
     */
    @Test
    public void movingBetweenActivitiesSendsPageRecords() throws Exception {
        startAndAwaitSession();
        ActivityController<PageA> a = Robolectric.buildActivity(PageA.class).setup();
        pause(a);
        ActivityController<PageB> b = Robolectric.buildActivity(PageB.class).setup();
        a.stop();
        pause(b);
        PageBehaviorFactory page = uploadBehaviors(2).get(1);
        assertEquals(PageB.class.getName(), page.getPageMark());
        assertEquals(PageA.class.getName(), page.getPrePageMark());
        assertEquals(AppState.sessionId, page.getSessionId());
        assertTrue(page.getEnterTime() > 0 && page.getLeaveTime() > page.getEnterTime());
        assertTrue(page.getFragmentData().matches("\\d+;" + quote(PageB.class.getName()) + ">-;-;\\d+"));
    }

    /**
     * Of the calls below, only "consult", the begin/end pair "video" and the key-path log reach
     * the server. The blank id and the end without a begin send nothing. A single event has equal
     * start and end times, while the 10 ms sleep puts video's end after its start.
     */
    @Test
    public void customEventsAndKeyPathLogReachTheServer() throws Exception {
        startAndAwaitSession();
        Map<String, String> props = new HashMap<String, String>();
        props.put("doctor", "li");
        UEDAgent.trackCustomKVEvent(app, "consult", props, null);
        UEDAgent.trackCustomKVEvent(app, "  ", props, null);
        UEDAgent.trackCustomEndKVEvent(app, "never-begun", null, null);
        UEDAgent.trackCustomBeginKVEvent(app, "video", null, null);
        Thread.sleep(10);
        UEDAgent.trackCustomEndKVEvent(app, "video", null, null);
        // The battery broadcast is handled once the main looper idles. The key-path log's base
        // info then reads "80%,charging" on its fourth line, and UXoperator joins the two log
        // strings with a newline.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowLooper.idleMainLooper();
        UEDAgent.trackKeyPathLog("base", "pay", "timeout");
        UEDAgent.uploadData();
        await("events", () -> eventIds().size() >= 3);
        assertEquals(java.util.Arrays.asList("consult", "video", "UXKeyPathLogUpLoad"), eventIds());
        CustomEventFactory consult = ApmServer.batches.get(0).getEvents(0);
        assertEquals("li", new JSONObject(consult.getProperties()).getString("doctor"));
        assertEquals(consult.getStartTime(), consult.getEndTime());
        CustomEventFactory video = ApmServer.batches.get(0).getEvents(1);
        assertTrue(video.getEndTime() > video.getStartTime());
        String log = new JSONObject(ApmServer.batches.get(0).getEvents(2).getProperties()).getString("UXoperator");
        assertEquals("pay\ntimeout", log);
        String base = new JSONObject(ApmServer.batches.get(0).getEvents(2).getProperties()).getString("UXbaseInfo");
        assertEquals("80%,charging", base.split("\n")[3]);
    }

    /**
     * uploadData is never called here. With a 300 ms interval, the timer beat alone must send the
     * event within await's 5 seconds.
     */
    @Test
    public void timerBeatSendsEveryReportInterval() throws Exception {
        startAndAwaitSession();
        AppState.reportInterval = 300L;
        UEDAgent.trackCustomKVEvent(app, "beat", null, null);
        await("sent on the beat", () -> eventIds().contains("beat"));
    }

    /**
     * With the permission granted, the connectivity broadcast makes the agent read the shadow's
     * network, which it records as 2G, and upload at once without an uploadData call.
     */
    @Test
    public void connectivityBroadcastWithNetworkSendsAtOnce() throws Exception {
        startAndAwaitSession();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        UEDAgent.trackCustomKVEvent(app, "online", null, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("2G", AppState.networkType);
        await("sent on reconnection", () -> eventIds().contains("online"));
    }

    @Test
    public void eventsWithoutSessionAreDropped() {
        AppState.sessionId = null;
        UEDAgent.trackCustomKVEvent(app, "early", null, null);
        assertTrue(AppState.eventQueue.isEmpty());
    }

    @Test
    public void batchKeptWhileServerDownIsSentFirstWhenBack() throws Exception {
        // While the server is down, the failed upload stores the batch as a blob under
        // proto_uxInfo. After the restart, the next upload delivers the stored event before the
        // fresh one and deletes the blob.
        startAndAwaitSession();
        ApmServer.stop();
        UEDAgent.trackCustomKVEvent(app, "kept", null, null);
        UEDAgent.uploadData();
        await("batch kept", () -> UxDatabase.queryLastBlob(app, null, "proto_uxInfo") != null);
        ApmServer.start();
        UEDAgent.trackCustomKVEvent(app, "fresh", null, null);
        UEDAgent.uploadData();
        await("both batches", () -> eventIds().size() == 2);
        assertEquals(java.util.Arrays.asList("kept", "fresh"), eventIds());
        assertNull(UxDatabase.queryLastBlob(app, null, "proto_uxInfo"));
    }

    /**
     * The settings are made before start, so they travel in the first session request. The blank
     * user id does not replace the earlier one. The id that is sent keeps the first three digits
     * but not the full number, and it matches AppState.userId. The channel arrives with its
     * surrounding space and newline trimmed.
     */
    @Test
    public void settingsReachTheSessionRequest() throws Exception {
        UEDAgent.setUserId("13800138000");
        UEDAgent.setUserId("");
        UEDAgent.channelConfig(" huawei\n");
        UEDAgent.appVersionConfig("2.1.0");
        UEDAgent.keyConfig("key-1");
        UEDAgent.pidConfig("pid-1");
        UEDAgent.isTV();
        startAndAwaitSession();
        SessionRequest request = ApmServer.sessions.get(0);
        assertTrue(request.getUserId().startsWith("138"));
        assertFalse(request.getUserId().contains("13800138000"));
        assertEquals(AppState.userId, request.getUserId());
        assertEquals("huawei", request.getChannel());
        assertEquals("2.1.0", request.getAppVersion());
        assertEquals("key-1", request.getAppKey());
        assertEquals("pid-1", request.getPid());
        assertTrue(request.getIsTv());
        assertEquals(UEDAgent.getUxId(), request.getApmId());
    }

    @Test
    public void fragmentVisitsMakeTheFragmentDataOfThePage() throws Exception {
        // frag is resumed, touched once at (10, 20) and paused. frag2 is shown through
        // setUserVisibleHint and hidden through onHiddenChanged. When the page pauses, its
        // fragment data holds the two visits joined by "@", each written as
        // time;class;touches;time, with "-" when there was no touch.
        startAndAwaitSession();
        ActivityController<FragPage> page = Robolectric.buildActivity(FragPage.class).setup();
        Frag frag = new Frag();
        Frag2 frag2 = new Frag2();
        page.get().getSupportFragmentManager().beginTransaction()
            .add(android.R.id.content, frag).add(android.R.id.content, frag2).commitNow();
        UEDAgent.setCurrentFrament(frag, "frag");
        UEDAgent.uxOnFragmentResume(frag);
        touch(page.get(), 1, 10f, 20f);
        Thread.sleep(5);
        UEDAgent.uxOnFragmentPause(frag);
        UEDAgent.setUserVisibleHint(frag2, true);
        Thread.sleep(5);
        UEDAgent.uxOnHiddenChanged(frag2, true);
        pause(page);
        String[] visits = uploadBehaviors(1).get(0).getFragmentData().split("@");
        assertEquals(2, visits.length);
        assertTrue(visits[0].matches("\\d+;" + quote(Frag.class.getName()) + ";10.0,20.0;\\d+"));
        assertTrue(visits[1].matches("\\d+;" + quote(Frag2.class.getName()) + ";-;\\d+"));

        // After isFragment(), a fragment's own resume and pause produce a page record whose page
        // mark is the fragment's class.
        UEDAgent.isFragment();
        UEDAgent.uxOnFragmentResume(frag2);
        Thread.sleep(5);
        UEDAgent.uxOnFragmentPause(frag2);
        PageBehaviorFactory fragmentPage = uploadBehaviors(2).get(1);
        assertEquals(Frag2.class.getName(), fragmentPage.getPageMark());
        assertTrue(fragmentPage.getFragmentData().contains(";" + Frag2.class.getName() + ";-;"));
    }

    private static void touch(Activity activity, int fingers, float x, float y) {
        // Builds one MotionEvent with the given number of pointers, each one pixel further right
        // than the last. One finger sends ACTION_DOWN and more fingers send ACTION_MOVE. The event
        // goes through uxDispatchTouchEvent the way an activity would forward it.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        int action = fingers == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
        UEDAgent.uxDispatchTouchEvent(activity, MotionEvent.obtain(now, now, action, fingers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    @Test
    public void touchesThreeFingerHoldAndWindowFocus() throws Exception {
        // Single taps are stored as "x,y" pairs joined by ":". A three-finger move followed by a
        // one-finger tap sends no view tree. Two three-finger moves in a row send exactly one,
        // which names the activity. visualizationUrl points the upload at ApmServer.
        startAndAwaitSession();
        AppState.visualizationUrl = ApmServer.url() + "/visual";
        ActivityController<PageA> page = Robolectric.buildActivity(PageA.class).setup();
        touch(page.get(), 1, 5f, 6f);
        touch(page.get(), 1, 7f, 8f);
        assertEquals("5.0,6.0:7.0,8.0", AppState.touchXy);
        assertTrue(AppState.lastTouchTime > 0);

        touch(page.get(), 3, 50f, 60f);
        touch(page.get(), 1, 1f, 1f);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ApmServer.viewTrees.isEmpty());
        touch(page.get(), 3, 50f, 60f);
        touch(page.get(), 3, 51f, 60f);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await("view tree", () -> ApmServer.viewTrees.size() == 1);
        assertTrue(ApmServer.viewTrees.get(0).contains(PageA.class.getName()));

        // Stopping the page records a background time. The first focus gain on the next page sets
        // a later foregroundTime, and a second gain leaves it unchanged. The uploaded record
        // carries both times shifted by AppState.serverTimeDelta.
        page.pause().stop();
        long backgroundAt = AppState.backgroundTime;
        assertTrue(backgroundAt > 0);
        ActivityController<PageB> next = Robolectric.buildActivity(PageB.class).setup();
        Thread.sleep(5);
        UEDAgent.uxOnWindowFocusChanged(next.get(), true);
        long foreground = AppState.foregroundTime;
        assertTrue(foreground > backgroundAt);
        UEDAgent.uxOnWindowFocusChanged(next.get(), true);
        assertEquals(foreground, AppState.foregroundTime);
        pause(next);
        PageBehaviorFactory record = uploadBehaviors(2).get(1);
        assertEquals(backgroundAt, record.getBackgroundTime() - AppState.serverTimeDelta);
        assertEquals(foreground, record.getForegroundTime() - AppState.serverTimeDelta);
    }

    /**
     * Both calls register an H5DataBridge under "uxsdklibrary". Its answer merges the given JSON
     * with the session id and the apm id, and an empty apm id is sent as "-". JavaScript is
     * required to be on only for the plain WebView.
     */
    @Test
    public void webViewsGetTheBridgeWithApmIdAndSession() throws Exception {
        startAndAwaitSession();
        WebView web = new WebView(app);
        UEDAgent.showUpWebView(web, new JSONObject().put("doctorId", "7"));
        WebView x5 = new WebView(app);
        UEDAgent.showUpX5WebView(x5, new JSONObject().put("doctorId", "8"));
        for (WebView view : new WebView[]{web, x5}) {
            assertTrue(view.getSettings().getJavaScriptEnabled() || view == x5);
            H5DataBridge bridge = (H5DataBridge) shadowOf(view).getJavascriptInterface("uxsdklibrary");
            JSONObject answer = new JSONObject(bridge.uxH5DataCallApp());
            assertEquals(view == web ? "7" : "8", answer.getString("doctorId"));
            assertEquals(AppState.sessionId, answer.getString("sessionId"));
            assertEquals(UEDAgent.getUxId().isEmpty() ? "-" : UEDAgent.getUxId(), answer.getString("apmId"));
        }
    }

    @Test
    public void requestsGoThroughTheProxyWhenOneIsSet() throws Exception {
        AppState.serverUrl = "http://monitor.invalid";
        TheProxy.setProxy("127.0.0.1", ApmServer.url().substring("http://127.0.0.1:".length()));
        startAndAwaitSession();
        assertEquals(1, ApmServer.sessions.size());
    }

    @Test
    public void releaseStopsTheDataThreadAndItsTimer() throws Exception {
        // Only threads named uxSDK-timer from this test's class loader are counted, because other
        // Robolectric sandboxes in the same JVM may run their own. Release ends the data thread
        // and nulls it. agentStarted is cleared by hand before the restart, and the old timer must
        // end within 2 seconds of the new start.
        startAndAwaitSession();
        Thread dataThread = AgentController.getDataThread();
        List<Thread> timers = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("uxSDK-timer") && thread.getContextClassLoader() == getClass().getClassLoader()) {
                timers.add(thread);
            }
        }
        assertEquals(1, timers.size());
        UEDAgent.uxReleaseAgent();
        dataThread.join(2000);
        assertFalse(dataThread.isAlive());
        assertNull(AgentController.getDataThread());
        AppState.agentStarted = false;
        startAndAwaitSession();
        timers.get(0).join(2000);
        assertFalse("the old timer beats on the new data thread", timers.get(0).isAlive());
    }

    @Test
    public void sessionRenewedAfterLongBackgroundAndWhenNetworkReturns() throws Exception {
        // A 29000 ms background keeps the session and records PageB as the previous page. A 30000
        // ms background brings a new session, so the threshold lies between the two values, and
        // the previous page mark survives the renewal.
        startAndAwaitSession();
        String first = AppState.sessionId;
        Robolectric.buildActivity(PageB.class).setup();
        AppState.backgroundStartTime = System.currentTimeMillis() - 29000;
        Robolectric.buildActivity(PageA.class).setup();
        assertEquals(PageB.class.getName(), AppState.prePageMark);
        AppState.backgroundStartTime = System.currentTimeMillis() - 30000;
        Robolectric.buildActivity(PageB.class).setup();
        await("new session", () -> !first.equals(AppState.sessionId));
        assertEquals(2, ApmServer.sessions.size());
        assertEquals(PageB.class.getName(), AppState.prePageMark);

        // With the session cleared, a network change from NO_NET to WIFI requests a third session.
        AppState.sessionId = null;
        AppState.hasSession = false;
        AppState.setNetworkType("NO_NET");
        AppState.setNetworkType("WIFI");
        await("session after network returns", () -> ApmServer.sessions.size() == 3);
    }
}
