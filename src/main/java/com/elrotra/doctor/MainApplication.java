/*
 * Keeps the application context in a static field and starts the monitoring agent. It answers the
 * agent's configuration questions with fixed values: SDK logging off, view crawler and HM block
 * monitor on, hosts on, no web-socket config.
 */
package com.elrotra.doctor;

import android.app.Application;
import android.content.Context;

import com.cn21.ued.apm.util.UEDAgent;

/**
 * 应用入口，持有全局Context，并启动监测SDK（UXController即SDK向宿主读取的配置）
 */
public class MainApplication extends Application implements UEDAgent.UXController {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        UEDAgent.uxStartAgent(this);
    }

    @Override
    public boolean isUxLog() {
        return false;
    }

    @Override
    public boolean isViewCrawler() {
        return true;
    }

    @Override
    public String webSocketConfig() {
        return null;
    }

    /**
     * 可视化配置地址，系统属性 uxsdk.visualization
     */
    @Override
    public String visualizationConfig() {
        // Empty string when the property is not set.
        return System.getProperty("uxsdk.visualization", "");
    }

    @Override
    public boolean isUxHosts() {
        return true;
    }

    @Override
    public boolean isHM() {
        return true;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getMString(int resId) {
        // Works only after onCreate has stored sContext; before that sContext is null and this
        // call throws.
        return sContext.getString(resId);
    }
}
