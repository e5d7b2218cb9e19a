/*
 * Holds the measurements for one network request and sends them off once the request ends. The
 * phase recorders take an explicit duration, or, when given zero or a negative value after the
 * start has been recorded, work the value out from the clock and the phases already stored.
 * Callers should record the start first and then DNS, TCP and SSL in that order. Ending the
 * request, whether through received bytes or an error, sets endTime and calls finish. finish
 * gathers network and host details and passes the record to EventDispatcher.
 */
package com.cn21.ued.apm.event;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.data.EventDispatcher;
import com.cn21.ued.apm.connect.IpResolver;
import com.cn21.ued.apm.connect.NetworkCollector;
import com.cn21.ued.apm.monitor.EventReporter;
import com.cn21.ued.apm.monitor.SessionInfo;
import com.cn21.ued.apm.result.NetworkConfigResult;
import com.cn21.ued.apm.result.DnsResult;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.TextSanitizer;
import com.cn21.ued.apm.util.UrlInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

public class NetworkRecord {

    /**
     * Every timestamp and derived span in this class uses the same server-adjusted clock as
     * currentTimeMillis.
     */
    private long startTime = 0; // 开始时间
    private long endTime = 0; // 结束时间
    private long tcpTime = 0; // TCP时间
    private long firstByteTime = 0; // 首字时间
    private long receivedBytes = 0; // 收到的字节数
    private long timeout = 0; // 连接超时时间
    private long sentBytes = 0; // 已发送字节数
    /**
     * -1 means that no status code has been set yet.
     */
    private int statusCode = -1; // 消息状态码
    private long sslTime = 0;
    private long dnsTime = 0;
    private long uploadTime = 0;
    private long downloadTime = 0;

    private String url;
    private String method;
    private String contentType;
    private String requestId;
    private String parameters;
    private String customKey;
    private String customValue;
    private String extraData;

    private String errorMessage; // 失败时的错误消息

    /**
     * networkInfo and netCollector are filled at most once, inside finish.
     */
    private NetworkConfigResult networkInfo; // 私有网络指标的引用
    private NetworkCollector netCollector;
    /**
     * locationInfo is written by a background thread started in finish, so it can still be null
     * when the record is dispatched.
     */
    private DnsResult locationInfo;

    private UrlInfo urlParts;


    /**
     * The constructor is package-private, so only classes in this package can create a record.
     */
    NetworkRecord() {}

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    public String getCustomKey() {
        return customKey;
    }

    void setCustomKey(String customKey) {
        this.customKey = customKey;
    }
    public String getCustomValue() {
        return customValue;
    }

    void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }



    /**
     * 设置所记录的状态码
     * @param statusCode 赋给statusCode的值
     */
    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * 返回本次网络操作的状态码
     * @return 本次网络操作的状态码
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * 设置所记录的URL
     * @param url 赋给url的值
     */
    public void setUrl(final String url) {
        this.url = url;
        // The URL is parsed again on every call. finish and reportException read the host and port
        // from urlParts.
        urlParts = new UrlInfo(url);
    }

    /**
     * 设置所记录的方法
     * @param method 赋给method的值
     */
    public void setMethod(final String method) {
        this.method = method;
    }

    /**
     * 设置所记录的超时
     * @param timeout 赋给timeout的值
     */
    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    /**
     * 设置所记录内容的类型
     * @param contentType 赋给contentType的值
     */
    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    /**
     * 获取网络操作开始时间
     * @return 开始时间, 以毫秒为单位
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 记录网络操作开始时间（取当前时间，参数不使用）
     *
     * @param time
     *            网络操作开始时间(以毫秒为单位)
     */
    public void setStartTime(final long time) {
        // The argument is ignored. Only the first call stores a time, so later calls keep the
        // original start.
        if (!isStarted()) {
            startTime = currentTimeMillis();
        }
    }

    /**
     * 获取网络操作的结束时间
     * @return 结束时间, 以毫秒为单位
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 获取网络操作TCP部分的时间
     * @return 时间, 以毫秒为单位
     */
    public long getTcpTime() {
        return tcpTime;
    }

    /**
     * 记录网络操作TCP部分的时间
     * @param tcpTime 网络操作TCP部分花费的时间, 以毫秒为单位
     */
    void recordTcpTime(final long tcpTime) {
        try {
            // Derived case: the TCP span is now minus start minus dnsTime. For example, start
            // 1000, dnsTime 50 and now 1200 give 150. If DNS has not been recorded yet, dnsTime is
            // 0 and the TCP span also includes the DNS time.
            if (this.isNotPositive(tcpTime) && this.isStarted()) {
                this.tcpTime = currentTimeMillis() - startTime - dnsTime;
            } else {
                this.tcpTime = tcpTime;
            }
            LogUtil.Logger.debug("uxSDK","tcpTime --> "+this.tcpTime);
        } catch ( Exception e) {
            // Errors are only logged, so that timing calls never disturb the request they measure.
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        } catch ( Throwable e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        }
    }

    /**
     * 获取响应第一个字节的时间
     * @return 所花的时间, 以毫秒为单位
     */
    public long getFirstByteTime() {
        return firstByteTime;
    }

    /**
     * 记录响应第一个字节的时间
     * @param firstByteTime 来自服务器的第一个字节花费的时间, 以毫秒为单位
     */
    void recordFirstByteTime(final long firstByteTime) {
        try {
            // In the derived case this stores the current clock reading itself, not a span
            // measured from startTime, unlike the other phase recorders.
            if (this.isNotPositive(firstByteTime) && this.isStarted()) {
                this.firstByteTime = currentTimeMillis();
                LogUtil.Logger.debug("uxSDK","firstByteTime --> "+ url + " " + this.firstByteTime);
            } else {
                this.firstByteTime = firstByteTime;
            }
        } catch ( Exception e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        } catch ( Throwable e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        }
    }

    /**
     * 响应接收到的字节数
     * @return 接收到的字节值
     */
    public long getReceivedBytes() {
        return receivedBytes;
    }

    /**
     * 设置收到的字节并结束操作
     * @param receivedBytes 收到的字节
     */
    void endWithReceivedBytes(final long receivedBytes) {
        // Ending the request stamps endTime before finish, so the dispatched record is complete.
        this.receivedBytes = receivedBytes;
        this.endTime = currentTimeMillis();

        finish();
    }

    /**
     * 发送到NETWORK的字节数
     * @return 请求中被发送到网络的字节值
     */
    public long getSentBytes() {
        return sentBytes;
    }

    /**
     * 设置请求中被发送到网络的字节值
     * @param sentBytes 被发送到网络的字节值
     */
    void setSentBytes(final long sentBytes) {
        this.sentBytes = sentBytes;
    }

    /**
     * 获取网络操作ssl的时间
     * @return 时间, 以毫秒为单位
     */
    public long getSslTime() {
        return sslTime;
    }

    /**
     * 记录网络操作ssl的时间
     * @param sslTime 网络操作ssl时间, 以毫秒为单位
     */
    void recordSslTime(final long sslTime) {
        try {
            if (this.isNotPositive(sslTime) && this.isStarted()) {
                // Derived case: the SSL span is now minus start, dnsTime and tcpTime. For example,
                // start 1000, dns 50, tcp 150 and now 1300 give 100.
                this.sslTime = currentTimeMillis() - startTime - dnsTime - tcpTime;
            } else {
                this.sslTime = sslTime;
            }
        } catch (Exception e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        } catch ( Throwable e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        }
    }

    /**
     * 获取网络操作dns的时间
     * @return 时间, 以毫秒为单位
     */
    public long getDnsTime() {
        return dnsTime;
    }

    /**
     * 记录网络操作dns的时间
     * @param dnsTime 网络操作dns时间, 以毫秒为单位
     */
    void recordDnsTime(final long dnsTime) {
        try {
            // Derived case: the DNS span is the time elapsed since startTime. When nothing has
            // started, a non-positive value is stored as given.
            if (this.isNotPositive(dnsTime) && this.isStarted()) {
                this.dnsTime = currentTimeMillis() - startTime;
            } else {
                this.dnsTime = dnsTime;
            }
        } catch ( Exception e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        } catch ( Throwable e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        }
    }

    /**
     * 获取发送数据花费的时间
     * @return 所花的时间, 以毫秒为单位
     */
    public long getUploadTime() {
        return uploadTime;
    }

    /**
     * 记录发送数据花费的时间
     * @param uploadTime 发送数据花费的时间, 以毫秒为单位
     */
    public void setUploadTime(final long uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * 获取接收数据花费的时间
     * @return 所花的时间, 以毫秒为单位
     */
    public long getDownloadTime() {
        return downloadTime;
    }

    /**
     * 记录接收数据花费的时间
     * @param downloadTime 接收数据花费的时间, 以毫秒为单位
     */
    public void setDownloadTime(final long downloadTime) {
        this.downloadTime = downloadTime;
    }

    /**
     * 获取用户的扩展信息
     * @return 用户的扩展信息
     */
    public String getExtraData() {
        return extraData;
    }

    /**
     * 记录用户扩展信息
     * @param extraData 用户的扩展信息
     */
    public void setExtraData(final String extraData) {
        this.extraData = extraData;
    }


    /**
     * 获取网络IP地址
     */
    public DnsResult getLocationInfo() {
        return locationInfo;
    }

    /**
     * 记录网络操作错误并结束此网络操作
     * @param throwable 网络操作中遇到的异常
     */
    void recordError(final Throwable throwable) {
        // The stored message is the full stack trace text, sanitized for logging.
        errorMessage = TextSanitizer.sanitizeForLog(
                CommonUtils.stackTraceToString(throwable));
        endTime = currentTimeMillis();
        // The record is dispatched through finish before the error is reported, so both paths see
        // the same endTime.
        finish();
        reportException(throwable);
    }

    /**
     * 获取当前时间
     * @return 毫秒时间值
     */
    private long currentTimeMillis() {
        return CommonUtils.currentServerTimeMillis();
    }

    /**
     * 获取正在报告的URL
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * 获取正在报告的HTTP方法
     * @return HTTP方法
     */
    public String getMethod() {
        return method;
    }

    /**
     * 获取错误消息
     * @return 错误消息
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 获取调用的内容类型
     * @return 内容类型
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * 获取网络连接超时（以毫秒为单位）
     * @return 超时
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * 获取私有网络信息值
     * @return 私有网络信息值
     */
    public NetworkConfigResult getNetworkInfo() {
        return networkInfo;
    }

    private void reportException(final Throwable throwable) {
        // Subclasses are tested before IOException: SocketTimeoutException before
        // InterruptedIOException, then the other IOException subtypes. An UnknownHostException is
        // reported with its first flag false, and the other listed types with it true. A throwable
        // that is not an IOException reports nothing.
        if (throwable instanceof UnknownHostException) {
            EventReporter.reportNetworkError(AppState.appContext, url, urlParts.getHost(), urlParts.getPort(), false, true, false);

        } else if (throwable instanceof UnknownServiceException) {
            EventReporter.reportNetworkError(AppState.appContext, url, urlParts.getHost(), urlParts.getPort(), true, true, false);

        } else if (throwable instanceof SocketTimeoutException) {
            EventReporter.reportNetworkError(AppState.appContext, url, urlParts.getHost(), urlParts.getPort(), true, true, false);

        } else if (throwable instanceof InterruptedIOException) {
            EventReporter.reportNetworkError(AppState.appContext, url, urlParts.getHost(), urlParts.getPort(), true, true, false);

        } else if (throwable instanceof ConnectException) {
            EventReporter.reportNetworkError(AppState.appContext, url, urlParts.getHost(), urlParts.getPort(), true, true, false);

        } else if (throwable instanceof IOException) {
            EventReporter.reportNetworkError(AppState.appContext, url, urlParts.getHost(), urlParts.getPort(), true, true, false);

        }
    }

    /**
     * 结束网络操作
     */
    private void finish() {
        try {
            if (AppState.appContext != null) {

                // The collector is built only once per record. Calling finish again skips host
                // resolution and network collection and only dispatches again.
                if (netCollector == null) {
                    if (this.urlParts != null) {
                        final IpResolver ipResolver = new IpResolver(this.urlParts.getHost());
                        // Host resolution runs on a new thread, so finish does not wait for it to
                        // finish.
                        if (this.locationInfo == null) {
                            // 在后台线程中解析主机地址
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    locationInfo = ipResolver.resolve();

                                }
                            }).start();
                        }
                    }
                    SessionInfo sessionInfo = new SessionInfo();
                    sessionInfo.init();
                    netCollector = new NetworkCollector(AppState.appContext, sessionInfo);

                    if (this.networkInfo == null)
                        this.networkInfo = netCollector.collect();
                }
            }
            // The record is dispatched even when appContext is null. In that case networkInfo and
            // locationInfo stay unset.
            EventDispatcher.dispatch(this);
        } catch ( Exception e) {
            // Every failure is caught and logged, so callers that end a request never see an
            // exception from it.
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        } catch ( Throwable e) {
            LogUtil.Logger.error("uxSDK", LogUtil.Logger.getStackTraceString(e));
        }
    }

    /**
     * 检查网络操作是否已经开始
     * @return 如果已经开始，返回true，否则返回false
     */
    private boolean isStarted() {
        // A request counts as started only once setStartTime has stored a positive time.
        return startTime > 0;
    }

    /**
     * 检查值是否不是正数
     * @param value 要被检查的时间值
     * @return 如果值不是正数则返回true，否则返回false
     */
    private boolean isNotPositive(final long value) {
        return value <= 0;
    }

}
