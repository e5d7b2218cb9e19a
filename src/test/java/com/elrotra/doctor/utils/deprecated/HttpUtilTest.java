/*
 * Tests HttpUtil against a JDK HttpServer on loopback that echoes every posted form field back as
 * a JSON object. Each HttpUtil AsyncTask is executed and the main looper is pumped until it
 * finishes. Every value it hands to the callback, whether a JSONObject, a String or null, is
 * appended to results. The tests cover which resultCodes reach the callback, the toasts for
 * failure and login codes, logout mode, network and TLS errors, and the text and raw modes chosen
 * by the execute parameter.
 */
package com.elrotra.doctor.utils.deprecated;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    private HttpServer server;
    private String url;
    private Activity activity;
    private final List<Object> results = new ArrayList<>();

    /** Answers each post with its own form fields as a JSON object. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the actual port is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until read reports end of stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            JSONObject reply = new JSONObject();
            try {
                for (String pair : body.toString("UTF-8").split("&")) {
                    // The limit of 2 keeps any '=' inside the value. A key with no '=' maps to "".
                    // Values are URL-decoded so Chinese text comes back intact.
                    String[] kv = pair.split("=", 2);
                    reply.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            } catch (Exception e) {
                // The JSON error is wrapped because a handler may only throw IOException.
                throw new java.io.IOException(e);
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // The path is ignored by the "/" context, so any path on this port reaches the echo
        // handler.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x.action";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * resultCode is echoed back to HttpUtil, and msg "出错了"+code is what it shows as a toast, for
     * example "出错了0009".
     */
    private Map<String, String> form(String resultCode) {
        Map<String, String> m = new HashMap<>();
        m.put("resultCode", resultCode);
        m.put("msg", "出错了" + resultCode);
        return m;
    }

    private void run(HttpUtil task, Object... params) throws Exception {
        task.execute(params);
        // Up to 500 rounds of 10 ms, about 5 seconds. The status becomes FINISHED only after the
        // result is delivered on the main thread, which is why the looper must be idled.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (task.getStatus() != AsyncTask.Status.FINISHED) {
            fail("timed out");
        }
    }

    private HttpUtil task(Map<String, String> form, String url, boolean isTips, boolean failureCallback, boolean relogin) {
        // The method reference is cast to HttpUtil.CallBack, so every callback value, null
        // included, lands in results.
        return new HttpUtil(activity, form, url, isTips, (HttpUtil.CallBack) results::add, failureCallback, relogin);
    }

    @Test
    public void successCodesCallBackWithJsonAndDefaultFields() throws Exception {
        // "0000" calls back even with relogin on. "0002" calls back when relogin is off.
        run(task(form("0000"), url, false, false, true));
        run(task(form("0002"), url, false, false, false));
        assertEquals(2, results.size());
        JSONObject first = (JSONObject) results.get(0);
        // The echo shows HttpUtil adds channel, imsi, imei and verCode to every form.
        assertEquals(HttpUtil.CHANNEL, first.getString("channel"));
        assertTrue(first.has("imsi") && first.has("imei") && first.has("verCode"));
        assertEquals("0002", ((JSONObject) results.get(1)).getString("resultCode"));
    }

    @Test
    public void failureAndLoginCodesReachCallerOnlyWhenAsked() throws Exception {
        // With isTips on and failureCallback off, "0009" only toasts the server's msg. With
        // failureCallback on, the caller gets the JSON.
        run(task(form("0009"), url, true, false, true));
        assertEquals("出错了0009", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        run(task(form("0009"), url, false, true, true));
        assertEquals("0009", ((JSONObject) results.get(0)).getString("resultCode"));

        // With relogin on, "0002" toasts the login prompt and skips the callback, so the count
        // stays 1. After setLogout(true), the same reply does reach the callback.
        run(task(form("0002"), url, false, true, true));
        assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, results.size());
        HttpUtil logout = task(form("0002"), url, false, true, true);
        logout.setLogout(true);
        run(logout);
        assertEquals(2, results.size());
    }

    @Test
    public void networkErrorsAndHttpsWithoutCertificateGiveNull() throws Exception {
        // No listener is expected on port 1, so the connection fails and the network-error toast
        // appears.
        String closed = "http://127.0.0.1:1/x.action";
        run(task(form("0000"), closed, true, true, true));
        assertEquals("网络异常!", ShadowToast.getTextOfLatestToast());
        // https against the plain-http server fails during the handshake. Both failures call back
        // with null because failureCallback is on.
        run(task(form("0000"), "https://127.0.0.1:" + server.getAddress().getPort() + "/x.action", false, true, true));
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertNull(results.get(1));
    }

    @Test
    public void modesHandTextAndRawJsonStraightThrough() throws Exception {
        // Mode "1" passes the raw body as a String. Mode "2" passes the JSONObject even for
        // "0002". Mode "9" with "0000" gives null.
        run(task(form("0002"), url, false, false, true), "1");
        assertTrue(((String) results.get(0)).contains("\"resultCode\":\"0002\""));
        run(task(form("0002"), url, false, false, true), "2");
        assertEquals("0002", ((JSONObject) results.get(1)).getString("resultCode"));
        run(task(form("0000"), url, false, true, true), "9");
        assertNull(results.get(2));
    }
}
