package cn.com.chinatelecom.account.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the mobile-number sign-in gateway that ApiClient calls (a sign-in service that
 * cannot be had here): a JDK HttpServer on loopback. It issues access codes and tokens for the
 * device's number, files each request under its key k, and checks on later calls that the codes,
 * tokens and ids it is sent are ones it issued. answer30002 makes it send the client to fallback
 * hosts, which finish the filed request from k.
 */
public class GatewayStandIn {

    private final HttpServer server;
    private final String mobile;
    /** accessCode to accessToken, for codes not yet used to sign in */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** requests sent on to fallback hosts, by k */
    private final Map<String, JSONObject> filed = new ConcurrentHashMap<>();
    /** ids issued by the social sign-ins, by kind: openId, token, code, qq, weibo */
    private final Map<String, Set<String>> ids = new ConcurrentHashMap<>();
    private volatile List<String> fallbackUrls;
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** every call received */
    public final AtomicInteger calls = new AtomicInteger();

    public GatewayStandIn(int port, String mobile) throws IOException {
        this.mobile = mobile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/pre", (form, key, body) -> {
            JSONObject request = new JSONObject(new String(Base64.getUrlDecoder().decode(form.get("p")), StandardCharsets.UTF_8));
            List<String> urls = fallbackUrls;
            if (urls == null) {
                return answerPreMobile(request);
            }
            filed.put(form.get("k"), request);
            return new JSONObject().put("result", 30002).put("msg", "请换用备用地址").put("urls", new JSONArray(urls));
        });
        handle("/host", (form, key, body) -> {
            JSONObject request = filed.remove(form.get("k"));
            return request == null ? fail(80104, "k无效") : answerPreMobile(request);
        });
        handle("/token", (form, key, body) -> tokens.contains(form.get("accessToken"))
                ? ok().put("operatorToken", fresh()) : fail(80105, "accessToken无效"));
        handle("/verify/wechat", (form, key, body) -> check(issued("openId", form.get("openId")) && issued("token", form.get("token"))));
        handle("/verify/wechatcode", (form, key, body) -> check(issued("openId", form.get("openId")) && issued("token", form.get("token")) && issued("code", form.get("code"))));
        handle("/verify/qq", (form, key, body) -> check(issued("qq", form.get("accessToken"))));
        handle("/verify/weibo", (form, key, body) -> check(issued("weibo", form.get("accessToken"))));
        handle("/report", (form, key, body) -> {
            reports.add(form.get("resultData"));
            return ok();
        });
        handle("/json", (form, key, body) -> tokens.contains(key) ? ok().put("data", new JSONObject(body)) : fail(80106, "key无效"));
        server.start();
    }

    /** From now on the pre-mobile request answers 30002 with these hosts; null to stop. */
    public void answer30002(String... urls) {
        fallbackUrls = urls == null ? null : Arrays.asList(urls);
    }

    /** A fresh id of the kind, as the social sign-in would hand it to the app. */
    public String issue(String kind) {
        String id = fresh();
        ids.computeIfAbsent(kind, k -> ConcurrentHashMap.newKeySet()).add(id);
        return id;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A fresh access code and token for the device's number; a sign-in ("dl") instead uses up
     * the access code that it is sent.
     */
    private JSONObject answerPreMobile(JSONObject request) throws JSONException {
        String code;
        String token;
        if ("dl".equals(request.getString("parma"))) {
            code = request.getJSONObject("extra").getString("accessToken");
            token = codes.remove(code);
            if (token == null) {
                return fail(80103, "accessCode无效");
            }
        } else {
            code = fresh();
            token = fresh();
            codes.put(code, token);
            tokens.add(token);
        }
        return ok().put("accessCode", code).put("accessToken", token).put("validTime", 600)
                .put("encryptMobile", mobile.substring(0, 3) + "****" + mobile.substring(7)).put("operator", "CT");
    }

    private boolean issued(String kind, String id) {
        return ids.getOrDefault(kind, Collections.emptySet()).contains(id);
    }

    private static JSONObject check(boolean valid) throws JSONException {
        return valid ? ok() : fail(80107, "校验失败");
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 0).put("msg", "success");
    }

    private static JSONObject fail(int result, String msg) throws JSONException {
        return new JSONObject().put("result", result).put("msg", msg);
    }

    private static String fresh() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private interface Call {
        JSONObject answer(Map<String, String> form, String key, String body) throws Exception;
    }

    private void handle(String path, Call call) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                calls.incrementAndGet();
                String body = read(exchange.getRequestBody());
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                byte[] answer;
                int status = 200;
                try {
                    answer = call.answer(form, exchange.getRequestHeaders().getFirst("key"), body).toString().getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    status = 400;
                    answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
