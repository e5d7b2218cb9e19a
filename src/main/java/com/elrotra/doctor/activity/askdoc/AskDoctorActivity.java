/*
 * Runs a chat screen where the user sends text and photos to a remote party through
 * AskDoctorService, which it both starts and binds. Messages, history, status updates and
 * session-end notices from the service arrive as broadcasts on imService, which merges them into
 * dataList; AskDoctorAdapter then draws that list. Outgoing text and photos go through sendMsg or
 * sendImage, which check a chain of states: chat status known, earlier session closed, socket up,
 * registered, consult acknowledged. Where a state is missing they start that step instead of
 * sending. A photo is first uploaded by HttpMultipartPost to get a media id and only then sent as
 * a message. On connection the listener is set before setServiceInfo, whose first run queries the
 * chat status that the whole send chain depends on.
 */
package com.elrotra.doctor.activity.askdoc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotra.doctor.MainApplication;
import com.elrotra.doctor.R;
import com.elrotra.doctor.activity.BaseAndroidActivity;
import com.elrotra.doctor.activity.askdoc.album.AskDocAlbumActivity;
import com.elrotra.doctor.activity.askdoc.album.AskImageShowActivity;
import com.elrotra.doctor.activity.askdoc.business.AskDoctorUrl;
import com.elrotra.doctor.activity.askdoc.db.DatabaseManager;
import com.elrotra.doctor.activity.askdoc.db.IMDataBase;
import com.elrotra.doctor.activity.askdoc.db.MessageDao;
import com.elrotra.doctor.activity.askdoc.db.QueryExecutor;
import com.elrotra.doctor.activity.askdoc.model.AskDocAlbumImgEvent;
import com.elrotra.doctor.activity.askdoc.model.AskDoctorImage;
import com.elrotra.doctor.activity.askdoc.model.AskDoctorMessage;
import com.elrotra.doctor.business.UserInfoBusiness;
import com.elrotra.doctor.utils.ActivitySwitcher;
import com.elrotra.doctor.utils.CompatUtils;
import com.elrotra.doctor.utils.ImageLoader;
import com.elrotra.doctor.utils.LogUtils;
import com.elrotra.doctor.utils.SharedPreferencesUtil;
import com.elrotra.doctor.utils.ToastUtils;
import com.elrotra.doctor.utils.deprecated.CustomMultipartEntity;
import com.elrotra.doctor.utils.deprecated.FileUtil;
import com.elrotra.doctor.utils.deprecated.HttpUtil;
import com.elrotra.doctor.utils.deprecated.JsonUtil;
import com.elrotra.doctor.view.PrograssView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AskDoctorActivity extends BaseAndroidActivity {
    private TextView tvState;
    private EditText et_input_content;
    private ListView listview;
    private AskDoctorAdapter adapter;
    private Button send, addpic;
    /**
     * Request code for the camera: photo passes it to startActivityForResult and onActivityResult
     * matches it.
     */
    private static final int TAKE_PICTURE = 0x000000;
    /**
     * Order id taken from the chat-status reply, and only for the eventKeys listed in
     * getChatStatu. Every finish request sends it as its orderId.
     */
    private String eventId;
    private String eventKey;

    /**
     * Holds the unread counters and history flags that a successful finish request resets.
     */
    private SharedPreferencesUtil spUtil = SharedPreferencesUtil.getInstance();

    /**
     * Stays true until setServiceInfo first runs on a service connection. onResume, onDestroy and
     * tofinishdialog check it before touching msgService, which is null until then.
     */
    private boolean isFirstBind = true;

    /**
     * Stays null until a history reply parses. It keeps ASKDOCGETHISTORYMSG from starting a second
     * load.
     */
    List<AskDoctorMessage> hisMsgList = null;

    /**
     * The single list that the receiver, the send paths and the upload task all change. Once
     * notifyDataSetChanged(dataList) has been called, the adapter holds this same reference.
     */
    private List<AskDoctorMessage> dataList;
    /**
     * Last message id handed out by sendTextMsg or sendImgMsg. It starts at 0, so the first id is
     * just the current time.
     */
    private long lastMsgId;
    /**
     * -1 means no history has been requested yet. The first ASKDOCGETHISTORYMSG replaces it, and
     * ASKFINISHSESSION overwrites it with the session id, which also stops later history loads.
     */
    private int orderId = -1;
    /**
     * Shared by the history, chat-status, finish and upload tasks, so at most five of them run at
     * the same time.
     */
    private static final Executor pool = Executors.newFixedThreadPool(5);

    private LinearLayout layoutsendmsg, layoutpingjia;

    private boolean canEvalution = true;

    private String docPhoneNum = null;
    private int commentint = -1;

    /**
     * Set to 1 in initData, and this class never assigns it anything else. It becomes the
     * sessionId of outgoing messages and is passed to the service; the branches for 0 and 2 depend
     * on it.
     */
    private int toDocOrAssis;

    /**
     * Turns true after a successful chat-status reply. While it is false, every send path calls
     * getChatStatu instead of sending.
     */
    private boolean hasChat = false;
    /**
     * Turns true once no earlier session is left to finish. While it is false, a send first goes
     * through tofinishdialog, which sends the message afterwards.
     */
    private boolean hasStopChat = false;
    /**
     * While true, the text watcher leaves the send and add-picture buttons alone and the send
     * button only shows a toast.
     */
    private boolean isPingjia = false;

    /**
     * A receiver registered without a handler runs on the main thread, so every branch here can
     * touch views and dataList directly.
     */
    private BroadcastReceiver imService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ASKDOCNEWMSG")) {
                AskDoctorMessage msg = (AskDoctorMessage) intent.getSerializableExtra("Message");
                if (msg != null) {
                    boolean hasNewMsg = true;
                    // A consult notice with consulttype 3 hides both the input bar and the rating
                    // bar, whether or not the notice itself turns out to be a duplicate and
                    // whether or not the list is still empty.
                    if ("consult".equals(msg.getFromId()) && msg.getConsulttype() == 3) {
                        layoutsendmsg.setVisibility(View.GONE);
                        layoutpingjia.setVisibility(View.GONE);
                    }
                    // Register and consult notices count as duplicates when their text matches an
                    // entry already in the list. Other messages match by msgId, and a match
                    // updates that entry's status and upload flag in place rather than adding a
                    // row. For example, the service echoing one of our own messages with statu 1
                    // only hides its spinner.
                    for (int i = 0; i < dataList.size(); i++) {
                        AskDoctorMessage m = dataList.get(i);
                        if ("register".equals(msg.getFromId()) || "consult".equals(msg.getFromId())) {
                            if (msg.getMsgContent().equals(m.getMsgContent())) {
                                hasNewMsg = false;
                                break;
                            }
                        } else {
                            if (msg.getMsgId() == m.getMsgId()) {
                                m.setStatu(msg.getStatu());
                                m.setPicupload(msg.getPicupload());

                                adapter.notifyDataSetChanged(dataList);
                                hasNewMsg = false;
                                break;
                            }
                        }
                    }
                    // Only a message that matched nothing is appended, and the list scrolls to the
                    // new last row. An empty dataList skips the loop, so the message is always
                    // appended.
                    if (hasNewMsg) {
                        dataList.add(msg);
                        adapter.notifyDataSetChanged(dataList);
                        listview.smoothScrollToPosition(adapter.getCount());
                    }
                }
            } else if (action.equals("ASKDOCGETHISTORYMSG")) {
                // Only the first history broadcast is handled, because orderId stops being -1
                // here. A broadcast without an orderId extra falls back to 0.
                if (orderId == -1) {
                    orderId = intent.getIntExtra("orderId", 0);
                    if (hisMsgList == null) {
                        tvState.setVisibility(View.VISIBLE);
                        tvState.setText("读取历史记录中...");
                        getHistoryList(orderId);
                    }
                }
            } else if (action.equals("ASKMSGCALLBACK")) {
                // Status callbacks for sent messages match by msgId. An unknown id changes
                // nothing, but the list still redraws.
                AskDoctorMessage msg = (AskDoctorMessage) intent.getSerializableExtra("Message");
                if (msg != null && dataList != null && dataList.size() > 0) {
                    for (int i = 0; i < dataList.size(); i++) {
                        AskDoctorMessage m = dataList.get(i);
                        if (m.getMsgId() == msg.getMsgId()) {
                            m.setStatu(msg.getStatu());
                            m.setPicupload(msg.getPicupload());
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("ASKFINISHSESSION")) {
                // When the session ends, the input bar gives way to the rating bar. The message's
                // session id becomes orderId, and the socket is told to disconnect after the
                // notice is added.
                layoutsendmsg.setVisibility(View.GONE);
                layoutpingjia.setVisibility(View.VISIBLE);
                AskDoctorMessage msg = (AskDoctorMessage) intent.getSerializableExtra("Message");
                if (msg != null) {
                    orderId = msg.getSessionId();
                    dataList.add(msg);
                    adapter.notifyDataSetChanged(dataList);
                    listview.smoothScrollToPosition(adapter.getCount());
                }
                msgService.toDisconnect();
            } else if (action.equals("ASKLOGOUT")) {
                // After a logout notice neither bar is shown, so the user can no longer type or
                // rate.
                layoutsendmsg.setVisibility(View.GONE);
                layoutpingjia.setVisibility(View.GONE);
                AskDoctorMessage msg = (AskDoctorMessage) intent.getSerializableExtra("Message");
                if (msg != null) {
                    dataList.add(msg);
                    adapter.notifyDataSetChanged(dataList);
                    listview.smoothScrollToPosition(adapter.getCount());
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // Pressing Home closes this screen. Opening the recent-apps view leaves it open.
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    mContext.finish();
                } else if (TextUtils.equals(reason, "recentapps")) {

                }
            }
        }
    };

    private AskDoctorService msgService;

    /**
     * Binding returns the service's local binder. Its connect callback sets the state listener
     * before setServiceInfo, so the stages started by the first chat-status reply already update
     * tvState.
     */
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            msgService = ((AskDoctorService.MsgBinder) service).getService();
            setMsgStateListener();
            setServiceInfo();
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_ask_doc;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the stored intent is replaced. Its imgPath and text extras are read when
        // setServiceInfo next runs, which happens on a service connection.
        setIntent(intent);
    }

    @Override
    protected void initView() {
        layoutsendmsg = (LinearLayout) findViewById(R.id.layoutsendmsg);
        layoutpingjia = (LinearLayout) findViewById(R.id.layoutpingjia);
        et_input_content = (EditText) findViewById(R.id.et_input_content);
        listview = (ListView) findViewById(R.id.listview);
        send = (Button) findViewById(R.id.btn_send);
        addpic = (Button) findViewById(R.id.btn_addpic);
        tvState = (TextView) findViewById(R.id.tv_state);
        initTitle("问题反馈");
    }

    @Override
    protected void initData() {

        toDocOrAssis = 1;

        // Keeps the display on while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Started as well as bound, so unbindService in onDestroy does not by itself stop the
        // service.
        Intent service = new Intent(this, AskDoctorService.class);
        startService(service);

        et_input_content.setHint("请填写要反馈的内容");

        //初始化数据库
        DatabaseManager.initializeInstance(new IMDataBase(mContext));
        // Created before the receiver is registered, so an early broadcast always has a list to
        // append to.
        dataList = new ArrayList<AskDoctorMessage>();

        //注册广播来更新列表
        regBroadcast();

        // The layout may lack this view. If present, it finishes the current event with no pending
        // message to resend.
        TextView tv_stopchat = (TextView) findViewById(R.id.tv_stopchat);
        if (tv_stopchat != null) {
            tv_stopchat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tofinishdialog(eventId, false, 0, null);
                }
            });
        }

        //监听内容更改
        et_input_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!isPingjia) {
                    if (!("").equals(s.toString())) {
                        send.setVisibility(View.VISIBLE);
                        addpic.setVisibility(View.GONE);
                    } else {
                        send.setVisibility(View.GONE);
                        addpic.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts with a null list, so getCount is 0 until the first
        // notifyDataSetChanged(dataList).
        adapter = new AskDoctorAdapter(null, AskDoctorActivity.this);
        listview.setAdapter(adapter);

        // 加号弹出事件
        addpic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgService != null) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(AskDoctorActivity.this.mContext.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    new PopupWindows(mContext, addpic);
                }
            }
        });

        // 发送事件
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPingjia) {//已经评价过
                    ToastUtils.toast("该版本尚未支持此功能！");
                } else {
                    if (msgService != null) {
                        if (et_input_content.getText().toString().length() == 0) {
                            ToastUtils.toast("发送内容不能为空!");
                            return;
                        }
                        sendTextMsg(et_input_content.getText().toString());
                    }
                }
            }
        });

        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected follows
        // asynchronously.
        Intent intent = new Intent(mContext, AskDoctorService.class);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    private void regBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ASKDOCNEWMSG");
        filter.addAction("ASKDOCGETHISTORYMSG");
        filter.addAction("ASKMSGCALLBACK");
        filter.addAction("ASKFINISHSESSION");
        filter.addAction("ASKLOGOUT");
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From API 33 a runtime receiver must declare whether it is exported. Here it accepts only
        // broadcasts from this app and the system; below API 33 the signature permission that only
        // this app holds does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(imService, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(imService, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * The list update, the send and the clearing of the input all happen inside the database
     * callback after the insert, so a message appears only once it is stored.
     */
    private void sendTextMsg(String content) {
        // The creation time in milliseconds doubles as msgId and message time. Status callbacks
        // and upload progress locate the message by this id, so it stays above the last one
        // created here even within the same millisecond.
        final long msgId = Math.max(System.currentTimeMillis(), lastMsgId + 1);
        lastMsgId = msgId;
        final AskDoctorMessage msg = new AskDoctorMessage();
        msg.setMsgId(msgId);
        // isMe 1 puts the row on the send side of the adapter. statu 0 shows a spinner there, and
        // 2 shows the retry icon.
        msg.setIsMe(1);
        msg.setIsSent(0);
        msg.setMsgType("text");
        msg.setMsgContent(content);
        msg.setStatu(0);
        msg.setSessionId(toDocOrAssis);
        msg.setUserId(UserInfoBusiness.getDoctorId());
        msg.setTime(msgId);

        DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
            @Override
            public void run(SQLiteDatabase db) {
                MessageDao dao = new MessageDao(db, mContext);
                dao.insertMsg(msg, "amessage");
                dataList.add(msg);
                adapter.notifyDataSetChanged(dataList);
                listview.smoothScrollToPosition(adapter.getCount());
                LogUtils.i("保存发送消息：%s", msg.toString());
                // This may not send right away. Depending on the state it may start the connect,
                // register, consult or finish step instead.
                sendMsg(msg);
                toClearInput();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the service is not bound yet; setServiceInfo sets the visible flag
        // itself once it connects.
        if (!isFirstBind) {
            msgService.setIMShow(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first, so no broadcast touches views or dataList during
        // teardown.
        unregisterReceiver(imService);
        if (!isFirstBind) {
            msgService.setIMShow(false);
            msgService.setSpfinish(false);
        }
        unbindService(conn);

        // The directory that FileUtil manages is cleared when the screen goes away. A successful
        // upload removes only its own file.
        dosuccess();
        super.onDestroy();
    }

    //清空输入框中的内容
    protected void toClearInput() {
        // runOnUiThread lets this be called from the database callback whatever thread it runs on.
        // The hint is cleared too, so the initial hint does not come back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                et_input_content.setText("");
                et_input_content.setHint("");
            }
        });
    }

    /**
     * Replaces each URLSpan with a YjkURLSpan over the same range, so tapping a link shows a toast
     * instead of opening it. Text that is not Spannable is left as it is.
     */
    private void setHrefListener(TextView textView) {
        if (textView == null) return;

        CharSequence text = textView.getText();
        if (!(text instanceof Spannable)) return;

        int end = text.length();
        Spannable sp = (Spannable) textView.getText();
        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        // Only the links are added back, so any other styling spans that Html.fromHtml produced
        // are dropped along with them.
        style.clearSpans();//should clear old spans
        for (URLSpan url : urls) {
            YjkURLSpan myURLSpan = new YjkURLSpan(url.getURL());
            style.setSpan(myURLSpan, sp.getSpanStart(url),
                    sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(style);
    }

    /**
     * The only history request that is tracked, so that a new request can cancel it.
     */
    AsyncTask histask;

    protected void cancleHisTask() {
        // Only a task in the RUNNING state is cancelled. A task still pending or already finished
        // is left alone.
        if (histask != null && histask.getStatus() == AsyncTask.Status.RUNNING) {
            histask.cancel(true);
        }
    }

    /**
     * Posts orderId and hides the status hint on any reply. A null reply means a network error,
     * and a resultCode other than 0000 shows the server's msg.
     */
    protected void getHistoryList(final int orderId) {
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("orderId", orderId + "");
        cancleHisTask();
        histask = new HttpUtil(this, parms,
                AskDoctorUrl.GETASKHISTORY, false, new HttpUtil.CallBack() {
            @Override
            public void returnObj(Object obj) {
                tvState.setVisibility(View.GONE);
                if (null != obj) {
                    JSONObject json = (JSONObject) obj;
                    String returnCode = json.optString("resultCode");
                    if ("0000".equals(returnCode)) {
                        hisMsgList = JsonUtil.getInstance().jsonToMessageList(json);
                        // History goes in front of whatever arrived meanwhile. For example, live
                        // message A plus history [h1, h2] gives [h1, h2, A].
                        dataList.addAll(0, hisMsgList);
                        adapter.notifyDataSetChanged(dataList);
                    } else {
                        ToastUtils.toast(json.optString("msg"));
                    }
                } else {
                    ToastUtils.toast(R.string.net_error);
                }
            }
        });
        histask.executeOnExecutor(pool);
    }

    /**
     * Maps the service's connection stages onto the tvState banner. Each callback posts its view
     * work through runOnUiThread, so the service may call them from any thread.
     */
    private void setMsgStateListener() {
        if (msgService != null) {
            msgService.setOnStateChangeListener(new AskDoctorService.OnStateChangeListener() {
                private void closeHint() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvState.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onConnecting() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A stale connecting callback that arrives after the socket is already
                            // up hides the banner instead of showing it.
                            if (!msgService.isSocketon()) {
                                tvState.setVisibility(View.VISIBLE);
                                tvState.setText("正在连接服务器...");
                            } else {
                                tvState.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                @Override
                public void onConnectFailed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvState.setVisibility(View.VISIBLE);
                            tvState.setText("连接服务器失败，稍后自动重连...");

                            if (!msgService.isSocketon()) {
                                reconnect();
                            }
                        }

                        // The service's reConnecting flag lets only one delayed retry wait at a
                        // time. Repeated failures within the 3000 ms do not stack further
                        // toConnect calls, and the flag is cleared only after the retry fires.
                        private void reconnect() {
                            if (!msgService.isReConnecting()) {
                                msgService.setReConnecting(true);
                                tvState.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        msgService.toConnect();
                                        msgService.setReConnecting(false);
                                    }
                                }, 3000);
                            }
                        }
                    });
                }

                @Override
                public void onConnected() {
                    closeHint();
                }

                @Override
                public void onRegister() {
                    // The banner text tracks the stage: register shows one text and consult
                    // another. Each acknowledgement, and onConnected, hides the banner.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvState.setVisibility(View.VISIBLE);
                            tvState.setText("正在获取信息...");
                        }
                    });
                }

                @Override
                public void onRegisterAck() {
                    closeHint();
                }

                @Override
                public void onConsult() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvState.setVisibility(View.VISIBLE);
                            tvState.setText("正在接收数据...");
                        }
                    });
                }

                @Override
                public void onConsultAck() {
                    closeHint();
                }

                @Override
                public void onMessageAck() {
                    closeHint();
                }
            });
        }
    }

    /**
     * Runs on every service connection. Only the first run sets the user name and queries the chat
     * status. The imgPath and text extras of the current intent are sent each time this runs.
     */
    protected void setServiceInfo() {
        msgService.setIMShow(true);
        if (isFirstBind) {
            isFirstBind = false;
            msgService.setFromUserName(UserInfoBusiness.getDoctorId());
            getChatStatu();
        }

        String path = getIntent().getStringExtra("imgPath");
        if (!TextUtils.isEmpty(path)) {
            sendImgMsg(path);
        }

        String text = getIntent().getStringExtra("text");
        if (!TextUtils.isEmpty(text)) {
            sendTextMsg(text);
        }
    }

    /**
     * Asks the server about this client's chat. A 0000 reply sets hasChat, and eventKey then
     * decides whether consulting is allowed and whether hasStopChat turns true. The method ends by
     * registering if the socket is up, or connecting if not.
     */
    public void getChatStatu() {
        tvState.setVisibility(View.VISIBLE);
        tvState.setText("正在查询聊天状态...");
        final Map<String, String> parms = new HashMap<String, String>();
        parms.put("fromSource", "yjk_app");
        String userId = UserInfoBusiness.getDoctorId();
        parms.put("clientId", userId);

        new HttpUtil(this, parms, AskDoctorUrl.GETCHATSTATU,
                false, new HttpUtil.CallBack() {
            @Override
            public void returnObj(Object obj) {
                tvState.setVisibility(View.GONE);
                if (null != obj) {
                    JSONObject json = (JSONObject) obj;
                    String returnCode = json.optString("resultCode");
                    if ("0000".equals(returnCode)) {
                        hasChat = true;

                        JSONObject data = json.optJSONObject("data");
                        eventKey = data.optString("eventKey");
                        if ("123".equals(eventKey) || "120".equals(eventKey) || "130".equals(eventKey) || "121".equals(eventKey)) {
                            msgService.setCanConsort(false);
                            eventId = data.optString("orderId");
                        }

                        if (toDocOrAssis == 1) {
                            // With "121" the system tip is shown and hasStopChat stays false. The
                            // next sendMsg therefore calls tofinishdialog(eventId, true, 0, msg),
                            // which closes that order and then sends the message.
                            if ("121".equals(eventKey)) {
                                msgService.setSpfinish(true);
                                findViewById(R.id.layout_systip).setVisibility(View.VISIBLE);
                                msgService.setCanConsort(false);
                            } else {
                                hasStopChat = true;
                                msgService.setToDocOrAssis(1);
                                msgService.setCanConsort(true);
                            }

                            if (msgService.isSocketon()) {
                                msgService.toRegister();
                            } else {
                                msgService.toConnect();
                            }
                        } else {
                            msgService.setToDocOrAssis(toDocOrAssis);
                            // For the other session kinds, keys 123 and 120 close the order
                            // straight away instead of connecting.
                            if ("123".equals(eventKey) || "120".equals(eventKey)) {
                                msgService.setSpfinish(true);
                                msgService.setRegister(false);
                                tofinishdialog(eventId, false, 0, null);
                            } else {
                                if (msgService.isSocketon()) {
                                    hasStopChat = true;
                                    msgService.setCanConsort(true);
                                    msgService.toRegister();
                                } else {
                                    hasStopChat = true;
                                    msgService.setCanConsort(true);
                                    msgService.toConnect();
                                }
                            }
                        }
                    } else {
                        ToastUtils.toast(json.optString("msg"));
                    }
                } else {
                    ToastUtils.toast(R.string.net_error);
                }
            }
        }, true).executeOnExecutor(pool);
    }

    /**
     * Posts a finish request for order eId. On a 0000 reply it clears the old event state and
     * re-enables consulting. It then moves the service on to consult, register or connect,
     * whichever is the next missing step, resets unread state and notifies other screens by
     * broadcast. Finally it resends msg if asked. Every call in this class passes type 0, so a
     * pending message, text or image, is resent through sendMsg.
     */
    private void tofinishdialog(String eId, final boolean needSend, final int type, final AskDoctorMessage msg) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("orderId", eId);
        map.put("isNotify", "false");
        new HttpUtil(this, map,
                AskDoctorUrl.FINISHCHAT, false,
                new HttpUtil.CallBack() {
                    @Override
                    public void returnObj(Object obj) {
                        tvState.setVisibility(View.GONE);
                        if (obj == null) {
                            ToastUtils.toast(R.string.net_error);
                            return;
                        }
                        JSONObject json = (JSONObject) obj;
                        String returnCode = json.optString("resultCode");
                        if ("0000".equals(returnCode)) {
                            // msgService is still null before the first connection, so the consult
                            // acknowledgement is reset only after it.
                            if (!isFirstBind) {
                                msgService.setConsortAck(false);
                            }
                            eventKey = "";
                            hasStopChat = true;
                            if (toDocOrAssis == 1) {
                                findViewById(R.id.layout_systip).setVisibility(View.GONE);
                                msgService.setToDocOrAssis(1);
                            } else {
                                msgService.setToDocOrAssis(toDocOrAssis);
                            }

                            msgService.setSpfinish(false);
                            msgService.setCanConsort(true);
                            if (msgService.isSocketon()) {
                                if (msgService.isRegister()) {
                                    msgService.toConsult();
                                } else {
                                    msgService.toRegister();
                                }
                            } else {
                                msgService.toConnect();
                            }
                            spUtil.saveInt("unReadAskAssis", 0);
                            spUtil.saveInt("unReadAskSms", 0);

                            Intent askUnreadMsg;

                            if (toDocOrAssis != 0 && toDocOrAssis != 2) {
                                askUnreadMsg = new Intent("ASKHASREDMSG");
                                sendBroadcast(askUnreadMsg);

                                askUnreadMsg = new Intent("ASKNEWMSGINTAB");
                                sendBroadcast(askUnreadMsg);

                                Intent imIntent = new Intent("IMHASNEWMSGRE");
                                sendBroadcast(imIntent);

                                spUtil.saveBoolean("toHistory", false);
                                spUtil.saveInt("orderId", -1);
                                spUtil.saveString("hisCientId", "lol");
                            } else {
                                askUnreadMsg = new Intent("ASKASSISHASREDMSG");
                                sendBroadcast(askUnreadMsg);

                                askUnreadMsg = new Intent("ASKASSISNEWMSGINTAB");
                                sendBroadcast(askUnreadMsg);

                                spUtil.saveBoolean("toASSISHistory", false);
                                spUtil.saveInt("orderId", -1);
                                spUtil.saveString("hisCientId", "lol");
                            }

                            // By now hasStopChat is true, so sendMsg gets past the finish step. It
                            // may still only start connecting if the socket is down.
                            if (needSend) {
                                if (type == 0) {
                                    sendMsg(msg);
                                } else {
                                    sendImage(msg);
                                }
                            }
                        } else {
                            ToastUtils.toast(json.optString("msg"));
                        }
                    }
                }, true).executeOnExecutor(pool);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //形参newConfig已经是最新的config了，所以这里他跟getResources().getConfiguration();是一样的
    }

    /**
     * Path of the last photo requested from the camera. It is also written to preferences, so
     * getSavePath finds it even if this instance is recreated while the camera runs, and it falls
     * back to this field when nothing is stored.
     */
    private String path = "";

    /**
     * Needs external storage to be mounted. It creates the myimage directory, names the file after
     * the current time in milliseconds plus .jpg, and passes its URI as the capture output.
     */
    public void photo() {
        // 判断sdcard是否挂载
        if (Environment
                .getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            // 获取SDCard指定目录下
            File dir = new File(Environment.getExternalStorageDirectory() + "/myimage/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 照相获取的照片输出流
            File file = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
            path = file.getPath();
            savePath(path);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, CompatUtils.getCompatUri(mContext, file, intent));
            intent.putExtra("android.intent.extra.videoQuality", 0);

            startActivityForResult(intent, TAKE_PICTURE);
        } else {
            Toast.makeText(mContext, "没有储存卡", Toast.LENGTH_LONG).show();
        }
    }

    private void savePath(String path) {
        SharedPreferencesUtil.getInstance().saveString("KEY_PHOTO_IMG_PATH", path);
    }

    private String getSavePath() {
        return SharedPreferencesUtil.getInstance().getString("KEY_PHOTO_IMG_PATH", path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PICTURE:
                // Only a confirmed capture is sent. A cancelled one leaves the saved path unused.
                if (resultCode == RESULT_OK) {
                    sendImgMsg(getSavePath());
                }
                break;
            default:
                break;
        }

    }

    /**
     * The name given to saveBitmap is the part between the last slash and the last dot; for
     * example, ".../myimage/1234.jpg" gives "1234". sendImage later uploads that base name plus
     * .jpg from the formats directory. The message is added to the list before upload but is
     * stored in the database only in the upload callback.
     */
    private void sendImgMsg(String path) {
        if (TextUtils.isEmpty(path)) return;

        FileUtil.saveBitmap(path, "" + path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
        final long msgId = Math.max(System.currentTimeMillis(), lastMsgId + 1);
        lastMsgId = msgId;
        final AskDoctorMessage msg = new AskDoctorMessage();
        msg.setMsgId(msgId);
        msg.setIsMe(1);
        msg.setMsgType("image");
        msg.setMsgContent(path);

        msg.setStatu(0);
        msg.setTime(msgId);
        msg.setPicupload(0);
        msg.setIsSent(0);
        msg.setUserId(UserInfoBusiness.getDoctorId());
        msg.setSessionId(toDocOrAssis);

        dataList.add(msg);

        adapter.notifyDataSetChanged(dataList);
        listview.smoothScrollToPosition(adapter.getCount());

        sendImage(msg);
    }

    private void dosuccess() {
        FileUtil.deleteDir();
    }


    /**
     * Works in two stages. A message that already has a media id goes straight into the same state
     * chain as sendMsg. Without one, the local file is uploaded first. The callback then stores
     * the media id and runs the chain, or on failure marks the row for retry.
     */
    public void sendImage(final AskDoctorMessage msg) {
        if (msg.getMediaId() != null && msg.getMediaId().length() > 0) {
            if (hasChat) {
                if (hasStopChat) {
                    if (msgService.isSocketon()) {
                        if (msgService.isRegister()) {
                            if (msgService.isConsortAck()) {
                                msgService.sendMsg(msg, true);
                            } else {
                                msgService.toConsult();
                            }
                        } else {
                            msgService.toRegister();
                        }
                    } else {
                        msgService.toConnect();
                    }
                } else {
                    tofinishdialog(eventId, true, 0, msg);
                }
            } else {
                getChatStatu();
            }
        } else {
            Map<Object, Object> map = new HashMap<>();
            map.put("fileType", "image");
            AskDoctorImage[] imgs = null;
            // An empty msgContent leaves imgs null, so the request carries only the fileType part
            // and no file.
            if (!"".equals(msg.getMsgContent())) {
                imgs = new AskDoctorImage[]{new AskDoctorImage(msg.getMsgContent().substring(msg.getMsgContent().lastIndexOf("/") + 1, msg.getMsgContent().lastIndexOf(".")) + ".jpg", "file1", "image/jpeg")
                };
            }

            final AskDoctorImage[] upload = imgs;
            HttpMultipartPost newpost = new HttpMultipartPost(mContext, AskDoctorUrl.UPDATEIMAGE,
                    new HttpUtil.CallBack() {
                        @Override
                        public void returnObj(Object obj) {
                            if (obj != null) {
                                JSONObject json = (JSONObject) obj;
                                String returnCode = json.optString("resultCode");
                                if ("0000".equals(returnCode)) {
                                    // This upload's copy leaves the FileUtil directory once the
                                    // server has the file; other uploads and retries still read
                                    // theirs. The local path in msgContent is kept for display.
                                    if (upload != null) {
                                        FileUtil.deleteFile(upload[0].getFilename());
                                    }
                                    JSONObject data = json.optJSONObject("data");
                                    String mediaId = data.optString("media_id");
                                    msg.setMediaId(mediaId);
                                    msg.setPicupload(1);
                                    if (hasChat) {
                                        if (hasStopChat) {
                                            if (msgService.isSocketon()) {
                                                if (msgService.isRegister()) {
                                                    if (msgService.isConsortAck()) {
                                                        msgService.sendMsg(msg, true);
                                                    } else {
                                                        msgService.toConsult();
                                                    }
                                                } else {
                                                    msgService.toRegister();
                                                }
                                            } else {
                                                msgService.toConnect();
                                            }
                                        } else {
                                            tofinishdialog(eventId, true, 0, msg);
                                        }
                                    } else {
                                        getChatStatu();
                                    }

                                } else {
                                    msg.setPicupload(0);
                                    msg.setStatu(2);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                msg.setPicupload(0);
                                msg.setStatu(2);
                                adapter.notifyDataSetChanged();
                            }

                            // Runs after every upload attempt, whether it succeeded or failed,
                            // saving the message with its final media id and flags.
                            DatabaseManager.getInstance().executeQuery(new QueryExecutor() {
                                @Override
                                public void run(SQLiteDatabase db) {
                                    MessageDao dao = new MessageDao(db, mContext);
                                    dao.insertMsg(msg, "amessage");
                                    LogUtils.i("保存发送消息：%s", msg.toString());
                                    listview.setSelection(adapter.getCount() - 1);
                                }
                            });
                        }

                    }, map, imgs, msg.getMsgId());
            newpost.executeOnExecutor(pool);
        }
    }

    /**
     * 发送
     *
     * @param msg
     */
    public void sendMsg(AskDoctorMessage msg) {
        LogUtils.i("sendMsg:%s", msg);
        if (hasChat) {
            if (hasStopChat) {
                if (msgService.isSocketon()) {
                    if (msgService.isRegister()) {
                        if (msgService.isConsortAck()) {
                            msgService.sendMsg(msg, true);
                        } else {
                            msgService.toConsult();
                        }
                    } else {
                        msgService.toRegister();
                    }
                } else {
                    msgService.toConnect();
                }
            } else {
                tofinishdialog(eventId, true, 0, msg);
            }
        } else {
            getChatStatu();
        }
    }

    /**
     * 获取item中的图片信息
     *
     * @return
     */
    private List<AskDoctorMessage> getMessage() {
        if (dataList != null) {
            List<AskDoctorMessage> list = new ArrayList<AskDoctorMessage>();
            for (AskDoctorMessage msgItem : adapter.getList()) {
                if ("image".equals(msgItem.getMsgType())) {
                    list.add(msgItem);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * 获取点击图片的位置
     *
     * @param list  装有item对象的集合
     * @param msgId 获取点击图片的位置的ID
     * @return
     */
    private int getCurIndex(List<AskDoctorMessage> list, long msgId) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                AskDoctorMessage msg = list.get(i);
                if (msg.getMsgId() == msgId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The list reference is replaced only by notifyDataSetChanged(list). The plain
     * notifyDataSetChanged keeps the current reference and just redraws.
     */
    public class AskDoctorAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<AskDoctorMessage> list;

        public AskDoctorAdapter(List<AskDoctorMessage> msgList, Context context) {
            this.list = msgList;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void notifyDataSetChanged(List<AskDoctorMessage> list) {
            this.list = list;
            super.notifyDataSetChanged();
        }

        public List<AskDoctorMessage> getList() {
            return list;
        }

        /**
         * Rows are recycled through the Holder tag, so each branch sets the visibility of every
         * view it uses rather than relying on defaults. isMe 1 draws an outgoing row. isMe 2
         * configures nothing and leaves the recycled view as it was. Any other value draws an
         * incoming row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            final AskDoctorMessage itemData = list.get(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_ask_doctor, null);
                holder = new Holder();
                convertView.setTag(holder);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.layout_reply = convertView.findViewById(R.id.layout_reply);
                holder.layout_send = convertView.findViewById(R.id.layout_send);

                holder.sys_time = convertView.findViewById(R.id.sys_time);
                holder.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
                holder.tv_tobuy = (TextView) convertView.findViewById(R.id.tv_tobuy);
                holder.tv_doc_name = (TextView) convertView.findViewById(R.id.tv_doc_name);
                holder.texttime = (TextView) convertView.findViewById(R.id.texttime);
                holder.layout_depts = (LinearLayout) convertView.findViewById(R.id.layout_depts);
                holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
                holder.imageloading = (ImageView) convertView.findViewById(R.id.imageloading);
                holder.iv_sendpic = (ImageView) convertView.findViewById(R.id.iv_sendpic);
                holder.doctor_pic = (ImageView) convertView.findViewById(R.id.doctor_pic);
                holder.customView = (PrograssView) convertView.findViewById(R.id.customView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final String msgContent = itemData.getMsgContent();

            if (itemData.getIsMe() == 1) {
                holder.layout_reply.setVisibility(View.GONE);
                holder.sys_time.setVisibility(View.GONE);
                holder.layout_send.setVisibility(View.VISIBLE);
                if (itemData.getStatu() == 0) {
                    holder.imageloading.setVisibility(View.VISIBLE);
                    holder.imageloading.setImageResource(R.drawable.iosloading);
                    ((AnimationDrawable) holder.imageloading.getDrawable()).start();
                } else if (itemData.getStatu() == 2) {
                    holder.imageloading.setVisibility(View.VISIBLE);
                    holder.imageloading.setImageResource(R.drawable.btn_wallet_wenhao_seletor);
                    // A retry sets statu back to 0 before resending. For an image, picupload
                    // follows whether a media id exists, so sendImage either sends directly or
                    // uploads again.
                    holder.imageloading.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.toast("正在重新发送...");
                            itemData.setStatu(0);
                            if ("text".equals(itemData.getMsgType())) {
                                sendMsg(itemData);
                            } else if ("image".equals(itemData.getMsgType())) {
                                if (itemData.getMediaId() != null && itemData.getMediaId().length() > 0) {
                                    itemData.setPicupload(1);
                                } else {
                                    itemData.setPicupload(0);
                                }
                                sendImage(itemData);
                            }
                        }
                    });
                } else {
                    holder.imageloading.setVisibility(View.GONE);
                }

                if ("text".equals(itemData.getMsgType())) {
                    holder.tv_content.setVisibility(View.VISIBLE);
                    holder.iv_sendpic.setVisibility(View.GONE);

                    // Only outgoing text containing this marker is parsed as HTML and made
                    // clickable. Its links are then routed through YjkURLSpan.
                    if (msgContent.contains("<a href=")) {
                        holder.tv_content.setText(Html.fromHtml(msgContent));
                        holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());//设置超链接可点击
                        setHrefListener(holder.tv_content);
                    } else {
                        holder.tv_content.setText(msgContent);
                    }

                    if (!TextUtils.isEmpty(msgContent)) {
                        holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                toCopy(msgContent);
                                // Returning false leaves the long click unconsumed, so the view's
                                // own long-click handling still runs after the copy dialog opens.
                                return false;
                            }
                        });
                    } else {
                        holder.tv_content.setOnLongClickListener(null);
                    }
                } else if ("image".equals(itemData.getMsgType())) {
                    holder.tv_content.setVisibility(View.GONE);
                    holder.iv_sendpic.setVisibility(View.VISIBLE);

                    if (msgContent.contains("http")) {
                        ImageLoader.display(holder.iv_sendpic, msgContent);
                    } else {
                        ImageLoader.display(holder.iv_sendpic, "file://" + msgContent);
                    }

                    // While picupload is 0 the progress overlay shows the stored percentage.
                    // onProgressUpdate keeps that value current through the upload.
                    if (itemData.getPicupload() == 0) {
                        holder.customView.setVisibility(View.VISIBLE);
                        holder.customView.setProgress(itemData.getPrograss());
                    } else {
                        holder.customView.setVisibility(View.GONE);
                    }

                    holder.iv_sendpic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //获取item中图片信息
                            List<AskDoctorMessage> msgList = getMessage();
                            if (msgList != null) {
                                Intent intent = new Intent(mContext, AskImageShowActivity.class);
                                intent.putExtra("data", (Serializable) msgList);
                                LogUtils.i("%s", itemData.getMsgId());
                                intent.putExtra("mCurrentIndex", getCurIndex(msgList, itemData.getMsgId()));
                                mContext.startActivity(intent);
                            }
                        }
                    });
                }
            } else if (itemData.getIsMe() == 2) {

            } else {
                holder.layout_reply.setVisibility(View.VISIBLE);
                holder.layout_send.setVisibility(View.GONE);
                holder.sys_time.setVisibility(View.GONE);
                // Incoming rows show the sender's avatar and name, and an empty name clears any
                // text left in a recycled row.
                ImageLoader.display(holder.doctor_pic, itemData.getFromHeadimgurl());
                String name = itemData.getName();
                if (TextUtils.isEmpty(name)) {
                    holder.tv_doc_name.setText("");
                } else {
                    holder.tv_doc_name.setText(name);
                }

                if ("news".equals(itemData.getMsgType())) {
                    holder.layout_depts.setVisibility(View.VISIBLE);
                    holder.tv_reply.setVisibility(View.VISIBLE);
                    holder.iv_pic.setVisibility(View.GONE);
                    holder.tv_tobuy.setVisibility(View.GONE);
                    String title = itemData.getTitle();
                    title = TextUtils.isEmpty(title) ? "[此版本尚不支持的功能]" : title;
                    holder.tv_reply.setText(title);
                } else if ("image".equals(itemData.getMsgType())) {
                    holder.layout_depts.setVisibility(View.GONE);
                    holder.tv_reply.setVisibility(View.GONE);
                    holder.iv_pic.setVisibility(View.VISIBLE);
                    holder.tv_tobuy.setVisibility(View.GONE);
                    ImageLoader.display(holder.iv_pic, msgContent);
                    holder.iv_pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //获取item中图片信息
                            List<AskDoctorMessage> msgList = getMessage();
                            if (msgList != null) {
                                Intent intent = new Intent(mContext, AskImageShowActivity.class);
                                intent.putExtra("data", (Serializable) msgList);
                                intent.putExtra("mCurrentIndex", getCurIndex(msgList, itemData.getMsgId()));
                                mContext.startActivity(intent);
                            }
                        }
                    });
                } else if ("evaluation".equals(itemData.getMsgType())) {
                    holder.layout_depts.setVisibility(View.VISIBLE);
                    holder.tv_reply.setVisibility(View.VISIBLE);
                    holder.iv_pic.setVisibility(View.GONE);
                    holder.tv_tobuy.setVisibility(View.GONE);
                    String title = itemData.getTitle();
                    title = TextUtils.isEmpty(title) ? "[此版本尚不支持的功能]" : title;
                    holder.tv_reply.setText(title);
                } else {
                    holder.layout_depts.setVisibility(View.GONE);
                    holder.tv_reply.setVisibility(View.VISIBLE);
                    holder.iv_pic.setVisibility(View.GONE);

                    // Incoming text is parsed as HTML only with the single-quoted href marker, and
                    // no movement method is set, so its links are not tappable on their own.
                    if (msgContent.contains("<a href='")) {
                        holder.tv_reply.setText(Html.fromHtml(msgContent));
                    } else {
                        holder.tv_reply.setText(msgContent);
                    }

                    if ("consult".equals(itemData.getFromId())) {
                        // For consult notices of type 0 or 1, the extra line is shown only for
                        // session kinds 0 and 2. With 1, this branch leaves tv_tobuy as it is.
                        if (itemData.getConsulttype() == 0 || itemData.getConsulttype() == 1) {
                            if (toDocOrAssis == 0 || toDocOrAssis == 2) {
                                holder.tv_tobuy.setVisibility(View.VISIBLE);
                                holder.tv_tobuy.setText("[此版本尚不支持的功能]");
                            }
                        } else {
                            holder.tv_tobuy.setVisibility(View.GONE);
                        }
                    } else {
                        holder.tv_tobuy.setVisibility(View.GONE);
                    }

                    if (itemData.getConsulttype() == 2) {
                        holder.tv_reply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The toast appears only when the content holds exactly one "<a
                                // href='" and the part after it exactly one "'>". For example,
                                // "see <a href='u'>x</a>" splits into 2 parts and then into ["u",
                                // "x</a>"], so the toast shows.
                                String[] hrefParts = msgContent.split("<a href='");
                                if (hrefParts.length == 2) {
                                    String[] linkParts = hrefParts[1].split("'>");
                                    if (linkParts.length == 2) {
                                        ToastUtils.toast("此版本尚不支持该功能！");
                                    }
                                }
                            }
                        });
                    } else {
                        if (!TextUtils.isEmpty(msgContent)) {
                            holder.tv_reply.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    toCopy(msgContent);
                                    return false;
                                }
                            });
                        } else {
                            holder.tv_reply.setOnLongClickListener(null);
                        }
                    }
                }
            }
            return convertView;
        }

        class Holder {//item子项
            TextView tv_content, tv_reply, tv_tobuy;
            TextView tv_doc_name;

            TextView texttime;

            ImageView imageloading;
            ImageView iv_pic, doctor_pic, iv_sendpic;
            LinearLayout layout_depts;
            PrograssView customView;
            View layout_reply, layout_send, sys_time;
        }
    }

    /**
     * Album picks arrive here on the main thread as events and are sent exactly like camera
     * photos.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetImgPath(AskDocAlbumImgEvent event) {
        sendImgMsg(event.getPath());
    }

    /**
     * 选择拍照或相册的弹窗
     */
    public class PopupWindows extends PopupWindow {

        /**
         * The constructor shows the popup itself, full screen and anchored at the bottom, so
         * creating an instance is all a caller does.
         */
        public PopupWindows(final Context mContext, View parent) {
            super(mContext);
            View view = View.inflate(mContext, R.layout.item_ask_doc_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // With a background set, a touch outside or the back key dismisses the popup; older
            // platform versions do that only when a background exists.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            Button bt_camera = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button bt_Photo = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button bt_cancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);

            bt_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes right after the permission request starts. photo runs only
                    // once both camera and storage permission are granted.
                    CompatUtils.grantPermission(mContext)
                            .setNoticeHint(MainApplication.getMString(R.string.privacy_camera))
                            .setPermissions(
                                    "android.permission.CAMERA",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                            ).build(new CompatUtils.OnPermissionListener() {
                        @Override
                        public void onGranted() {
                            try {
                                photo();
                            } catch (Throwable throwable) {//这里catch Throwable
                                throwable.printStackTrace();
                                ToastUtils.toast("拍照功能异常！");
                            }
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {
                            ToastUtils.toast("拍照缺少运行必须的权限！");
                        }
                    });
                    dismiss();
                }
            });
            bt_Photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The album screen sends its pick back as an AskDocAlbumImgEvent, which
                    // onGetImgPath receives.
                    ActivitySwitcher.startActivity(mContext, AskDocAlbumActivity.class);
                    dismiss();
                }
            });
            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Uploads one photo as multipart form data and reports percent progress onto the matching row
     * in dataList. It then hands the JSON reply, or null, to the callback.
     */
    class HttpMultipartPost extends AsyncTask<String, Integer, String> {
        private Map<Object, Object> map;
        private String url;
        private AskDoctorImage[] files;
        private HttpUtil.CallBack callback;
        /**
         * Set once the entity is built and before execute writes it, so the transfer listener
         * always divides by the real length. For example, 50000 of 200000 bytes gives 25.
         */
        private long totalSize;
        private long msgId;
        /**
         * Every upload file is read from here, by the base name that sendImage built.
         */
        public String SDPATH = Environment.getExternalStorageDirectory()
                + "/formats/";

        public HttpMultipartPost(Context context, String url, HttpUtil.CallBack callback, Map<Object, Object> map, AskDoctorImage[] files, long msgId) {
            this.url = url;
            this.files = files;
            this.map = map;
            this.callback = callback;
            this.msgId = msgId;
        }

        @Override
        protected void onPreExecute() {
            for (int i = 0; i < dataList.size(); i++) {
                AskDoctorMessage m = dataList.get(i);
                // Rows are matched by msgId among outgoing messages only. Progress restarts at 0
                // for each attempt, including retries.
                if (m.getIsMe() == 1 && m.getMsgId() == msgId) {
                    m.setPrograss(0);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    listview.smoothScrollToPosition(adapter.getCount());
                    listview.setSelection(adapter.getCount() - 1);
                }
            });
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Any exception while building or sending the request leaves result null, which
            // reaches the callback as a failed upload.
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(url);
            try {
                CustomMultipartEntity entity = new CustomMultipartEntity(
                        new CustomMultipartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                // Every key and value in map must be a String, or the cast throws and the upload
                // fails.
                for (Map.Entry<Object, Object> e : map.entrySet()) {
                    entity.addPart((String) e.getKey(),
                            new StringBody((String) e.getValue()));
                }

                if (files != null && files.length > 0) {
                    for (AskDoctorImage imgBean : files) {
                        // Each file adds two parts: its full path as text and the file body. The
                        // server reads them as fileName and fileUploadName.
                        entity.addPart("fileName", new StringBody(SDPATH + imgBean.getFilename()));
                        entity.addPart("fileUploadName", new FileBody(
                                new File(SDPATH + imgBean.getFilename())));
                    }
                }

                totalSize = entity.getContentLength();
                httpPost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPost,
                        localContext);
                result = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * AsyncTask delivers progress on the main thread. The percentage lands on the matching row
         * before the list redraws.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            for (int i = 0; i < dataList.size(); i++) {
                AskDoctorMessage m = dataList.get(i);
                if (m.getIsMe() == 1 && m.getMsgId() == msgId) {
                    m.setPrograss(progress[0]);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    listview.setSelection(adapter.getCount() - 1);
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs before the callback and marks the row uploaded even when the upload failed. On
            // failure the callback then sets picupload back to 0, so the final state is the
            // callback's.
            for (int i = 0; i < dataList.size(); i++) {
                AskDoctorMessage m = dataList.get(i);
                if (m.getIsMe() == 1 && m.getMsgId() == msgId) {
                    m.setPicupload(1);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    listview.setSelection(adapter.getCount() - 1);
                }
            });
            try {
                if (callback != null) {
                    // The reply must be JSON. A missing result (the upload failed) or one that does
                    // not parse is logged and reaches the callback as null, a failed upload.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.returnObj(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the URL it replaced, but a tap only shows a toast.
     */
    private class YjkURLSpan extends ClickableSpan {

        private String mUrl;

        YjkURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            ToastUtils.toast("此版本尚不支持跳转！");
        }
    }

    /**
     * Shows a dialog with one Copy item that closes only from its buttons or items. Choosing item
     * 0 copies the text and confirms with a toast. The dialog is returned to the caller already
     * showing.
     */
    public Dialog toCopy(final String content) {
        AlertDialog lDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setNegativeButton("取消", null)
                .setItems(new String[]{"复制"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // 执行复制代码
                                copy(content, AskDoctorActivity.this.getBaseContext());
                                Toast.makeText(AskDoctorActivity.this.getBaseContext(), "文本已复制到粘贴板", Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                }).create();
        lDialog.setCanceledOnTouchOutside(false);
        lDialog.show();
        return lDialog;
    }


    @SuppressWarnings("deprecation")
    public static void copy(String content, Context context) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Leading and trailing whitespace is trimmed before copying; for example, "  hi \n" copies
        // as "hi".
        cmb.setText(content.trim());
    }


    @Override
    protected boolean doEventBus() {
        return true;
    }
}
