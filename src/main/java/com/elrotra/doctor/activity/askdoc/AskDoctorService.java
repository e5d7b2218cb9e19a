/*
 * Keeps one line-based JSON socket to the chat server and turns its traffic into listener
 * callbacks and in-app broadcasts. Connecting and every write run in order on the single io
 * executor. A separate reader thread per socket posts each received line to the main-thread
 * handler, where onLine updates the register and consortAck flags, stores incoming messages and
 * matches msgAck replies against the pending map. A bound page drives the sequence: toConnect,
 * which registers on success, then toConsult (sent automatically after registerAck when canConsort
 * is set), then sendMsg.
 */
package com.elrotra.doctor.activity.askdoc;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.elrotra.doctor.activity.askdoc.business.AskDoctorUrl;
import com.elrotra.doctor.activity.askdoc.db.DatabaseManager;
import com.elrotra.doctor.activity.askdoc.db.MessageDao;
import com.elrotra.doctor.activity.askdoc.db.QueryExecutor;
import com.elrotra.doctor.activity.askdoc.model.AskDoctorMessage;
import com.elrotra.doctor.utils.LogUtils;
import com.elrotra.doctor.utils.deprecated.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问医生长连接服务：与 AskDoctorUrl.ASKDOC_URL 的主机和端口保持一条TCP连接。
 *
 * 协议：每行一个JSON对象（UTF-8），字段 type 区分种类。
 * 客户端 → 服务器
 *   {"type":"register","role":"client","userName":U}        注册，医生端 role 为 "doctor"
 *   {"type":"consult","toDocOrAssis":N}                    咨询：服务器为该用户打开（或沿用）订单；
 *                                                          医生端带 "orderId" 加入该订单
 *   {"type":"msg","msgId":L,"time":L,"msgType":"text"|"image",
 *    "msgContent":"{\"Content\":...}" 或 "{\"MediaId\":...}"}  发消息
 *   {"type":"finish"}                                      （医生端）结束订单
 * 服务器 → 客户端
 *   {"type":"registerAck"}
 *   {"type":"consultAck","orderId":N}
 *   {"type":"msgAck","msgId":L,"statu":1|2}                1已送达，2失败（没有打开的订单）
 *   {"type":"msg", 与历史记录相同的字段: msgId,timestamp,orderId,msgType,msgContent,role,
 *    clientName,clientHead,managerName,managerHead}       对方发来的消息
 *   {"type":"finish","orderId":N,"msgContent":S}           订单已结束
 *   {"type":"logout","msgContent":S}                       同一账号在别处注册，本连接被挤下线
 *
 * 状态回调经主线程发给 OnStateChangeListener，结果以广播发出，附带 AskDoctorMessage 类型的 "Message"。
 */
public class AskDoctorService extends Service {

    /**
     * Milliseconds allowed for the TCP connect in toConnect.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * SQLite table that receives incoming messages and whose rows are marked sent on
     * acknowledgement.
     */
    private static final String TABLE = "amessage";

    private final MsgBinder binder = new MsgBinder();
    /**
     * Connect results, received lines and close handling are posted here, so they run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a connect submitted before a send always finishes before that send runs.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Sent messages waiting for their msgAck, keyed by msgId; an entry leaves only when an ack
     * with that id arrives.
     */
    private final Map<Long, AskDoctorMessage> pending = new HashMap<Long, AskDoctorMessage>();
    /**
     * msgIds whose ack must not be broadcast, from sendMsg with callback false.
     */
    private final Set<Long> silent = new HashSet<Long>();

    private OnStateChangeListener listener;
    /**
     * Marks the current connection: reader posts and onClosed compare against it to ignore lines
     * and closes from an older socket. volatile because it is written on the io thread and read on
     * the main thread.
     */
    private volatile Socket socket;
    private volatile Writer writer;
    /**
     * Raised on the io thread after a successful connect; send and toConnect check it before using
     * the connection.
     */
    private volatile boolean socketon;
    private boolean register;
    private boolean consortAck;
    private boolean reConnecting;
    private boolean imShow;
    private boolean spfinish;
    private boolean canConsort;
    private int toDocOrAssis;
    private String fromUserName = "";

    public class MsgBinder extends Binder {
        public AskDoctorService getService() {
            return AskDoctorService.this;
        }
    }

    public interface OnStateChangeListener {
        void onConnecting();

        void onConnectFailed();

        void onConnected();

        void onRegister();

        void onRegisterAck();

        void onConsult();

        void onConsultAck();

        void onMessageAck();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: if the system kills the started service, it is recreated.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Disconnecting first means any sends still queued on io see socketon false and return
        // without writing.
        toDisconnect();
        io.shutdown();
        super.onDestroy();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 建立连接（已连接时沿用当前连接），成功后自动注册
     */
    public void toConnect() {
        // onConnecting runs on the calling thread; the other results arrive through the main
        // handler.
        if (listener != null) {
            listener.onConnecting();
        }
        io.execute(new Runnable() {
            @Override
            public void run() {
                // When a connection is already up, the connect is skipped, but onConnected and a
                // fresh register still follow.
                if (!socketon) {
                    URI uri = URI.create(AskDoctorUrl.ASKDOC_URL);
                    Socket s = new Socket();
                    try {
                        // A URL with no explicit port, where getPort gives -1, falls back to port
                        // 80.
                        s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), CONNECT_TIMEOUT);
                        writer = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
                        socket = s;
                        socketon = true;
                        // The reader starts only after socket is set, so its first posted line
                        // passes the s == socket check.
                        startReader(s);
                    } catch (IOException e) {
                        LogUtils.w("连接聊天服务器失败: " + e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onConnectFailed();
                                }
                            }
                        });
                        // A failed connect stops here: no onConnected and no register follow.
                        return;
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConnected();
                        }
                        // Registration runs on the main thread right after onConnected; its frame
                        // is then queued on io.
                        toRegister();
                    }
                });
            }
        });
    }

    private void startReader(final Socket s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String line;
                    // The loop ends when the server closes the stream (readLine returns null) or
                    // when the socket is closed locally, which surfaces as an IOException.
                    while ((line = in.readLine()) != null) {
                        final String l = line;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 旧连接残留的行不再处理
                                if (s == socket) {
                                    onLine(l);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    LogUtils.i("聊天连接断开: %s", e);
                }
                // Posted for both endings and after all earlier line posts on the same handler, so
                // onClosed runs only after the last line has been handled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onClosed(s);
                    }
                });
            }
        }, "askdoc-reader").start();
    }

    /**
     * 连接意外断开时按连接失败处理，由页面安排重连；主动断开（toDisconnect）不回调
     */
    private void onClosed(Socket s) {
        // toDisconnect nulls socket before closing it, so the close it causes arrives here as a
        // mismatch and is dropped.
        if (s != socket) {
            return;
        }
        // All connection state is reset, so the next toConnect opens a new socket and registers
        // again.
        socket = null;
        socketon = false;
        register = false;
        consortAck = false;
        if (listener != null) {
            listener.onConnectFailed();
        }
    }

    public void toDisconnect() {
        Socket s = socket;
        // Cleared before close, so the reader's closing post is seen as stale.
        socket = null;
        socketon = false;
        register = false;
        consortAck = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void toRegister() {
        if (listener != null) {
            listener.onRegister();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "register");
            json.put("role", "client");
            json.put("userName", fromUserName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // userName is whatever setFromUserName last stored, an empty string by default.
        send(json);
    }

    public void toConsult() {
        if (listener != null) {
            listener.onConsult();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "consult");
            // Sent as set by setToDocOrAssis, 0 if it was never set.
            json.put("toDocOrAssis", toDocOrAssis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        send(json);
    }

    /**
     * 发出一条消息；服务器回执后更新状态，callback为true时广播ASKMSGCALLBACK
     */
    public void sendMsg(AskDoctorMessage msg, boolean callback) {
        JSONObject json = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            // Images carry only MediaId and text only Content; the inner object travels as a
            // string inside msgContent.
            if ("image".equals(msg.getMsgType())) {
                content.put("MediaId", msg.getMediaId());
            } else {
                content.put("Content", msg.getMsgContent());
            }
            json.put("type", "msg");
            json.put("msgId", msg.getMsgId());
            json.put("time", msg.getTime());
            json.put("msgType", msg.getMsgType());
            json.put("msgContent", content.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recorded before the frame is queued, so the ack always finds its message.
        pending.put(msg.getMsgId(), msg);
        if (!callback) {
            silent.add(msg.getMsgId());
        }
        send(json);
    }

    private void send(final JSONObject json) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                Writer w = writer;
                // Without a live connection the frame is dropped without error, and nothing
                // retries it.
                if (w == null || !socketon) {
                    return;
                }
                try {
                    // One JSON object plus a newline per frame, which matches the reader's
                    // splitting by line.
                    w.write(json.toString() + "\n");
                    w.flush();
                } catch (IOException e) {
                    LogUtils.w("发送失败: " + e);
                }
            }
        });
    }

    private void onLine(String line) {
        JSONObject json;
        try {
            // A line that is not JSON is logged and skipped; the connection stays open.
            json = new JSONObject(line);
        } catch (Exception e) {
            LogUtils.w("无法解析: " + line);
            return;
        }
        String type = json.optString("type");
        if ("registerAck".equals(type)) {
            register = true;
            if (listener != null) {
                listener.onRegisterAck();
            }
            // A consult follows registration automatically only when the page has set canConsort.
            if (canConsort) {
                toConsult();
            }
        } else if ("consultAck".equals(type)) {
            consortAck = true;
            if (listener != null) {
                listener.onConsultAck();
            }
            // optInt gives 0 when orderId is missing.
            int orderId = json.optInt("orderId");
            AskDoctorMessage msg = new AskDoctorMessage();
            msg.setSessionId(orderId);
            msg.setFromId("consult");
            // The page learns which order to load history for, both from the orderId extra and
            // from the message's sessionId; fromId "consult" marks it.
            Intent intent = new Intent("ASKDOCGETHISTORYMSG");
            intent.putExtra("orderId", orderId);
            broadcast(intent, msg);
        } else if ("msgAck".equals(type)) {
            onMsgAck(json);
        } else if ("msg".equals(type)) {
            // The single object is wrapped in an array so the list parser, which reads the same
            // fields as history records, can be reused.
            List<AskDoctorMessage> msgs = JsonUtil.getInstance().jsonToMessageList(new JSONArray().put(json));
            for (final AskDoctorMessage msg : msgs) {
                msg.setIsSent(1);
                // Received messages are stored as sent and tagged with the current user name
                // before they are broadcast.
                msg.setUserId(fromUserName);
                DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
                    @Override
                    public void run(SQLiteDatabase db) {
                        new MessageDao(db, AskDoctorService.this).insertMsg(msg, TABLE);
                    }
                });
                broadcast(new Intent("ASKDOCNEWMSG"), msg);
            }
        } else if ("finish".equals(type)) {
            // The order is closed, and the server's text reaches the page as a system notice.
            consortAck = false;
            broadcast(new Intent("ASKFINISHSESSION"), notice(json.optInt("orderId"), json.optString("msgContent")));
        } else if ("logout".equals(type)) {
            register = false;
            consortAck = false;
            // orderId 0, because a logout notice belongs to no order.
            broadcast(new Intent("ASKLOGOUT"), notice(0, json.optString("msgContent")));
        }
    }

    private void onMsgAck(JSONObject json) {
        // An unknown or repeated msgId returns here with no callback.
        final AskDoctorMessage msg = pending.remove(json.optLong("msgId"));
        if (msg == null) {
            return;
        }
        msg.setStatu(json.optInt("statu"));
        // Only statu 1 updates the stored row; a statu of 2 is still broadcast, but the database
        // is left as it is.
        if (msg.getStatu() == 1) {
            msg.setIsSent(1);
            // 发送时 time 与 msgId 相同，按 time 更新本地记录
            DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
                @Override
                public void run(SQLiteDatabase db) {
                    new MessageDao(db, AskDoctorService.this).updateMsgByMsgTime(msg.getTime(), TABLE);
                }
            });
        }
        if (listener != null) {
            listener.onMessageAck();
        }
        // silent.remove is true only for messages sent with callback false. For example, msgId 42
        // sent silently has its ack clear it from both collections, and nothing is broadcast.
        if (!silent.remove(msg.getMsgId())) {
            broadcast(new Intent("ASKMSGCALLBACK"), msg);
        }
    }

    private AskDoctorMessage notice(int orderId, String content) {
        AskDoctorMessage msg = new AskDoctorMessage();
        // A notice gets a fresh millisecond id and the same value as its time, the same pairing a
        // sent message has.
        msg.setMsgId(System.currentTimeMillis());
        msg.setTime(msg.getMsgId());
        msg.setSessionId(orderId);
        msg.setMsgType("text");
        msg.setMsgContent(content);
        msg.setFromId("system");
        msg.setStatu(1);
        msg.setPicupload(1);
        return msg;
    }

    private void broadcast(Intent intent, AskDoctorMessage msg) {
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("Message", msg);
        sendBroadcast(intent);
    }

    public boolean isSocketon() {
        return socketon;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean register) {
        this.register = register;
    }

    public boolean isConsortAck() {
        return consortAck;
    }

    public void setConsortAck(boolean consortAck) {
        this.consortAck = consortAck;
    }

    public boolean isReConnecting() {
        return reConnecting;
    }

    public void setReConnecting(boolean reConnecting) {
        this.reConnecting = reConnecting;
    }

    public void setIMShow(boolean imShow) {
        this.imShow = imShow;
    }

    public void setSpfinish(boolean spfinish) {
        this.spfinish = spfinish;
    }

    public void setCanConsort(boolean canConsort) {
        this.canConsort = canConsort;
    }

    public void setToDocOrAssis(int toDocOrAssis) {
        this.toDocOrAssis = toDocOrAssis;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }
}
