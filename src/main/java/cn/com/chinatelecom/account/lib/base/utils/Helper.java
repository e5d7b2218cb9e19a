package cn.com.chinatelecom.account.lib.base.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's addresses and the encoding of a pre-mobile request. The addresses come from the
 * system property ctauth.gateway, the gateway's base URL.
 */
public class Helper {

    private static String gateway() {
        // Read on every call, so changing the property redirects later requests.
        return System.getProperty("ctauth.gateway", "http://127.0.0.1:18300");
    }

    /**
     * The gateway URL for the appId, used with the https scheme.
     */
    public static String httpsPreGatewayUrl(String appId) {
        return gateway() + "/pre/" + appId;
    }

    /**
     * The gateway URL used with any other scheme.
     */
    public static String preGatewayUrl() {
        return gateway() + "/pre";
    }

    /**
     * The request for the https gateway: {"p": the request, "k": its key}.
     */
    public static String encodeHttpsRequest(Context context, String appId, String appSecret, String parma, JSONObject device, String params) throws JSONException {
        // context and appSecret do not enter the request; the output has the same form as
        // encodeRequest's.
        return encode(appId, parma, device, params);
    }

    /**
     * The request for the other gateway, in the same form.
     */
    public static String encodeRequest(Context context, String appId, String appSecret, String parma, JSONObject device, String params) throws JSONException {
        return encode(appId, parma, device, params);
    }

    /**
     * p is the request's JSON in URL-safe Base64; k is a fresh key that the gateway files the
     * request under, so that a fallback host can finish it from k alone.
     */
    private static String encode(String appId, String parma, JSONObject device, String params) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("appId", appId);
        request.put("parma", parma);
        request.put("device", device);
        // params must be the text of a JSON object, or this throws JSONException.
        request.put("extra", new JSONObject(params));
        // Milliseconds, so p differs between calls even with the same inputs.
        request.put("timeStamp", System.currentTimeMillis());
        JSONObject encoded = new JSONObject();
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP drops line breaks, so p stays a
        // single token.
        encoded.put("p", Base64.encodeToString(request.toString().getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP));
        encoded.put("k", UUID.randomUUID().toString());
        return encoded.toString();
    }
}
