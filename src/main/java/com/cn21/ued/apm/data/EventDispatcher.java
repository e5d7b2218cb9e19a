/*
 * Converts one request record into a UXNetworkPerformance custom event. Text fields go into a
 * string map, and timing and size figures go into a map of doubles. Both maps are passed to
 * CustomEventData.enqueueEvent along with the start and end times.
 */
package com.cn21.ued.apm.data;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.event.NetworkRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求记录的出口：一次请求成为一条UXNetworkPerformance事件，随数据线程上报
 */
public class EventDispatcher {

    public static void dispatch(NetworkRecord record) {
        // HashMap accepts null values, so a field the record never set is sent as a key with a
        // null value.
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("url", record.getUrl());
        properties.put("method", record.getMethod());
        properties.put("contentType", record.getContentType());
        properties.put("requestId", record.getRequestId());
        properties.put("parameters", record.getParameters());
        properties.put("customKey", record.getCustomKey());
        properties.put("customValue", record.getCustomValue());
        properties.put("extraData", record.getExtraData());
        properties.put("errorMessage", record.getErrorMessage());
        // networkType and localIp appear only when network info was attached.
        if (record.getNetworkInfo() != null) {
            properties.put("networkType", record.getNetworkInfo().networkType);
            properties.put("localIp", record.getNetworkInfo().localIp);
        }
        if (record.getLocationInfo() != null && record.getLocationInfo().ips != null) {
            properties.put("ips", Arrays.toString(record.getLocationInfo().ips));
        }

        Map<String, Double> values = new HashMap<String, Double>();
        // Each numeric figure is widened to double, the value type the event takes.
        values.put("statusCode", (double) record.getStatusCode());
        values.put("timeout", (double) record.getTimeout());
        values.put("dnsTime", (double) record.getDnsTime());
        values.put("tcpTime", (double) record.getTcpTime());
        values.put("sslTime", (double) record.getSslTime());
        values.put("firstByteTime", (double) record.getFirstByteTime());
        values.put("uploadTime", (double) record.getUploadTime());
        values.put("downloadTime", (double) record.getDownloadTime());
        values.put("sentBytes", (double) record.getSentBytes());
        values.put("receivedBytes", (double) record.getReceivedBytes());

        // The record keeps server times; the event adds the server delta itself.
        CustomEventData.enqueueEvent("UXNetworkPerformance", properties, values,
                record.getStartTime() - AppState.serverTimeDelta, record.getEndTime() - AppState.serverTimeDelta, 1);
    }
}
