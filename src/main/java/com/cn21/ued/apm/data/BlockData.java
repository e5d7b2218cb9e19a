/*
 * Builds one block record from a measured stall plus the shared session state in AppState, and
 * appends it to AppState.blockQueue. Nothing is queued when there is no session or when the block
 * or lag time is over its limit. Text fields are cleaned and set only if they are still non-empty.
 * Client timestamps are converted to server time before they are stored.
 */
package com.cn21.ued.apm.data;

import com.cn21.ued.apm.model.proto.block.BlockDataFactory;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

public class BlockData {
    private static String TAG = "uxSDK";

    public static void enqueueBlock(long exTimeStamp, int offsetMin, String errMsg, String errClass, long blockTime, long lag, long userLag, long stopTime, int priority, String title, String stackTrace) {
        // Without a session id the record would belong to no session, so the call is logged and
        // dropped.
        if (CommonUtils.isEmptyString(AppState.sessionId)) {
            LogUtil.Logger.info(TAG, "------> session为空，BlockData 加入队列失效 ！");

            return;
        }

        // Outliers are discarded. A blockTime above 30000 or a lag above 15000 queues nothing,
        // while values exactly at those limits are kept.
        if (blockTime > 30000 || lag > 15000) {
            return;
        }

        BlockDataFactory.Builder builder = BlockDataFactory.newBuilder();
        if (AppState.appId > 0) {

            builder.setAppId(AppState.appId);
        }

        // Below, lag and blockTime are turned into their decimal text and parsed to int. The upper
        // bounds checked above keep them under int's maximum.
        builder.setOffsetMin(offsetMin);

        // 延迟时间
        builder.setLag(Integer.parseInt(String.valueOf(lag)));

        // 优先级
        builder.setPriority(priority);
        // 卡顿时间
        builder.setBlockTime(Integer.parseInt(String.valueOf(blockTime)));

        if (exTimeStamp > 0)
            builder.setTimestamp(CommonUtils.clientTimeToServerTime(exTimeStamp));

        // userLag and stopTime are stored only when stopTime is later than userLag. For example,
        // userLag 1000 and stopTime 1500 are both set, but equal values set neither.
        if ((stopTime - userLag) > 0) {
            if (userLag > 0)
                builder.setUserLag(CommonUtils.clientTimeToServerTime(userLag));
            if (stopTime > 0)
                builder.setStopTime(CommonUtils.clientTimeToServerTime(stopTime));
        }

        // errClass must parse as a number. Double.valueOf throws on anything else, and then no
        // record is queued.
        builder.setErrClass(Double.valueOf(errClass));

        // 标题
        String titlename;
        if (!CommonUtils.isEmptyString(title)) {
            titlename = CommonUtils.cleanOrDefault(title, "");
            builder.setTitle(titlename);
        } else {
            titlename = title;
        }
        if (!CommonUtils.isEmptyString(titlename)) {
            builder.setTitle(titlename);
        }

        String traceName = stackTrace;
        if (!CommonUtils.isEmptyString(stackTrace)) {
            // A long trace keeps only its first 30000 characters, and those are then cleaned.
            traceName = stackTrace.length() > 30000 ? stackTrace.substring(0, 30000) : stackTrace;
            traceName = CommonUtils.cleanOrDefault(traceName, "");
        }
        if (!CommonUtils.isEmptyString(traceName)) {
            builder.setStackTrace(traceName);
        }

        if (!CommonUtils.isEmptyString(AppState.sessionId)) {
            builder.setSessionId(AppState.sessionId);
        }

        if (!CommonUtils.isEmptyString(errMsg)) {
            String errMsgClean = CommonUtils.cleanOrDefault(errMsg, "");
            if (!CommonUtils.isEmptyString(errMsgClean))
                builder.setErrMsg(errMsgClean);
        }

        if (!CommonUtils.isEmptyString(AppState.deviceId)) {
            builder.setDeviceId(AppState.deviceId);
        }

        if (!CommonUtils.isEmptyString(AppState.networkType))
            builder.setNetworkType(AppState.networkType);

        // Other threads use the same queue, so the add and the size read both happen under its
        // lock.
        synchronized (AppState.blockQueue) {
            AppState.blockQueue.add(builder.build());
            LogUtil.Logger.info(TAG, "------> Queue 插入一条 block:" + AppState.blockQueue.size());
        }

    }
}
