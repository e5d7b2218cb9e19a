/*
 * Turns a custom event into an event record and appends it to AppState.eventQueue. It adds the
 * event level, the session, the network type and, when valid, the start and end times. The
 * properties and values maps are serialised to JSON, cleaned, and attached only if the result is
 * non-empty. Calls made with no session queue nothing.
 */
package com.cn21.ued.apm.data;

import com.cn21.ued.apm.model.proto.event.CustomEventFactory;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

import java.util.Map;

public class CustomEventData {

    /**
     * startTime and endTime must both be non-null, because the subtraction below unboxes them.
     */
    public static void enqueueEvent(String eventId, Map<String, String> properties, Map<String, Double> values, Long startTime, Long endTime, int eventLevel) {
        if (CommonUtils.isEmptyString(AppState.sessionId)) {
            LogUtil.Logger.info("uxSDK", "------> session为空，CustomEventData 加入队列失效 ！");

            return;
        }

        CustomEventFactory.Builder builder = CustomEventFactory.newBuilder();

        // 自定义事件等级
        builder.setEventLevel(eventLevel);

        // 时间
        if ((endTime - startTime) >= 0) {
            // Times are kept only when endTime is not before startTime. For example, start 2000
            // and end 1500 set neither time. Each positive value is converted to server time.
            if (startTime > 0)
                builder.setStartTime(CommonUtils.clientTimeToServerTime(startTime));
            if (endTime > 0)
                builder.setEndTime(CommonUtils.clientTimeToServerTime(endTime));

        }
        // session信息
        if (!CommonUtils.isEmptyString(AppState.sessionId)) {
            builder.setSessionId(AppState.sessionId);
        }

        // eventId
        if (!CommonUtils.isEmptyString(eventId)) {
            builder.setEventId(eventId);
        }

        //String properties
        String propertiesJson = CommonUtils.mapToJson(properties);
        if (!CommonUtils.isEmptyString(propertiesJson)) {
            propertiesJson = CommonUtils.cleanOrDefault(propertiesJson, "");
        }
        if (!CommonUtils.isEmptyString(propertiesJson)) {
            builder.setProperties(propertiesJson);
        }

        //double values
        String valuesJson = CommonUtils.mapToJson(values);
        if (!CommonUtils.isEmptyString(valuesJson)) {
            valuesJson = CommonUtils.cleanOrDefault(valuesJson, "");
        }
        if (!CommonUtils.isEmptyString(valuesJson)) {
            builder.setValues(valuesJson);
        }

        // 网络类型
        if (!CommonUtils.isEmptyString(AppState.networkType))
            builder.setNetworkType(AppState.networkType);

        // The queue is locked so that the add and the logged size refer to the same state.
        synchronized (AppState.eventQueue) {
            AppState.eventQueue.add(builder.build());

            LogUtil.Logger.debug("uxSDK", "------> Queue 插入一条Event，eventId：" + eventId);

            LogUtil.Logger.info("uxSDK", "------> Queue 插入一条Event:" + AppState.eventQueue.size());
        }

    }
}
