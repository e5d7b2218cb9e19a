/*
 * These are Robolectric tests of AuthManager and its broadcast receivers, run against a local HTTP
 * gateway on port 18300. Each test first sets the active network type and the mobile-data switch.
 * It then calls an AuthManager entry point and checks the listener results, the cached
 * AccessCodeInfo, the network callbacks registered with ConnectivityManager, the gateway's call
 * count, and the javascript URLs loaded into WebViews. AccessCodeStatus.status and AuthManager's
 * cached access code are static. They carry over between calls, so some tests set status before
 * acting.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import cn.com.chinatelecom.account.standin.GatewayStandIn;
import cn.com.chinatelecom.account.standin.ShadowNetworkDns;
import cn.com.chinatelecom.account.lib.app.helper.AccessCodeStatus;
import cn.com.chinatelecom.account.lib.app.helper.listener.PreCodeListener;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeInfo;
import cn.com.chinatelecom.account.lib.base.model.AuthResult;
import cn.com.chinatelecom.account.lib.base.model.PreMobileResult;
import cn.com.chinatelecom.account.sample.QuickLoginExample;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkDns.class)
public class AuthManagerTest {

    /**
     * Must name the same port that setUp passes to GatewayStandIn.
     */
    private static final String GATEWAY = "http://127.0.0.1:18300";

    private GatewayStandIn gateway;
    private Activity activity;
    private ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        // A new gateway is made for each test and stopped in tearDown, so every test binds port
        // 18300 afresh. The number given here is the one checked later in its masked form,
        // 189****1234.
        gateway = new GatewayStandIn(18300, "18900001234");
        // setup() takes the activity through create, start and resume, so it works as a Context
        // and can register receivers.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Puts the device on a connected network of the type, with mobile data on or off. */
    private void network(int type, boolean mobileData) {
        // The network is connected and available with an LTE subtype; only the type and the data
        // switch change between tests.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // each context has its own TelephonyManager: the activity's and the one receivers get
        for (Context context : new Context[]{activity, activity.getApplicationContext()}) {
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(mobileData);
        }
    }

    /**
     * Polls every 50 ms, at most 100 times (about five seconds), then asserts once more, so a
     * condition that never holds fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Records what a PreCodeListener is told. */
    private static class Pre implements PreCodeListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays 1 until a callback arrives, which is distinct from the 0 that success assertions
         * expect.
         */
        volatile int code = 1;
        volatile String accessCode;
        volatile String operator;

        @Override
        public void onSuccess(int result, String accessCode, String msg, String operator) {
            this.code = result;
            this.accessCode = accessCode;
            this.operator = operator;
            done.countDown();
        }

        @Override
        public void onFail(int errorType, String errorMsg) {
            code = errorType;
            done.countDown();
        }

        /**
         * Fails if neither callback runs within ten seconds; returning this lets calls chain, as
         * in pre.await().code.
         */
        Pre await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void requestAccessCodeOnMobileCachesItAndTellsThePage() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, true);
        final WebView webView = new WebView(activity);
        // Set to 1 beforehand, so the later check for 0 shows that the fetch changed it.
        AccessCodeStatus.status = 1;
        QuickLoginExample example = new QuickLoginExample(activity, webView);
        example.start("app", "secret");
        // The fetch runs on its own thread. Idling the main looper on each poll delivers the
        // broadcasts queued there, until the page has been sent a URL.
        waitFor(() -> {
            shadowOf(activity.getMainLooper()).idle();
            return shadowOf(webView).getLastLoadedUrl() != null;
        });
        example.stop();

        AccessCodeInfo info = AuthManager.getAccessCodeInfo();
        assertEquals(0, AccessCodeStatus.status);
        assertEquals("189****1234", info.encryptMobile);
        String js = shadowOf(webView).getLastLoadedUrl();
        // The page gets JSON with result 0 and the same access code that getAccessCodeInfo cached.
        assertTrue(js, js.startsWith("javascript:preGetMobileUtil.callBackGetMobileNum('{\"result\":0,\"accessCode\":\"" + info.accessCode + "\""));
    }

    @Test
    public void preGetMobileOverGrantedCellularNetwork() throws Exception {
        // On Wi-Fi with data on, preGetMobile registers exactly one request for a network. The
        // test grants it network 7 through that callback.
        network(ConnectivityManager.TYPE_WIFI, true);
        Pre pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        Network cellular = ShadowNetwork.newInstance(7);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cellular);
        pre.await();
        assertEquals(0, pre.code);
        // Sockets bound to the granted network show that the gateway call went over it.
        assertTrue(shadowOf(cellular).boundSocketCount() > 0);
        assertEquals("CT", pre.operator);
        // the requested cellular network is given back after the call
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void preGetMobileOnMobileNetwork() throws Exception {
        // Already on mobile, the listener is answered without any network request; the access code
        // is 32 characters long.
        network(ConnectivityManager.TYPE_MOBILE, true);
        Pre pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        assertEquals(0, pre.await().code);
        assertEquals("CT", pre.operator);
        assertEquals(32, pre.accessCode.length());
    }

    @Test
    public void preGetMobileFailsWithDataOffOrNoContext() throws Exception {
        // With data off on Wi-Fi, the call fails with -8100 and no network is requested.
        network(ConnectivityManager.TYPE_WIFI, false);
        Pre pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        assertEquals(-8100, pre.await().code);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        pre = new Pre();
        // A null context fails with -8102. The zero call count below shows that neither failure
        // reached the gateway.
        new AuthManager().preGetMobile(null, "app", "secret", "pre", pre);
        assertEquals(-8102, pre.await().code);
        assertEquals(0, gateway.calls.get());
    }

    @Test
    public void refusedCellularNetworkGives8101() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        Pre pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        // Refusing the network request makes the listener fail with -8101.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onUnavailable();
        assertEquals(-8101, pre.await().code);

        // requestAccessCode asks through the shared switcher
        AccessCodeStatus.status = 0;
        // Two callbacks are registered at this point. The loop refuses all of them, after which
        // status is expected to go from 0 to 1 without any gateway call.
        new AuthManager().requestAccessCode(activity, "app", "secret");
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onUnavailable();
        }
        waitFor(() -> AccessCodeStatus.status == 1);
        assertEquals(0, gateway.calls.get());
    }

    @Test
    public void answer30002GoesToTheFallbackHosts() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, true);
        // The gateway answers the pre-mobile call with 30002 and this host list. The call still
        // succeeds, through a host after the first one.
        gateway.answer30002(GATEWAY + "/nohost", GATEWAY + "/host", GATEWAY + "/host");
        Pre pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        assertEquals(0, pre.await().code);
        // the pre-mobile call and the first host that answers; the second one is not asked
        assertEquals(2, gateway.calls.get());

        // When the only host listed is /nohost, the call ends in -8102, the same code as a null
        // context.
        gateway.answer30002(GATEWAY + "/nohost");
        pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        assertEquals(-8102, pre.await().code);
    }

    @Test
    public void requestAuthCodeSignsInWithTheAccessCodeOnce() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, true);
        Pre pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        final String code = pre.await().accessCode;
        // answer[0] gets the result or failure code and answer[1] the access code or the failure
        // text, whichever callback ran. It is read straight after requestAuthCode, so the callback
        // has to run before that call returns.
        final Object[] answer = new Object[2];
        AuthManager.AuthCallback callback = new AuthManager.AuthCallback() {
            @Override
            public void onSuccess2(PreMobileResult result, AccessCodeInfo accessCodeInfo) {
                answer[0] = result.result;
                answer[1] = accessCodeInfo.accessCode;
            }

            @Override
            public void onFail2(int fail, String failDesc, int errorType, String errorMsg) {
                answer[0] = fail;
                answer[1] = failDesc;
            }
        };
        new AuthManager().requestAuthCode(activity, "app", "secret", "log", code, callback);
        assertArrayEquals(new Object[]{0, code}, answer);
        assertEquals(code, AuthManager.getAccessCodeInfo().accessCode);

        // The same access code is refused the second time with 80103, so a code signs in only
        // once.
        new AuthManager().requestAuthCode(activity, "app", "secret", "log", code, callback);
        assertArrayEquals(new Object[]{80103, "accessCode无效"}, answer);
    }

    @Test
    public void verificationsAnswerWithTheGatewaysCheck() {
        // Values the gateway issued pass with 0. A code it did not issue, or a value issued under
        // another kind (a qq value given to verifyWeibo), gives 80107.
        String openId = gateway.issue("openId");
        String token = gateway.issue("token");
        assertEquals(0, AuthManager.verifyWeChat(activity, "app", "secret", openId, token).result);
        assertEquals(0, AuthManager.verifyWeChatCode(activity, "app", "secret", openId, token, gateway.issue("code")).result);
        assertEquals(0, AuthManager.verifyQQ(activity, "app", "secret", gateway.issue("qq")).result);
        assertEquals(0, AuthManager.verifyWeibo(activity, "app", "secret", gateway.issue("weibo")).result);
        assertEquals(80107, AuthManager.verifyWeChatCode(activity, "app", "secret", openId, token, "other").result);
        assertEquals(80107, AuthManager.verifyWeibo(activity, "app", "secret", gateway.issue("qq")).result);

        // Empty or null arguments give -7998 before any request is made, as the unchanged call
        // count checks.
        int calls = gateway.calls.get();
        assertEquals(-7998, AuthManager.verifyWeChat(activity, "app", "secret", "", token).result);
        assertEquals(-7998, AuthManager.verifyWeChatCode(activity, "app", "secret", openId, null, "c").result);
        assertEquals(-7998, AuthManager.verifyQQ(activity, "app", "secret", "").result);
        assertEquals(-7998, AuthManager.verifyWeibo(activity, "app", "secret", null).result);
        assertEquals(calls, gateway.calls.get());
    }

    @Test
    public void operatorTokenJsonPostAndReport() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, true);
        Pre pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        String token = AuthManager.getCachedAccessCode(pre.await().accessCode);

        // fetchOperatorToken returns raw JSON text; a token other than the cached one gives 80105.
        assertEquals(0, new JSONObject(AuthManager.fetchOperatorToken(activity, "app", "secret", token, "log")).getInt("result"));
        assertEquals(80105, new JSONObject(AuthManager.fetchOperatorToken(activity, "app", "secret", "other", "log")).getInt("result"));

        // For a valid token, postJsonRequest returns the posted fields under data. Another token
        // gives 80106, and a body that is not JSON gives an empty object.
        JSONObject answer = AuthManager.postJsonRequest(activity, GATEWAY + "/json", token, "{\"n\":1}");
        assertEquals(1, answer.getJSONObject("data").getInt("n"));
        assertEquals(80106, AuthManager.postJsonRequest(activity, GATEWAY + "/json", "other", "{}").getInt("result"));
        assertEquals(0, AuthManager.postJsonRequest(activity, GATEWAY + "/json", token, "not json").length());

        // Only the result left at its default reaches the gateway's reports; the one with result 1
        // is dropped. waitFor allows the report to arrive asynchronously.
        AuthResult failed = new AuthResult();
        failed.result = 1;
        failed.resultData = "failed";
        AuthResult signedIn = new AuthResult();
        signedIn.resultData = "signed in";
        AuthManager.reportResult(activity, "app", "secret", failed);
        AuthManager.reportResult(activity, "app", "secret", signedIn);
        waitFor(() -> !gateway.reports.isEmpty());
        assertEquals(Collections.singletonList("signed in"), gateway.reports);
    }

    /** Opens the page in a WebView and sends it a connectivity change with the network's info. */
    private WebView connectivityChange(String page) {
        // The broadcast carries the active NetworkInfo under networkInfo. Idling the main looper
        // delivers it before the caller reads the WebView's last URL.
        WebView webView = new WebView(activity);
        webView.loadUrl(GATEWAY + page);
        activity.registerReceiver(new NetWorkStateReceiver(webView, activity), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", cm.getActiveNetworkInfo()));
        shadowOf(activity.getMainLooper()).idle();
        return webView;
    }

    @Test
    public void networkStateReachesTheLoginPages() {
        // The javascript object depends on the page: commLogin for login.html, sms_login for
        // sms_login.html. canAutoLogin is true for mobile with data on and false for Wi-Fi with
        // data off.
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("javascript:commLogin.callBackNetWorkStatus('{\"NetworkType\":\"4G\",\"canAutoLogin\":true}')",
                shadowOf(connectivityChange("/login.html")).getLastLoadedUrl());

        network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals("javascript:sms_login.callBackNetWorkStatus('{\"NetworkType\":\"WIFI\",\"canAutoLogin\":false}')",
                shadowOf(connectivityChange("/sms_login.html")).getLastLoadedUrl());
    }
}
