/*
 * Runs the agent's network jobs end to end under Robolectric against a local ApmServer: the
 * MonitorService network sampler, the traffic sampler under ShadowDeviceTraffic, HTTP timing
 * through UxNetworkPerformance, and the TCP and trace-route checks of uxNetDiagnose. Setup stops
 * any earlier agent and clears the AppState queues and the reflected singleton fields, since
 * static state outlives a test in the sandbox. It then fakes a connected Wi-Fi network and starts
 * a fresh agent with a session. Tests check either what reaches ApmServer.batches or what arrives
 * on a Handler. The polling helpers call uploadData again on every try, because a record may not
 * be in the batch one call sends.
 */
package com.cn21.ued.apm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cn21.ued.apm.callback.ActivityLifecycleTracker;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.connect.TraceRouteTask;
import com.cn21.ued.apm.event.UxNetworkPerformance;
import com.cn21.ued.apm.model.NetworkRecord;
import com.cn21.ued.apm.model.proto.event.CustomEventFactory;
import com.cn21.ued.apm.report.proto.NetworkProto;
import com.cn21.ued.apm.report.proto.TrafficProto;
import com.cn21.ued.apm.protocol.message.batch.UploadBatch;
import com.cn21.ued.apm.result.TcpConnectResult;
import com.cn21.ued.apm.result.TraceRouteResult;
import com.cn21.ued.apm.service.MonitorService;
import com.cn21.ued.apm.service.NetworkTrafficReceiver;
import com.cn21.ued.apm.util.UEDAgent;
import com.cn21.ued.apm.util.database.UxDatabaseHelper;
import com.elrotra.doctor.stubs.ApmServer;
import com.elrotra.doctor.host.ShadowDeviceTraffic;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The monitoring SDK's network jobs as the agent runs them, against the monitoring-server
 * stand-in, on loopback only.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitoringTest {

    private Application app;

    /**
     * The order matters. The old agent is stopped and its state cleared before anything else, the
     * connectivity shadows are set before the agent reads them, and serverUrl is set before
     * uxStartAgent so the session request reaches this test's ApmServer. The method returns only
     * once AppState.sessionId is set, so every test starts with a session.
     */
    @Before
    public void startAgentOnWifi() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Waits for the previous data thread to end, so that uxStartAgent below starts a new agent
        // instead of finding one already running.
        UEDAgentTest.stopAgent();
        AppState.eventQueue.clear();
        AppState.networkQueue.clear();
        AppState.trafficQueue.clear();
        // Nulls each cached singleton so that the database helper and the lifecycle tracker are
        // rebuilt for this test's application.
        for (Class<?> type : new Class<?>[]{UxDatabaseHelper.class, ActivityLifecycleTracker.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The permission lets the agent query connectivity. The shadows report Wi-Fi as the active
        // network and mobile as disconnected, so samples and events are tagged as Wi-Fi.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // These Wi-Fi details are the values networkSampleReachesTheServer expects back: the SSID,
        // the BSSID, an RSSI of -55 and the loopback address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("ward-3");
        shadowOf(info).setBSSID("02:00:00:00:00:07");
        shadowOf(info).setRssi(-55);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Port 0 lets the server take a free port, which is why url() is read only after start.
        // clear() drops batches left by an earlier test.
        ApmServer.start(0);
        AppState.serverUrl = ApmServer.url();
        ApmServer.clear();
        UEDAgent.uxStartAgent(app);
        await("session", () -> AppState.sessionId);
    }

    /**
     * Tests lower reportInterval to speed up the timer beat; this restores 60000 ms, the value
     * UEDAgentTest's reset also uses.
     */
    @After
    public void restoreInterval() {
        AppState.reportInterval = 60000L;
    }

    /** Waits up to 8 s for a non-null, non-false value. */
    private static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        // Polls every 50 ms and fails the test once 8000 ms have passed. The value is read before
        // the first sleep, so a value already present returns at once. Boolean.FALSE counts as not
        // ready, so the same helper can wait on an anyMatch check as well as on a record.
        long end = System.currentTimeMillis() + 8000;
        for (T v = value.get(); ; v = value.get()) {
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Uploads until the stand-in holds an event with this id, and returns the first. */
    private static CustomEventFactory uploadedEvent(String id) throws InterruptedException {
        // Each poll triggers another upload, so an event that one batch missed can arrive in a
        // later one. Batches and their events are scanned in arrival order, and the first matching
        // id wins.
        return await(id, () -> {
            UEDAgent.uploadData();
            for (UploadBatch batch : ApmServer.batches) {
                for (CustomEventFactory event : batch.getEventsList()) {
                    if (event.getEventId().equals(id)) {
                        return event;
                    }
                }
            }
            return null;
        });
    }

    /**
     * The agent's service start is only recorded by the shadow, so the MonitorService intent is
     * taken from the started-service list and the service is built and started by hand. Draining
     * the whole list keeps the last matching intent.
     */
    @Test
    public void networkSampleReachesTheServer() throws Exception {
        Intent intent = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(MonitorService.class.getName())) {
                intent = started;
            }
        }
        assertNotNull("the agent starts MonitorService", intent);
        org.robolectric.android.controller.ServiceController<MonitorService> service =
            Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
        // Repeats uploads until any batch carries a network record. The first one found must match
        // the Wi-Fi shadows set up in setup.
        NetworkProto.NetworkData sample = await("network record", () -> {
            UEDAgent.uploadData();
            return ApmServer.batches.stream().flatMap(b -> b.getNetworksList().stream()).findFirst().orElse(null);
        });
        assertEquals(ConnectivityManager.TYPE_WIFI, sample.getNetworkType());
        // The SSID comes back wrapped in double quotes, while the BSSID and the IP address come
        // back exactly as they were set.
        assertEquals("\"ward-3\"", sample.getSsid());
        assertEquals("02:00:00:00:00:07", sample.getBssid());
        assertEquals("127.0.0.1", sample.getIpAddress());
        assertEquals(-55, sample.getStrength());
        // Only one RSSI reading has been taken so far, and it equals the reported strength.
        assertEquals(java.util.Arrays.asList(-55), sample.getRssiListList());
        assertTrue(sample.getTimestamp() > 0);
        // Destroying the service ends the sampler this test started.
        service.destroy();
    }

    /** Sends the bytes from one loopback socket to another. */
    private static void loopbackTraffic(int bytes) {
        // Opens a loopback server that accepts a single connection and writes the given number of
        // zero bytes from the client. The peer reads them in 8192-byte chunks until the running
        // total reaches the count, so the traffic counters have moved by at least that many bytes
        // before the method returns.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket peer = server.accept()) {
            client.getOutputStream().write(new byte[bytes]);
            InputStream in = peer.getInputStream();
            for (int read = 0; read < bytes; read += in.read(new byte[8192])) {
            }
        } catch (java.io.IOException e) {
            // The exception is rethrown unchecked so the helper can be called inside await's
            // Supplier lambdas.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * A 1000 ms interval makes the sampler report often. The first await only waits for any
     * traffic record, so that a sample before the measured transfer exists.
     */
    @Test
    @Config(shadows = ShadowDeviceTraffic.class)
    public void trafficBetweenTwoSamplesReachesTheServer() throws Exception {
        AppState.reportInterval = 1000L;
        await("first traffic record", () -> {
            loopbackTraffic(1000);
            UEDAgent.uploadData();
            return ApmServer.batches.stream().anyMatch(b -> b.getTrafficsCount() > 0);
        });
        // Clearing here throws away the baseline reports, so the record matched next must come
        // from a sample taken after the 300000-byte transfer.
        ApmServer.clear();
        int bytes = 300000;
        loopbackTraffic(bytes);
        TrafficProto.TrafficData traffic = await("traffic record", () -> {
            UEDAgent.uploadData();
            // A report counts only if its first app's Wi-Fi download is at least 300000 bytes.
            // This skips reports whose sample interval ended before the transfer.
            return ApmServer.batches.stream().flatMap(b -> b.getTrafficsList().stream())
                .filter(t -> t.getAppTrafficList(0).getWifiDownload() >= bytes).findFirst().orElse(null);
        });
        assertEquals(app.getPackageName(), traffic.getAppTrafficList(0).getPackageName());
        assertTrue(traffic.getSystemTraffic().getWifiRxTraffic() >= bytes);
        // On Wi-Fi the app's whole download is charged to the Wi-Fi field, so it equals the total
        // and the 4G field stays 0.
        assertEquals(traffic.getAppTrafficList(0).getWifiDownload(), traffic.getAppTrafficList(0).getTotalDownload());
        assertEquals(0, traffic.getAppTrafficList(0).get4GDownload());
        assertTrue(traffic.getSystemTraffic().getTotalRxBytes() >= bytes);
        assertTrue(traffic.getRecordTimeTo() >= traffic.getRecordTimeFrom());
        assertEquals(AppState.sessionId, traffic.getSessionId());
    }

    /**
     * refreshNetworkType reads the Wi-Fi connection set in setup, so the 1000000 loopback bytes
     * are charged to Wi-Fi. The first fill takes the whole delta since the last reading, and the
     * second sees only what moved after it, which is under 1000000. That shows each byte is
     * counted once.
     */
    @Test
    @Config(shadows = ShadowDeviceTraffic.class)
    public void appTrafficIsCountedOnceAndAnUnlistedNetworkKeepsTheCount() throws Exception {
        NetworkTrafficReceiver receiver = NetworkTrafficReceiver.getInstance(app);
        receiver.refreshNetworkType(app);
        int bytes = 1000000;
        loopbackTraffic(bytes);
        assertTrue(receiver.fillTrafficRecord(app, new NetworkRecord()).getWifiRxBytes() >= bytes);
        assertTrue(receiver.fillTrafficRecord(app, new NetworkRecord()).getWifiRxBytes() < bytes);

        // The active network is switched to Bluetooth and the connectivity change is delivered
        // twice. A record can still be filled afterwards.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver.onReceive(app, change);
        receiver.onReceive(app, change);
        assertNotNull(receiver.fillTrafficRecord(app, new NetworkRecord()));
    }

    @Test
    public void httpTimingRecordsAndFailedRequestDiagnosis() throws Exception {
        // The server answers /doctors with the 6-byte body ["li"], which is where the
        // receivedBytes value of 6 checked below comes from.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doctors", exchange -> {
            byte[] body = "[\"li\"]".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doctors";
        try {
            // The timing calls follow a request's order: start, DNS, TCP, first byte, end. The DNS
            // value 3 is stored as given. The stored firstByteTime is checked to be at least the
            // start time, so it is not the 0 passed here.
            UxNetworkPerformance perf = new UxNetworkPerformance();
            perf.startWithUrlAndMethod(url, "GET");
            perf.dnsTime(3);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            perf.tcpTime(0);
            int status = conn.getResponseCode();
            perf.firstByteTime(0);
            byte[] body = new byte[64];
            int n = conn.getInputStream().read(body);
            perf.endTimeWithStatusCodeAndReceivedBytes(status, n);
        } finally {
            server.stop(0);
        }
        CustomEventFactory ok = uploadedEvent("UXNetworkPerformance");
        JSONObject props = new JSONObject(ok.getProperties());
        JSONObject values = new JSONObject(ok.getValues());
        assertEquals(url, props.getString("url"));
        assertEquals("GET", props.getString("method"));
        // The event is tagged WIFI because setup faked an active Wi-Fi connection.
        assertEquals("WIFI", props.getString("networkType"));
        assertEquals(200, values.getInt("statusCode"));
        assertEquals(6, values.getInt("receivedBytes"));
        assertEquals(3, values.getInt("dnsTime"));
        assertTrue(values.getLong("firstByteTime") >= ok.getStartTime());
        assertTrue(ok.getEndTime() >= ok.getStartTime() && ok.getStartTime() > 0);

        // Clearing the batches drops the successful request's event, so the next uploadedEvent
        // call finds the failed request's event instead.
        ApmServer.clear();
        int closed = closedPort();
        UxNetworkPerformance failed = new UxNetworkPerformance();
        failed.startWithUrlAndMethod("http://127.0.0.1:" + closed + "/doctors", "POST");
        try {
            // A real connect attempt to the freed port supplies a genuine ConnectException. If
            // something is listening there, the test fails instead.
            new Socket("127.0.0.1", closed).close();
            fail("port is open");
        } catch (ConnectException e) {
            failed.endTimeWithNetError(e);
        }
        String error = new JSONObject(uploadedEvent("UXNetworkPerformance").getProperties()).getString("errorMessage");
        // The error message starts with the exception's class name and carries stack lines marked
        // with the [apmdnt] separator.
        assertTrue(error, error.startsWith("java.net.ConnectException") && error.contains("[apmdnt]at "));
        // A failed request also produces a UXNetDiagnose event holding the port, a TCP result
        // naming the refusal, and a trace route that reaches loopback.
        JSONObject diagnosis = new JSONObject(uploadedEvent("UXNetDiagnose").getProperties());
        assertEquals(String.valueOf(closed), diagnosis.getString("port"));
        assertTrue(diagnosis.getString("tcp"), diagnosis.getString("tcp").contains("Connection refused"));
        assertTrue(diagnosis.getString("traceRoute"), diagnosis.getString("traceRoute").contains("ip='127.0.0.1'"));
    }

    private static int closedPort() throws Exception {
        // Binds a free loopback port and releases it on return, giving a port number with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void netDiagnoseTcpTraceRouteAndCancel() throws Exception {
        // Results are posted to a Handler on a separate HandlerThread. Each Message is copied with
        // obtain because the Looper recycles the original once dispatch returns.
        HandlerThread thread = new HandlerThread("diagnose");
        thread.start();
        BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
        Handler handler = new Handler(thread.getLooper(), msg -> messages.add(Message.obtain(msg)));
        try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Kind 1 is the TCP check on host:port with a 5000 ms limit. It replies with what 1,
            // and a TcpConnectResult listing the resolved IPs and a per-IP detail that has no
            // error on success.
            UEDAgent.uxNetDiagnose(app, "127.0.0.1:" + open.getLocalPort(), 1, 0, handler, 5000);
            Message msg = messages.poll(5, TimeUnit.SECONDS);
            assertEquals(1, msg.what);
            TcpConnectResult tcp = (TcpConnectResult) msg.obj;
            assertEquals(open.getLocalPort(), tcp.port);
            assertEquals(java.util.Arrays.asList("127.0.0.1"), tcp.ips);
            assertEquals("127.0.0.1", tcp.details.get(0).ip);
            assertNull(tcp.details.get(0).error);
        }
        // Against a closed port the detail has no IP and an error that names the refusal.
        UEDAgent.uxNetDiagnose(app, "127.0.0.1:" + closedPort(), 1, 0, handler, 5000);
        TcpConnectResult refused = (TcpConnectResult) messages.poll(5, TimeUnit.SECONDS).obj;
        assertNull(refused.details.get(0).ip);
        assertTrue(refused.details.get(0).error.contains("Connection refused"));

        // Kind 2 traces the route. To loopback this is a single hop with three timings, and
        // TraceRouteTask run directly on a host name gives the same shape.
        UEDAgent.uxNetDiagnose(app, "127.0.0.1", 2, 0, handler, 8000);
        Message trace = messages.poll(8, TimeUnit.SECONDS);
        assertEquals(2, trace.what);
        TraceRouteResult route = (TraceRouteResult) trace.obj;
        assertEquals(1, route.details.size());
        assertEquals("127.0.0.1", route.details.get(0).ip);
        assertEquals(3, route.details.get(0).costs.size());
        TraceRouteResult named = new TraceRouteTask("localhost").traceRoute();
        assertEquals("127.0.0.1", named.details.get(0).ip);
        assertEquals(3, named.details.get(0).costs.size());

        // With a 100 ms limit the trace is cancelled: the handler gets what 2, arg1 -1 and no
        // object. No late result follows within 2500 ms.
        UEDAgent.uxNetDiagnose(app, "127.0.0.1", 2, 0, handler, 100);
        Message cancelled = messages.poll(3, TimeUnit.SECONDS);
        assertEquals(2, cancelled.what);
        assertEquals(-1, cancelled.arg1);
        assertNull(cancelled.obj);
        assertNull("no result after the cancel", messages.poll(2500, TimeUnit.MILLISECONDS));
        // Ends the looper thread this test started.
        thread.quit();
    }
}
