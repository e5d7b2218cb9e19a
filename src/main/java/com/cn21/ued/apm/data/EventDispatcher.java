package com.cn21.ued.apm.data;

import com.cn21.ued.apm.event.NetworkRecord;
import com.cn21.ued.apm.util.LogUtil;

/**
 * 网络请求记录的出口
 */
public class EventDispatcher {

    public static void dispatch(NetworkRecord record) {
        LogUtil.Logger.debug("uxSDK", "------> network record: " + record.getUrl());
    }
}
