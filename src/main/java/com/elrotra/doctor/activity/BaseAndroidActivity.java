/*
 * Fixes the creation order for subclasses: layout first, then optional EventBus registration, then
 * initView and initData. Because of this order, initData can rely on views that initView has
 * looked up. Touches and focus changes are also passed to the monitoring agent, and permission
 * results to CompatUtils.
 */
package com.elrotra.doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.cn21.ued.apm.util.UEDAgent;
import com.elrotra.doctor.utils.CompatUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Activity基类：设置布局，依次调用initView、initData
 */
public abstract class BaseAndroidActivity extends Activity {

    protected Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getLayoutRes());
        if (doEventBus()) {
            // Registration here and unregistration in onDestroy both ask doEventBus, so a subclass
            // must return the same value for its whole life.
            EventBus.getDefault().register(this);
        }
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        if (doEventBus()) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    protected abstract int getLayoutRes();

    protected abstract void initView();

    protected abstract void initData();

    protected void initTitle(String title) {
        setTitle(title);
    }

    /**
     * 返回true时注册EventBus
     */
    protected boolean doEventBus() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CompatUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The agent sees every touch before the view hierarchy handles it; the return value comes
        // from normal dispatch.
        UEDAgent.uxDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reported after the framework has handled the focus change.
        UEDAgent.uxOnWindowFocusChanged(this, hasFocus);
    }
}
