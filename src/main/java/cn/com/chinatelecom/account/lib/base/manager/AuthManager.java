/*
 * Obtains an access code from a pre-login gateway and delivers it to one of three listener types.
 * requestAccessCode, requestAuthCode and preGetMobile each pick an http or https gateway URL from
 * SchemeConfig, open a LogTracker entry and call executeRequest. executeRequest checks mobile
 * data, runs fetchPreMobile either directly or inside a NetworkSwitcher callback, caches the code
 * and hands the result to dispatchResult. fetchPreMobile may retry once on the scheme the server
 * names, or walk a host list via tryPreMobileHosts. Successes are kept statically as the latest
 * AccessCodeInfo and an accessCode-to-accessToken map, and static helpers forward other calls to
 * ApiClient.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.config.SchemeConfig;
import cn.com.chinatelecom.account.lib.app.helper.AccessCodeStatus;
import cn.com.chinatelecom.account.lib.app.helper.listener.CodeListener;
import cn.com.chinatelecom.account.lib.app.helper.listener.PreCodeListener;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessages;
import cn.com.chinatelecom.account.lib.app.utils.LogConfig;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.base.api.ApiClient;
import cn.com.chinatelecom.account.lib.base.api.ExtraParams;
import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeiboVerifyResult;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeInfo;
import cn.com.chinatelecom.account.lib.base.model.AuthResult;
import cn.com.chinatelecom.account.lib.base.model.PreMobileResult;
import cn.com.chinatelecom.account.lib.base.utils.Helper;
import cn.com.chinatelecom.account.lib.tracker.LogTracker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quick Auth.
 */
public class AuthManager extends BaseManager {

    /**
     * Latest successful access code record. dispatchResult writes it for the AuthCallback and
     * CodeListener paths, and CanGetmobileReceiver reads it through the synchronized getter.
     */
    private static AccessCodeInfo accessCodeInfo;
    /**
     * Maps each access code to the access token that came with it. Only cacheAccessCode writes it
     * and only getCachedAccessCode reads it; entries are never removed.
     */
    private static HashMap<String, String> accessCodeMap = new HashMap<>();

    /**
     * Getter and setter are synchronized on the class, so a record set by dispatchResult on one
     * thread is seen whole by readers on other threads, such as CanGetmobileReceiver's main-thread
     * callback.
     */
    public static synchronized AccessCodeInfo getAccessCodeInfo() {
        return accessCodeInfo;

    }

    public static synchronized void setAccessCodeInfo(AccessCodeInfo _accessCodeInfo) {
        accessCodeInfo = _accessCodeInfo;
    }

    /**
     * Preload variant of doPreCode. needPreLoadCode=true makes executeRequest use the shared
     * NetworkSwitchManager, and the network it obtains is kept after success instead of released.
     */
    private void requestPreCode(final Context context, final String appId, final String appSecret, final CodeListener listener) {

        doPreCode(context, appId, appSecret, listener, true);

    }

    /**
     * Quick certification request Pre code; on success a local broadcast tells the page
     * that the mobile number can be fetched.
     */
    public void requestAccessCode(Context context, String appId, String appSecret) {
        // Held weakly so the pending request does not keep the caller's Context alive. If the
        // Context has been collected by the time the code arrives, no broadcast is sent.
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);
        requestPreCode(context, appId, appSecret, new CodeListener() {
            @Override
            public void onSuccess(int result, String msg, String operator) {
                // 0 marks a ready code and onFail sets 1. dispatchResult has already stored the
                // AccessCodeInfo before this callback runs, so receivers of the broadcast can read
                // it.
                AccessCodeStatus.status = 0;
                Intent intent = new Intent("com_cangetmobile_receiver_action");
                Context localContext = null;
                if (contextRef != null) {
                    localContext = contextRef.get();
                }
                if (localContext != null && intent != null) {
                    // sendBroadcastSync runs every receiver registered for this action before it
                    // returns.
                    LocalBroadcastManager.getInstance(localContext).sendBroadcastSync(intent);
                }
            }

            @Override
            public void onFail(int errorType, String errorMsg) {
                AccessCodeStatus.status = 1;
            }
        });
    }

    /**
     * Fetch pre authorization code for quick certification
     */
    private void doPreCode(Context context, String appId, String appSecret, final CodeListener listener, boolean needPreLoadCode) {

        // With no listener there is nothing to report to, so no request is started at all.
        if (listener == null) {
            return;
        }

        if (context == null && listener != null) {
            listener.onFail(-8102, ErrorMessages.get(-8102));
            return;
        }

        String schemeStr = SchemeConfig.getScheme(context);

        String url;
        // The scheme "https" selects the app-specific https gateway. Anything else, including an
        // empty or missing scheme, uses the plain gateway URL.
        if (!TextUtils.isEmpty(schemeStr) && "https".equals(schemeStr)) {
            url = Helper.httpsPreGatewayUrl(appId);
        } else {
            url = Helper.preGatewayUrl();
        }

        // A fresh request id keys the LogTracker entry that executeRequest and its callbacks fill
        // in and later report.
        String logId = DeviceInfoUtil.getRequestId();
        String logDeviceId = DeviceInfoUtil.getLogDeviceId(context);
        LogTracker.get(logId).setDeviceId(logDeviceId).setMethod("gateWayPreJudge").setCategory("pe").setNetworkState(NetworkUtil.getNetworkState(context));
        // Only the CodeListener slot is set; parma is fixed to "qhx", the token slot is empty, and
        // needPreLoadCode is passed through from the caller.
        executeRequest(context, appId, appSecret, "qhx", url, "", listener, null, null, needPreLoadCode, logId);
    }

    /**
     * Unlike the other entry points, the caller's accessToken is the LogTracker id, and accessCode
     * goes into executeRequest's accessToken slot, which reaches ExtraParams.build. The result
     * goes to the AuthCallback, and preload is always off.
     */
    public void requestAuthCode(Context context, String appId, String appSecret, String accessToken, String accessCode, final AuthCallback callback) {

        if (callback == null) {
            return;
        }

        // A null context gets -8102 with errorType -1 and an empty errorMsg, the same shape
        // dispatchResult uses for a null result.
        if (context == null && callback != null) {
            callback.onFail2(-8102, ErrorMessages.get(-8102), -1, "");
            return;
        }

        String schemeStr = SchemeConfig.getScheme(context);

        String url;
        if (!TextUtils.isEmpty(schemeStr) && "https".equals(schemeStr)) {
            url = Helper.httpsPreGatewayUrl(appId);
        } else {
            url = Helper.preGatewayUrl();
        }
        String logDeviceId = DeviceInfoUtil.getLogDeviceId(context);
        LogTracker.get(accessToken).setDeviceId(logDeviceId).setCategory("pe").setNetworkState(NetworkUtil.getNetworkState(context)).setMethod("gateWayAuth");
        executeRequest(context, appId, appSecret, "dl", url, accessCode, null, null, callback, false, accessToken);

    }

    /**
     * Fetch pre authorization code for quick certification
     */
    public void preGetMobile(Context context, String appId, String appSecret, String parma, PreCodeListener listener) {

        if (listener == null) {
            return;
        }

        if (context == null && listener != null) {
            listener.onFail(-8102, ErrorMessages.get(-8102));
            return;
        }

        String schemeStr = SchemeConfig.getScheme(context);

        String url;
        if (!TextUtils.isEmpty(schemeStr) && "https".equals(schemeStr)) {
            url = Helper.httpsPreGatewayUrl(appId);
        } else {
            url = Helper.preGatewayUrl();
        }

        String logId = DeviceInfoUtil.getRequestId();
        String logDeviceId = DeviceInfoUtil.getLogDeviceId(context);
        LogTracker.get(logId).setDeviceId(logDeviceId).setCategory("pe").setNetworkState(NetworkUtil.getNetworkState(context)).setMethod("preCode");

        // The caller's parma is sent unchanged. The PreCodeListener receives the access code as a
        // callback argument, because this path never stores an AccessCodeInfo.
        executeRequest(context, appId, appSecret, parma, url, "", null, listener, null, false, logId);

    }

    /**
     * Each caller fills one of listener, preListener or callback. Early failures go to the first
     * non-null one in that order. On mobile data, the fetch runs inside this call. Otherwise a
     * NetworkSwitcher is asked for a Network, and the fetch, caching and dispatch happen in its
     * onSuccess.
     */
    private void executeRequest(final Context context, final String appId, final String appSecret, final String parma, final String url, final String accessToken, final CodeListener listener, final PreCodeListener preListener, final AuthCallback callback, final boolean needPreLoadCode, final String logId) {

        if (preListener == null && listener == null && callback == null) {
            return;
        }

        if (context == null) {
            if (listener != null) {
                listener.onFail(-8102, ErrorMessages.get(-8102));
                return;
            }
            if (preListener != null) {
                preListener.onFail(-8102, ErrorMessages.get(-8102));
                return;
            }
            if (callback != null) {
                callback.onFail2(-8102, ErrorMessages.get(-8102), -1, "");
                return;
            }
            return;
        }

        // When mobile data is switched off, the request fails at once with -8100 and nothing is
        // sent.
        if (!NetworkUtil.isMobileDataEnabled(context)) {
            if (listener != null) {
                listener.onFail(-8100, ErrorMessages.get(-8100));
                return;
            }
            if (preListener != null) {
                preListener.onFail(-8100, ErrorMessages.get(-8100));
                return;
            }
            if (callback != null) {
                callback.onFail2(-8100, ErrorMessages.get(-8100), -1, "");
                return;
            }

        }

        // Already on the mobile network: the fetch uses no bound Network (null), and
        // isMobileCellularNetwork is false, so tryPreMobileHosts skips explicit routing.
        if (NetworkUtil.isUsingMobileNetwork(context)) {
            PreMobileResult preMobileResult = fetchPreMobile(context, appId, appSecret, parma, accessToken, url, false, null, logId);
            cacheAccessCode(preMobileResult);
            dispatchResult(context, preMobileResult, listener, preListener, callback, logId);
        } else {
            // A new switcher for each request, captured by the callback so that it can be released
            // after a successful fetch.
            final NetworkSwitcher switcher = new NetworkSwitcher();
            NetworkSwitcher.Callback networkCallback = new NetworkSwitcher.Callback() {
                @Override
                public void onSuccess(Network network, long cost) {
                    PreMobileResult result;
                    // On API 21+ the request is bound to the Network supplied, and a null Network
                    // yields a null result, which dispatchResult turns into -8102. Below 21,
                    // isMobileCellularNetwork=true lets tryPreMobileHosts request a HIPRI route
                    // per host.
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (network != null) {
                            result = fetchPreMobile(context, appId, appSecret, parma, accessToken, url, false, network, logId);
                            cacheAccessCode(result);
                        } else {
                            result = null;
                        }
                    } else {
                        result = fetchPreMobile(context, appId, appSecret, parma, accessToken, url, true, network, logId);
                        cacheAccessCode(result);
                    }
                    if (Build.VERSION.SDK_INT >= 21) {
                        // The per-request switcher is released for every listener; the preload
                        // path keeps the network of the shared NetworkSwitchManager.
                        if (switcher != null && !needPreLoadCode) {
                            switcher.release();

                        }
                    }
                    // The switch time is written to the log entry before dispatchResult records
                    // and reports it.
                    LogTracker.get(logId).setCost(cost);
                    dispatchResult(context, result, listener, preListener, callback, logId);
                }

                @Override
                public void onFail(int errorType, String errorMsg, long costTime) {
                    // The log keeps the switcher's own errorType and message as detail, while
                    // listeners only see -8101.
                    LogTracker.get(logId).setCode(errorType).setErrorMsg(ErrorMessages.get(-8101)).setCost(costTime).setDetail("onFail:" + errorType + "--" + errorMsg);
                    if (callback != null) {
                        // AuthCallback alone receives the switcher's errorType and errorMsg. Like
                        // the AuthCallback path in dispatchResult, it returns before
                        // LogTracker.report.
                        callback.onFail2(-8101, ErrorMessages.get(-8101), errorType, errorMsg);
                        return;
                    }
                    LogTracker.report(context, logId);
                    if (preListener != null) {
                        preListener.onFail(-8101, ErrorMessages.get(-8101));
                        return;
                    }
                    if (listener != null) {
                        listener.onFail(-8101, ErrorMessages.get(-8101));
                        return;
                    }

                }
            };
            // Only the preload request goes through the shared NetworkSwitchManager singleton.
            // Every other request uses its own switcher, which is released after success on API
            // 21+.
            if (listener != null && needPreLoadCode) {
                NetworkSwitchManager.getInstance().requestNetwork(context, url, networkCallback);
            } else {
                switcher.requestNetwork(context, url, networkCallback);
            }
        }
    }

    /**
     * Routes one result to whichever listener is set, checking callback, then preListener, then
     * listener. Result 0 is success, any other code is forwarded with its msg, and a null result
     * becomes -8102.
     */
    private void dispatchResult(Context context, PreMobileResult preMobileResult, CodeListener listener, PreCodeListener preListener, AuthCallback callback, String logId) {
        if (callback != null) {
            if (preMobileResult != null) {
                if (preMobileResult.result == 0) {
                    AccessCodeInfo accessCodeInfo = new AccessCodeInfo();
                    accessCodeInfo.accessCode = preMobileResult.accessCode;
                    accessCodeInfo.validTime = preMobileResult.validTime;
                    // createTime is the moment of delivery on this device, not a time taken from
                    // the server response.
                    accessCodeInfo.createTime = System.currentTimeMillis();
                    accessCodeInfo.encryptMobile = preMobileResult.encryptMobile;
                    accessCodeInfo.operator = preMobileResult.operator;
                    // Only AuthCallback and CodeListener successes replace the shared
                    // AccessCodeInfo. PreCodeListener successes leave it untouched.
                    AuthManager.setAccessCodeInfo(accessCodeInfo);
                    callback.onSuccess2(preMobileResult, accessCodeInfo);
                } else {
                    callback.onFail2(preMobileResult.result, preMobileResult.msg, -1, "");
                }
            } else {
                callback.onFail2(-8102, ErrorMessages.get(-8102), -1, "");
            }
            return;
        }
        // Recording and reporting happen only for the two listener paths. The AuthCallback path
        // has already returned without logging.
        LogTracker.record(preMobileResult, logId);
        LogTracker.report(context, logId);
        if (preListener != null) {
            if (preMobileResult != null) {
                if (preMobileResult.result == 0) {
                    preListener.onSuccess(preMobileResult.result, preMobileResult.accessCode, preMobileResult.msg, preMobileResult.operator);
                } else {
                    preListener.onFail(preMobileResult.result, preMobileResult.msg);
                }
            } else {
                preListener.onFail(-8102, ErrorMessages.get(-8102));
            }
            return;
        }
        if (listener != null) {
            if (preMobileResult != null) {
                if (preMobileResult.result == 0) {
                    AccessCodeInfo accessCodeInfo = new AccessCodeInfo();
                    accessCodeInfo.accessCode = preMobileResult.accessCode;
                    accessCodeInfo.validTime = preMobileResult.validTime;
                    accessCodeInfo.createTime = System.currentTimeMillis();
                    accessCodeInfo.encryptMobile = preMobileResult.encryptMobile;
                    accessCodeInfo.operator = preMobileResult.operator;
                    AuthManager.setAccessCodeInfo(accessCodeInfo);
                    listener.onSuccess(preMobileResult.result, preMobileResult.msg, preMobileResult.operator);
                } else {
                    listener.onFail(preMobileResult.result, preMobileResult.msg);
                }
            } else {
                listener.onFail(-8102, ErrorMessages.get(-8102));
            }
            return;
        }
    }

    /**
     * Encodes the request, sends it once to url and resolves the answer. A scheme mismatch retries
     * once through fetchPreMobileFallback, and 30002 tries the returned host list. Result 0 or any
     * other code is returned as is, while a null response or any exception gives null.
     */
    private PreMobileResult fetchPreMobile(Context context, String appId, String appSecret, String parma, String accessToken, String url, boolean isMobileCellularNetwork, Network network, String logId) {
        String preGatewayUrl = url;
        String schemeStr;
        // The scheme comes from the URL prefix, not SchemeConfig, so a url starting "https" uses
        // encodeHttpsRequest and anything else uses encodeRequest.
        if (!TextUtils.isEmpty(preGatewayUrl) && preGatewayUrl.startsWith("https")) {
            schemeStr = "https";
        } else {
            schemeStr = "http";
        }
        try {

            // accessToken is empty for the preload and preGetMobile paths, and holds the caller's
            // accessCode for requestAuthCode.
            String params = ExtraParams.build(context, accessToken);

            String requestStr;
            if (!TextUtils.isEmpty(schemeStr) && "https".equals(schemeStr)) {
                requestStr = Helper.encodeHttpsRequest(context, appId, appSecret, parma, DeviceParams.get(context), params);
            } else {
                requestStr = Helper.encodeRequest(context, appId, appSecret, parma, DeviceParams.get(context), params);
            }
            JSONObject jsonObject;
            jsonObject = new JSONObject(requestStr);
            // A missing "p" or "k" makes toString throw; that ends in the catch below and a null
            // result.
            String p = jsonObject.opt("p").toString();
            String k = jsonObject.opt("k").toString();

            PreMobileResult preMobileResult = ApiClient.requestPreMobile(context, preGatewayUrl, p, k, network, logId);

            // The param is logged only after the request returns, so a request that throws leaves
            // no param in the log.
            LogTracker.get(logId).setParam(p);
            // Example: the url starts with http and the server answers with scheme "https", so the
            // retry uses Helper.httpsPreGatewayUrl(appId) and encodeHttpsRequest. The check needs
            // a non-empty scheme in the response.
            if (preMobileResult != null && !TextUtils.isEmpty(preMobileResult.scheme) && !TextUtils.isEmpty(schemeStr) && !schemeStr.equals(preMobileResult.scheme)) {
                // The server asks for the other scheme: retry once with the matching gateway URL
                if ("https".equals(preMobileResult.scheme)) {
                    preGatewayUrl = Helper.httpsPreGatewayUrl(appId);
                } else {
                    preGatewayUrl = Helper.preGatewayUrl();
                }
                return fetchPreMobileFallback(context, appId, appSecret, parma, accessToken, preGatewayUrl, isMobileCellularNetwork, network, logId);
            } else if (preMobileResult != null && preMobileResult.result == 0) {

                return preMobileResult;

            } else if (preMobileResult != null && preMobileResult.result == 30002) {

                // 30002 with no host list ends as null, which dispatchResult reports as -8102.
                if (preMobileResult.urls == null || preMobileResult.urls.isEmpty()) {
                    return null;
                } else {
                    // The hosts are asked with the k key from this request, and their answers
                    // count only if result is 0.
                    return tryPreMobileHosts(context, preMobileResult.urls, k, isMobileCellularNetwork, network, logId);
                }
            } else if (preMobileResult != null) {
                // Non-zero codes other than 30002 reach dispatchResult unchanged and are reported
                // with their own msg.
                return preMobileResult;
            }

        } catch (Exception e) {
            // Any exception, including one from parsing the encoded request, is logged with code
            // -80010 and yields null.
            LogTracker.get(logId)
                    .setDetail("AuthManager getPreMobile() exception ：" + e.getMessage())
                    .setCode(-80010)
                    .setErrorMsg("请求网络异常");
        }

        return null;
    }

    /**
     * Repeats fetchPreMobile's request on the scheme the server asked for, without the scheme
     * check, so a further mismatch in this answer is ignored and at most one retry happens.
     */
    private PreMobileResult fetchPreMobileFallback(Context context, String appId, String appSecret,
                                                   String parma, String accessToken,
                                                   String url, boolean isMobileCellularNetwork, Network network, String logId) {
        String preGatewayUrl = url;
        String schemeStr;
        if (!TextUtils.isEmpty(preGatewayUrl) && preGatewayUrl.startsWith("https")) {
            schemeStr = "https";
        } else {
            schemeStr = "http";
        }
        try {

            String params = ExtraParams.build(context, accessToken);

            String requestStr;
            if (!TextUtils.isEmpty(schemeStr) && "https".equals(schemeStr)) {
                requestStr = Helper.encodeHttpsRequest(context, appId, appSecret, parma, DeviceParams.get(context), params);
            } else {
                requestStr = Helper.encodeRequest(context, appId, appSecret, parma, DeviceParams.get(context), params);
            }
            JSONObject jsonObject;
            jsonObject = new JSONObject(requestStr);
            String p = jsonObject.opt("p").toString();
            String k = jsonObject.opt("k").toString();

            PreMobileResult preMobileResult = ApiClient.requestPreMobile(context, preGatewayUrl, p, k, network, logId);

            LogTracker.get(logId).setParam(p);
            if (preMobileResult != null && preMobileResult.result == 0) {

                return preMobileResult;

            } else if (preMobileResult != null && preMobileResult.result == 30002) {

                if (preMobileResult.urls == null || preMobileResult.urls.isEmpty()) {
                    return null;
                } else {
                    return tryPreMobileHosts(context, preMobileResult.urls, k, isMobileCellularNetwork, network, logId);
                }
            } else if (preMobileResult != null) {
                return preMobileResult;
            }

        } catch (Exception e) {
            LogTracker.get(logId)
                    .setDetail("AuthManager getPreMobile() exception ：" + e.getMessage())
                    .setCode(-80010)
                    .setErrorMsg("请求网络异常");

        }

        return null;
    }

    /**
     * Stores accessCode to accessToken only for result 0 when both strings are non-empty, and a
     * repeated code overwrites its token. It runs after every fetch and before dispatch, on all
     * listener paths.
     */
    private static void cacheAccessCode(PreMobileResult preMobileResult) {
        if (preMobileResult != null) {
            if (accessCodeMap == null) {
                accessCodeMap = new HashMap<>();
            }
            try {
                if (preMobileResult.result == 0) {
                    if (!TextUtils.isEmpty(preMobileResult.accessCode) && !TextUtils.isEmpty(preMobileResult.accessToken)) {
                        accessCodeMap.put(preMobileResult.accessCode, preMobileResult.accessToken);
                    }
                }
            } catch (Exception e) {
                if (LogConfig.debug) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns the access token cached for accessCode by cacheAccessCode, or an empty string when
     * the code is unknown or the lookup throws.
     */
    public static String getCachedAccessCode(String accessCode) {
        String accessToken = "";

        try {
            accessToken = accessCodeMap.get(accessCode);
            if (accessToken != null) {
                return accessToken;
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Tries each host in list order and returns the first result 0. Other codes and exceptions
     * move on to the next host, and null comes back when none succeed. Example: with hosts [a, b],
     * if a answers 30002 and b answers 0, b's result is returned.
     */
    private PreMobileResult tryPreMobileHosts(Context context, List<String> urls, String key, boolean isMobileCellularNetwork, Network network, String logId) {
        for (int i = 0; i < urls.size(); i++) {
            try {
                String host = urls.get(i);
                if (!TextUtils.isEmpty(urls.get(i))) {
                    if (context != null && isMobileCellularNetwork && Build.VERSION.SDK_INT < 21) {
                        // Before API 21 the host is routed over the mobile network explicitly
                        @SuppressWarnings("static-access")
                        ConnectivityManager connectMgr = (ConnectivityManager) context
                                .getSystemService(context.CONNECTIVITY_SERVICE);
                        NetworkInfo mobileNetInfo = connectMgr
                                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                        // A route is requested only while the HIPRI mobile network is CONNECTED.
                        // The host name is reduced to an int address because requestRouteToHost,
                        // called reflectively, takes (int type, int address).
                        if (mobileNetInfo.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
                            int hostAddress = NetworkSwitcher.lookupHost(NetworkSwitcher.extractHost(host));
                            Class<?> cmClass = Class.forName("android.net.ConnectivityManager");
                            Method method = cmClass.getMethod("requestRouteToHost", new Class[]{int.class, int.class});

                            ((Boolean) method.invoke(connectMgr,
                                    ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress)).booleanValue();
                        }
                    }
                }

                // The request is sent even when the host entry is empty or no route was requested.
                PreMobileResult preMobileResult = ApiClient.requestPreMobileFromHost(context, urls.get(i), key, logId, network);

                if (preMobileResult != null && preMobileResult.result == 0) {


                    return preMobileResult;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Reports a successful quick certification result in the background.
     */
    public static void reportResult(Context context, String appId, String appSecret, AuthResult authResult) {

        // Nothing is sent unless result is 0 and resultData is non-empty; the upload itself is
        // handed to execute as a Runnable.
        if (authResult != null && authResult.result == 0) {

            final String resultData = authResult.resultData;
            if (!TextUtils.isEmpty(resultData)) {

                execute(new Runnable() {
                    @Override
                    public void run() {
                        ApiClient.reportResult(context, appId, appSecret, resultData);
                    }
                });

            }
        }
    }

    /**
     * Returns ApiClient.requestToken's value unchanged, with no argument checks.
     */
    public static String fetchOperatorToken(Context context, String appId, String appSecret, String token, String logId) {
        return ApiClient.requestToken(context, appId, appSecret, token, logId);
    }

    /***
     * WeChat authentication; fails with -7998 when openId or token is empty.
     */
    public static WeChatVerifyResult verifyWeChat(Context context, String appId, String appSecret, String openId, String token) {

        WeChatVerifyResult wechatResult = new WeChatVerifyResult();
        // Rejected input never reaches ApiClient, so no request is made; the same holds for the
        // other verify methods.
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(token)) {
            wechatResult.result = -7998;
            wechatResult.msg = "参数不能为空";
            return wechatResult;
        }

        return ApiClient.verifyWeChat(context, appId, appSecret, openId, token);

    }

    /***
     * WeChat authorization with a code; fails with -7998 when openId or token is empty.
     */
    public static WeChatVerifyResult verifyWeChatCode(Context context, String appId, String appSecret, String openId, String token, String code) {

        WeChatVerifyResult wechatResult = new WeChatVerifyResult();
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(token)) {
            wechatResult.result = -7998;
            wechatResult.msg = "参数不能为空";
            return wechatResult;
        }

        // code is not checked, so an empty or null code is passed on.
        return ApiClient.verifyWeChatCode(context, appId, appSecret, openId, token, code);
    }

    /***
     * QQ authentication; fails with -7998 when the access token is empty.
     */
    public static QQVerifyResult verifyQQ(Context context, String appId, String appSecret, String accesstoken) {

        QQVerifyResult qqVerifyResult = new QQVerifyResult();
        if (TextUtils.isEmpty(accesstoken)) {
            qqVerifyResult.result = -7998;
            qqVerifyResult.msg = "参数不能为空";
            return qqVerifyResult;
        }

        return ApiClient.verifyQQ(context, appId, appSecret, accesstoken);
    }

    /***
     * Weibo authentication; fails with -7998 when the access token is empty.
     */
    public static WeiboVerifyResult verifyWeibo(Context context, String appId, String appSecret, String accesstoken) {

        WeiboVerifyResult weiboVerifyResult = new WeiboVerifyResult();
        if (TextUtils.isEmpty(accesstoken)) {
            weiboVerifyResult.result = -7998;
            weiboVerifyResult.msg = "参数不能为空";
            return weiboVerifyResult;
        }

        return ApiClient.verifyWeibo(context, appId, appSecret, accesstoken);
    }

    /**
     * Quick certification callback.
     */
    public interface AuthCallback {

        /**
         * accessCodeInfo is the record that has just been stored as the shared AccessCodeInfo.
         */
        void onSuccess2(PreMobileResult result, AccessCodeInfo accessCodeInfo);

        /**
         * fail is the library or server code. errorType and errorMsg carry the network switcher's
         * failure, and are -1 and empty in every other case.
         */
        void onFail2(int fail, String failDesc, int errorType, String errorMsg);

    }

    /**
     * Never returns null: an empty reply or unparsable JSON yields an empty JSONObject.
     */
    public static JSONObject postJsonRequest(Context context, String urlParam, String key, String dataStr) {

        String jsonStr = ApiClient.postJson(context, urlParam, key, null, dataStr);

        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                jsonObject = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
