package com.cn21.ued.apm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络环境采样服务
 */
public class MonitorService extends Service {

    /** 两次采样之间的信号强度，本身也是锁 */
    public static final List<Integer> rssiList = new ArrayList<Integer>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
