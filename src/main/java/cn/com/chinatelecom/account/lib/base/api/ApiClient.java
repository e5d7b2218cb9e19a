/*
 * Sends form or JSON POSTs to the gateway and turns its JSON answers into result objects. Every
 * call funnels through post, which binds to a cellular Network when one is passed, applies
 * 10-second timeouts, and treats any status but 200 as an IOException. The pre-mobile requests let
 * their failures reach the caller. The verify, report, token and JSON calls swallow failures and
 * fall back to defaults or null.
 */
package cn.com.chinatelecom.account.lib.base.api;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeiboVerifyResult;
import cn.com.chinatelecom.account.lib.base.model.PreMobileResult;
import cn.com.chinatelecom.account.lib.base.utils.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's HTTP calls. Requests for the access code go over the given network when there is
 * one; the other calls resolve against the gateway's address.
 */
public class ApiClient {

    private static final int TIMEOUT_MS = 10000;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String FORM = "application/x-www-form-urlencoded";

    private static String post(String url, String contentType, String key, String body, Network network) throws IOException {
        URL u = new URL(url);
        // Opening through network.openConnection sends the request over that network even when
        // Wi-Fi is the default route; with a null network, or below API 21, the default route is
        // used.
        HttpURLConnection conn = (HttpURLConnection) (network != null && Build.VERSION.SDK_INT >= 21 ? network.openConnection(u) : u.openConnection());
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // The key header is sent only when key is non-null, and among these calls only
            // postJson passes one.
            if (key != null) {
                conn.setRequestProperty("key", key);
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(UTF8));
            out.close();
            // A non-200 status becomes an IOException carrying the status and URL, so callers
            // handle it like a connection failure; its body is never read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until the end of the stream, where read returns -1; with a non-empty buffer it
            // never returns 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), UTF8);
        } finally {
            // Runs on success and on every throw, so each call disconnects its connection.
            conn.disconnect();
        }
    }

    /**
     * Pairs alternate name and value. Names go in as given; values are URL-encoded, and a null
     * value is sent as empty. For example, form("k", "a b", "logId", null) gives k=a+b&logId=. An
     * odd count throws ArrayIndexOutOfBoundsException.
     */
    private static String form(String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * The gateway's URL for the named call, beside the pre-mobile one.
     */
    private static String api(String name) {
        String pre = Helper.preGatewayUrl();
        // With Helper's preGatewayUrl of base/pre, api("verify/qq") cuts after the last slash and
        // gives base/verify/qq.
        return pre.substring(0, pre.lastIndexOf('/') + 1) + name;
    }

    /**
     * The gateway's answer, or an empty object when the call failed.
     */
    private static JSONObject call(String name, String... pairs) {
        try {
            // Any failure gives the empty object: a connection error, a non-200 status, or a body
            // that is not a JSON object. The callers' opt lookups then yield their defaults.
            return new JSONObject(post(api(name), FORM, null, form(pairs), null));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static PreMobileResult parsePreMobile(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        PreMobileResult result = new PreMobileResult();
        // result is required, so a body without it throws JSONException. Every other field is
        // optional and defaults to an empty string or 0.
        result.result = json.getInt("result");
        result.msg = json.optString("msg");
        result.accessCode = json.optString("accessCode");
        result.accessToken = json.optString("accessToken");
        result.validTime = json.optInt("validTime");
        result.encryptMobile = json.optString("encryptMobile");
        result.operator = json.optString("operator");
        result.scheme = json.optString("scheme");
        JSONArray urls = json.optJSONArray("urls");
        // urls stays null unless the answer holds an array, so users of the result must check it.
        if (urls != null) {
            result.urls = new ArrayList<>();
            for (int i = 0; i < urls.length(); i++) {
                result.urls.add(urls.getString(i));
            }
        }
        return result;
    }

    public static PreMobileResult requestPreMobile(Context context, String url, String p, String k, Network network, String logId) throws IOException, JSONException {
        // Sends p, k and the log id over the given network; IO and parse errors reach the caller.
        return parsePreMobile(post(url, FORM, null, form("p", p, "k", k, "logId", logId), network));
    }

    /**
     * Finishes, on a fallback host, the request that the gateway filed under k.
     */
    public static PreMobileResult requestPreMobileFromHost(Context context, String url, String k, String logId, Network network) throws IOException, JSONException {
        // Unlike requestPreMobile, this sends no p, only k and the log id.
        return parsePreMobile(post(url, FORM, null, form("k", k, "logId", logId), network));
    }

    public static void reportResult(Context context, String appId, String appSecret, String resultData) {
        // The answer is discarded, and call hides any failure, so the report is never confirmed.
        call("report", "appId", appId, "resultData", resultData);
    }

    /**
     * Exchanges an access token for the operator's token; the gateway's answer, null when the call
     * failed.
     */
    public static String requestToken(Context context, String appId, String appSecret, String token, String logId) {
        try {
            // Returns the raw answer body, unparsed.
            return post(api("token"), FORM, null, form("appId", appId, "accessToken", token, "logId", logId), null);
        } catch (Exception e) {
            return null;
        }
    }

    public static WeChatVerifyResult verifyWeChat(Context context, String appId, String appSecret, String openId, String token) {
        JSONObject json = call("verify/wechat", "appId", appId, "openId", openId, "token", token);
        WeChatVerifyResult result = new WeChatVerifyResult();
        // -80010 and the network-error message are the defaults when call gave the empty object or
        // the answer lacks these fields; the other verify calls follow the same rule.
        result.result = json.optInt("result", -80010);
        result.msg = json.optString("msg", "请求网络异常");
        return result;
    }

    public static WeChatVerifyResult verifyWeChatCode(Context context, String appId, String appSecret, String openId, String token, String code) {
        JSONObject json = call("verify/wechatcode", "appId", appId, "openId", openId, "token", token, "code", code);
        WeChatVerifyResult result = new WeChatVerifyResult();
        result.result = json.optInt("result", -80010);
        result.msg = json.optString("msg", "请求网络异常");
        return result;
    }

    public static QQVerifyResult verifyQQ(Context context, String appId, String appSecret, String accessToken) {
        JSONObject json = call("verify/qq", "appId", appId, "accessToken", accessToken);
        QQVerifyResult result = new QQVerifyResult();
        result.result = json.optInt("result", -80010);
        result.msg = json.optString("msg", "请求网络异常");
        return result;
    }

    public static WeiboVerifyResult verifyWeibo(Context context, String appId, String appSecret, String accessToken) {
        JSONObject json = call("verify/weibo", "appId", appId, "accessToken", accessToken);
        WeiboVerifyResult result = new WeiboVerifyResult();
        result.result = json.optInt("result", -80010);
        result.msg = json.optString("msg", "请求网络异常");
        return result;
    }

    /**
     * Posts the JSON data to the url with the key, over the network when there is one; the answer,
     * null when the call failed.
     */
    public static String postJson(Context context, String url, String key, Network network, String data) {
        try {
            // Uses the same post path as the form calls but with a JSON content type; every
            // failure becomes null.
            return post(url, "application/json", key, data, network);
        } catch (Exception e) {
            return null;
        }
    }
}
