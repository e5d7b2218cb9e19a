package com.cn21.ued.apm.event;

import com.cn21.ued.apm.util.RandomPicker;

/**
 * 网络性能数据采集类
 */
public class UxNetworkPerformance {

    //网络事件记录
    private NetworkRecord record;
    //网络性能构造函数
    public UxNetworkPerformance(){
        // Each instance owns one NetworkRecord, so one instance tracks exactly one request;
        // reusing it after an end call dispatches the same record again with earlier field values
        // kept.
        this.record=new NetworkRecord();
    }

    /**
     * 开始记录一次网络请求
     * @param url 网络请求的url
     * @param method 当前网络使用的请求（get，post，put ）
     */
    public void startWithUrlAndMethod(String url, String method){
        record.setUrl(url);
        record.setMethod(method);
        // The argument is ignored: setStartTime stamps the current server time, and only when
        // startTime is still 0, so a second start call keeps the first start time.
        record.setStartTime(-1);
        // The URL is registered with RandomPicker on every start, including repeated starts for
        // the same URL.
        RandomPicker.addItem(url);
    }

    /**
     * 设置连接超时
     * @param time
     */
    public void setConnectTimeout(long time){

        record.setTimeout(time);
    }

    /**
     * 不起作用
     * @param time
     */
    public void setSocketTimeout(long time){

    }

    /**
     * 设置返回的数据的格式
     * @param contentType
     */
    public void setContentType(String contentType){
        record.setContentType(contentType);
    }

    /**
     * 执行完TCP三次握手后回调
     * @param time 单位：ms
     */
    public void tcpTime(long time){
        // A value of 0 or less is derived as now minus start minus dnsTime, so dnsTime should
        // already be recorded.
        record.recordTcpTime(time);
    }

    /**
     * 收到服务器响应及状态码时回调
     * @param time 单位：ms
     */
    public void firstByteTime(long time){
        // A value of 0 or less stores the absolute current time, not a duration.
        record.recordFirstByteTime(time);
    }

    /**
     * 返回状态码
     * @param statusCode
     * @param bytes
     */
    public void endTimeWithStatusCodeAndReceivedBytes(int statusCode, long bytes){
        record.setStatusCode(statusCode);
        // The status code must be set before this call, because endWithReceivedBytes finishes and
        // dispatches the record straight away.
        record.endWithReceivedBytes(bytes);
    }

    /**
     * 设置发送的字节数
     * @param sendBytes 发送的字节数
     */
    public void sendBytes(long sendBytes){
        record.setSentBytes(sendBytes);
    }

    /**
     * 网络连接异常时回调
     * @param throwable 异常类
     */
    public void endTimeWithNetError(Throwable throwable){
        // Ends the record just as a normal end call does; calling both dispatches the record
        // twice.
        record.recordError(throwable);
    }

    /**
     * 发送数据花费的时间
     * @param time 花费的时间（ms）
     *
     */
    public void setUploadTime(long time){
        record.setUploadTime(time);
    }

    /**
     * 接收服务器数据花费的时间
     * @param time 花费的时间（ms）
     *
     */
    public void setDownloadTime(long time){
        record.setDownloadTime(time);
    }

    /**
     * 设置扩展的附加参数
     * @param data 附加参数
     */
    public void setExtraData(String data){
        record.setExtraData(data);
    }

    /**
     * DNS时间
     * @param time dns解析时间
     */
    public void dnsTime(long time){
        // Passing 0 or a negative value makes the record derive DNS time from the start time, so
        // call this before tcpTime and sslTime, which subtract it.
        record.recordDnsTime(time);
    }

    /**
     * 执行完SSL握手时回调
     * @param time ssl握手的时间（ms）
     */
    public void sslTime(long time){
        // A value of 0 or less is derived after subtracting dnsTime and tcpTime, so record both of
        // those first.
        record.recordSslTime(time);
    }

    /**
     * 收集自定义网络错误事件
     * @param key  错误类型
     * @param value 错误信息
     */
    public void setCustomError(String key,String value){
        record.setCustomKey(key);
        record.setCustomValue(value);
    }

    /**
     * 设置请求ID
     * @param value 请求ID的值
     */
    public void setRequestId(String value){
        record.setRequestId(value);
    }

    /**
     * 设置请求头参数
     * @param parameters 请求头的标签
     */
    public void setParameters(String parameters){
        record.setParameters(parameters);
    }


}
