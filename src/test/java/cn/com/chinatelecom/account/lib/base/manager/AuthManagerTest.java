package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import cn.com.chinatelecom.account.standin.GatewayStandIn;
import cn.com.chinatelecom.account.standin.ShadowNetworkDns;
import cn.com.chinatelecom.account.lib.app.helper.AccessCodeStatus;
import cn.com.chinatelecom.account.lib.app.helper.listener.PreCodeListener;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNetworkDns.class)
public class AuthManagerTest {

    private static final String GATEWAY = "http://127.0.0.1:18300";

    private GatewayStandIn gateway;
    private Activity activity;
    private ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayStandIn(18300, "18900001234");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Puts the device on a connected network of the type, with mobile data on or off. */
    private void network(int type, boolean mobileData) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(mobileData);
    }

    /** Records what a PreCodeListener is told. */
    private static class Pre implements PreCodeListener {
        final CountDownLatch done = new CountDownLatch(1);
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

        Pre await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void requestAccessCodeOnMobileCachesItAndTellsThePage() {
        network(ConnectivityManager.TYPE_MOBILE, true);
        WebView webView = new WebView(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new CanGetmobileReceiver(webView, activity),
                new IntentFilter("com_cangetmobile_receiver_action"));

        new AuthManager().requestAccessCode(activity, "app", "secret");
        shadowOf(activity.getMainLooper()).idle();

        AccessCodeInfo info = AuthManager.getAccessCodeInfo();
        assertEquals(0, AccessCodeStatus.status);
        assertEquals("189****1234", info.encryptMobile);
        String js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:preGetMobileUtil.callBackGetMobileNum('{\"result\":0,\"accessCode\":\"" + info.accessCode + "\""));
    }

    @Test
    public void preGetMobileOverGrantedCellularNetwork() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        Pre pre = new Pre();
        new AuthManager().preGetMobile(activity, "app", "secret", "pre", pre);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        Network cellular = ShadowNetwork.newInstance(7);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cellular);
        pre.await();
        assertEquals(0, pre.code);
        assertTrue(shadowOf(cellular).boundSocketCount() > 0);
        assertEquals("CT", pre.operator);
    }
}
