/*
 * Requests reach the loop through one lock and two flags: requestSession and flush set a flag and
 * notify, and each pass takes and resets both at once, so several calls before the thread wakes
 * collapse into one pass. A pass opens a session if asked or if a send finds no session id, then
 * tries the stored crashes once a session exists, then uploads. All HTTP work runs outside the
 * lock, so callers of flush never wait on the network; ScreenshotThread also posts through post.
 */
package com.cn21.ued.apm.thread;

import android.content.Context;

import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.model.ApmUser;
import com.cn21.ued.apm.protocol.message.batch.ExceptionBatch;
import com.cn21.ued.apm.protocol.message.batch.SessionRequest;
import com.cn21.ued.apm.protocol.message.batch.SessionResponse;
import com.cn21.ued.apm.protocol.message.batch.UploadBatch;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.TheProxy;
import com.cn21.ued.apm.util.database.UxDatabase;
import com.cn21.ued.apm.util.exceptiondb.ExceptionDao;
import com.cn21.ued.apm.util.system.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The agent's data thread. It opens a session with the monitoring server, then each time it is
 * asked (flush, from the TimerThread's beat or at once) drains the AppState queues into one
 * UploadBatch and posts it. A batch the server did not take is kept in uedapm.db and sent before
 * the new one next time. The first session also sends the crashes stored since the last start.
 */
public class InitDataThread extends Thread {

    private static final String TAG = "uxSDK";
    /**
     * Table in uedapm.db holding batches the server did not take; rows are read and removed one at
     * a time from the last.
     */
    private static final String UX_TABLE = "proto_uxInfo";

    private final Context context;
    private final Object lock = new Object();
    /**
     * Volatile so a release from another thread is seen by the loop checks without holding the
     * lock.
     */
    private volatile boolean released = false;
    /**
     * Starts true so the first pass after start opens a session without anyone asking.
     */
    private boolean sessionWanted = true;
    private boolean sendWanted = false;
    /**
     * Stays true until a crash batch is taken or none is found; each pass with a session retries
     * until then.
     */
    private boolean crashesPending = true;
    /**
     * Loaded on the first session request and reused for later ones.
     */
    private ApmUser user;

    public InitDataThread(Context context) {
        super("uxSDK-data");
        this.context = context;
        setDaemon(true);
    }

    /**
     * Uploads need a context, the host's consent (uploadSwitch) and a server address.
     */
    public boolean meetsUploadCriteria() {
        return context != null && AppState.uploadEnabled && !CommonUtils.isEmptyString(AppState.serverUrl);
    }

    /** 请求新的会话 */
    public void requestSession() {
        synchronized (lock) {
            sessionWanted = true;
            lock.notifyAll();
        }
    }

    /** 立即上报 */
    public void flush() {
        synchronized (lock) {
            sendWanted = true;
            lock.notifyAll();
        }
    }

    /**
     * The flag is set first so the loop stops wherever the interrupt lands: wait throws, and the
     * checks catch it between steps.
     */
    public void release() {
        released = true;
        interrupt();
    }

    @Override
    public void run() {
        try {
            while (!released) {
                boolean session;
                boolean send;
                synchronized (lock) {
                    // Looping guards against spurious wakeups; a release interrupts the wait and
                    // ends run.
                    while (!released && !sessionWanted && !sendWanted) {
                        lock.wait();
                    }
                    session = sessionWanted;
                    send = sendWanted;
                    // Both flags are reset inside the lock, so a flush arriving after this starts
                    // another pass rather than being lost.
                    sessionWanted = false;
                    sendWanted = false;
                }
                // The wait loop also exits on release; this stops the pass before any network
                // work.
                if (released) {
                    break;
                }
                // A flush with no session id opens one first so the batch can carry it; if opening
                // fails the upload still runs, without a session id.
                if (session || (send && CommonUtils.isEmptyString(AppState.sessionId))) {
                    openSession();
                }
                // Crashes wait for hasSession because their batch carries the session id; a failed
                // send leaves them for a later pass.
                if (crashesPending && AppState.hasSession) {
                    crashesPending = !sendCrashes();
                }
                if (send) {
                    upload();
                }
            }
        } catch (InterruptedException e) {
            // released
        } catch (Throwable t) {
            LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(t));
        }
        LogUtil.Logger.info(TAG, "------> data thread stopped");
    }

    /**
     * The answer's session id and app id become AppState's, and its Date header sets the
     * difference between server and client time.
     */
    private void openSession() {
        if (user == null) {
            user = loadUser();
        }
        SessionRequest.Builder request = SessionRequest.newBuilder()
            .setPlatform(2)
            .setIsTv(AppState.isTv);
        // Optional strings are each set only when non-empty, since protobuf setters reject null;
        // the indexes match the setters below.
        String[] values = {ApmPrefs.getApmId(), AppState.userId, ApmPrefs.getChannel(), ApmPrefs.getAppVersion(),
            ApmPrefs.getKey(), ApmPrefs.getPid(), AppState.networkType};
        if (!CommonUtils.isEmptyString(values[0])) request.setApmId(values[0]);
        if (!CommonUtils.isEmptyString(values[1])) request.setUserId(values[1]);
        if (!CommonUtils.isEmptyString(values[2])) request.setChannel(values[2]);
        if (!CommonUtils.isEmptyString(values[3])) request.setAppVersion(values[3]);
        if (!CommonUtils.isEmptyString(values[4])) request.setAppKey(values[4]);
        if (!CommonUtils.isEmptyString(values[5])) request.setPid(values[5]);
        if (!CommonUtils.isEmptyString(values[6])) request.setNetworkType(values[6]);
        if (user != null) {
            if (!CommonUtils.isEmptyString(user.getImei())) request.setImei(user.getImei());
            if (!CommonUtils.isEmptyString(user.getMac())) request.setMac(user.getMac());
            if (!CommonUtils.isEmptyString(user.getCreateTime())) request.setCreateTime(user.getCreateTime());
        }
        if (!CommonUtils.isEmptyString(ApmPrefs.getProductId())) request.setProductId(ApmPrefs.getProductId());
        HttpURLConnection conn = null;
        try {
            conn = post(AppState.serverUrl + "/session", "application/x-protobuf", request.build().toByteArray());
            // A refusal leaves the earlier session id and hasSession as they were.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.Logger.warn(TAG, "------> session refused: " + conn.getResponseCode());
                return;
            }
            SessionResponse answer = SessionResponse.parseFrom(readAll(conn.getInputStream()));
            if (conn.getHeaderField("Date") != null) {
                CommonUtils.syncServerTime(conn.getHeaderField("Date"));
            }
            // An app id of 0 or less is ignored, keeping the earlier one.
            if (answer.getAppId() > 0) {
                AppState.appId = answer.getAppId();
            }
            ApmPrefs.setUxMode(answer.getUxMode());
            // Taken as returned even when empty; then hasSession turns false and the next flush
            // tries another session.
            AppState.sessionId = answer.getSessionId();
            AppState.hasSession = !CommonUtils.isEmptyString(answer.getSessionId());
            LogUtil.Logger.info(TAG, "------> session: " + AppState.sessionId);
        } catch (Throwable t) {
            LogUtil.Logger.error(TAG, "------> session request failed\n" + CommonUtils.stackTraceToString(t));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The device record: the latest user in uedapm.db, or a new one made from the device ids and
     * AppState.appSecret and saved there; the product info is loaded with it.
     */
    private ApmUser loadUser() {
        UxDatabase.loadProductInfo(context, null);
        ApmUser latest = UxDatabase.queryLatestUser(context, null);
        if (latest == null) {
            latest = DeviceInfo.generateApmUser(context, null);
        }
        // deviceId follows the record's IMEI; with no record it keeps its old value.
        if (latest != null) {
            AppState.deviceId = latest.getImei();
        }
        return latest;
    }

    /**
     * The crashes stored in uedapmexception.db go as one batch and are deleted once the server
     * took them. True when nothing is left to send.
     */
    private boolean sendCrashes() {
        ExceptionBatch crashes = ExceptionDao.getRecords(context);
        // Null from the store counts as nothing to send, which ends crash sending for this run.
        if (crashes == null) {
            return true;
        }
        UploadBatch.Builder batch = UploadBatch.newBuilder()
            .setTimestamp(CommonUtils.currentServerTimeMillis())
            .setSessionId(AppState.sessionId)
            .setExceptions(crashes);
        if (!CommonUtils.isEmptyString(ApmPrefs.getApmId())) {
            batch.setApmId(ApmPrefs.getApmId());
        }
        // On failure the records stay stored and the caller keeps them pending.
        if (!send(batch.build().toByteArray())) {
            return false;
        }
        ExceptionDao.deleteRecord(context);
        return true;
    }

    /**
     * Kept batches go first, newest first; the first one refused stops the sending and the new
     * batch is kept after them.
     */
    private void upload() {
        // Queues are drained before the kept batches are tried, so new data is stored rather than
        // lost when the server is unreachable.
        UploadBatch batch = drainQueues();
        boolean reachable = true;
        byte[] kept;
        // Each kept batch is deleted only after the server took it: with three kept and the second
        // refused, one is deleted, two stay, and the new batch is stored after them.
        while ((kept = UxDatabase.queryLastBlob(context, null, UX_TABLE)) != null) {
            if (!send(kept)) {
                reachable = false;
                break;
            }
            UxDatabase.deleteLastRecord(context, null, UX_TABLE);
        }
        if (batch == null) {
            return;
        }
        byte[] data = batch.toByteArray();
        // After a refusal the new batch is stored without a send attempt.
        if (!reachable || !send(data)) {
            LogUtil.Logger.info(TAG, "------> upload failed, batch kept");
            UxDatabase.insertData(context, data, null, UX_TABLE);
        }
    }

    /**
     * Empties every queue under its own lock into one batch; null when they were all empty.
     */
    private UploadBatch drainQueues() {
        UploadBatch.Builder batch = UploadBatch.newBuilder()
            .setTimestamp(CommonUtils.currentServerTimeMillis());
        if (!CommonUtils.isEmptyString(AppState.sessionId)) {
            batch.setSessionId(AppState.sessionId);
        }
        if (!CommonUtils.isEmptyString(ApmPrefs.getApmId())) {
            batch.setApmId(ApmPrefs.getApmId());
        }
        // Each queue is copied and cleared under its own lock, so producers wait only on that
        // queue; items added later go in the next batch.
        synchronized (AppState.behaviorQueue) {
            batch.addAllBehaviors(AppState.behaviorQueue);
            AppState.behaviorQueue.clear();
        }
        synchronized (AppState.eventQueue) {
            batch.addAllEvents(AppState.eventQueue);
            AppState.eventQueue.clear();
        }
        synchronized (AppState.blockQueue) {
            batch.addAllBlocks(AppState.blockQueue);
            AppState.blockQueue.clear();
        }
        synchronized (AppState.networkQueue) {
            batch.addAllNetworks(AppState.networkQueue);
            AppState.networkQueue.clear();
        }
        synchronized (AppState.trafficQueue) {
            batch.addAllTraffics(AppState.trafficQueue);
            AppState.trafficQueue.clear();
        }
        // An all-empty drain yields null, so no empty batch is posted.
        if (batch.getBehaviorsCount() + batch.getEventsCount() + batch.getBlocksCount()
                + batch.getNetworksCount() + batch.getTrafficsCount() == 0 && !batch.hasExceptions()) {
            return null;
        }
        return batch.build();
    }

    private boolean send(byte[] data) {
        HttpURLConnection conn = null;
        try {
            conn = post(AppState.serverUrl + "/upload", "application/x-protobuf", data);
            // Only HTTP 200 counts as taken; other codes and any exception return false so the
            // caller keeps the data.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Throwable t) {
            LogUtil.Logger.error(TAG, "------> upload failed\n" + CommonUtils.stackTraceToString(t));
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts a body to the monitoring server (or the visualization address), through the proxy
     * when one is set.
     */
    public static HttpURLConnection post(String address, String contentType, byte[] body) throws Exception {
        URL url = new URL(address);
        TheProxy proxy = new TheProxy();
        HttpURLConnection conn = (HttpURLConnection) (proxy.isProxy() ? url.openConnection(proxy.getProxy()) : url.openConnection());
        // Five-second limits on connecting and on each read stop a dead server from holding the
        // data thread for long.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", contentType);
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();
        // The caller owns the connection, reads the response and must disconnect it.
        return conn;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at end of stream and never 0 with a non-empty buffer, so > 0 reads until
        // the end.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
