/*
 * Runs AskDoctorActivity end to end under Robolectric against an AskDocChatServer on loopback,
 * with the real AskDoctorService bound through the shadow application. setUp starts the server,
 * creates the service and maps its binder so the activity's bind reaches that instance; tearDown
 * destroys each activity launched through start() before stopping the service and the server.
 * Tests poll with waitFor, which idles the main looper between checks while socket traffic runs on
 * other threads. Results are read from the adapter's message list, the MessageDao database, the
 * server's recorded orders and a Doctor socket client that speaks line-delimited JSON.
 */
package com.elrotra.doctor.activity.askdoc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrotra.doctor.R;
import com.elrotra.doctor.activity.askdoc.album.AskDocAlbumActivity;
import com.elrotra.doctor.activity.askdoc.album.AskImageShowActivity;
import com.elrotra.doctor.activity.askdoc.db.IMDataBase;
import com.elrotra.doctor.activity.askdoc.db.MessageDao;
import com.elrotra.doctor.activity.askdoc.model.AskDocAlbumImgEvent;
import com.elrotra.doctor.activity.askdoc.model.AskDoctorMessage;
import com.elrotra.doctor.host.AskDocChatServer;
import com.elrotra.doctor.utils.SharedPreferencesUtil;
import com.elrotra.doctor.view.dialog.NoticeDialogF;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen as the app joins it, against the chat-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AskDoctorActivityTest {

    private AskDocChatServer server;
    private AskDoctorService service;
    private Application app;
    /**
     * Every activity built through start() is kept here so tearDown can destroy it; a test that
     * destroys one itself removes it first so it is not destroyed twice.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AskDocChatServer.fromSettings();
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Mounted storage lets tests write pictures under getExternalStorageDirectory and lets the
        // camera path be created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AskDoctorService.class).create().get();
        // Robolectric does not start services on bind, so mapping the component to this binder
        // makes the activity talk to the very service whose flags the tests query.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AskDoctorService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            // Pause, stop and destroy run in lifecycle order for each controller.
            c.pause().stop().destroy();
        }
        service.onDestroy();
        server.stop();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Opens the chat and waits until the service has consulted and the history is loaded. */
    private AskDoctorActivity open() throws Exception {
        final AskDoctorActivity a = start(AskDoctorActivity.class, null);
        // Both conditions must hold: the service has its consult acknowledgement and the tv_state
        // hint is gone.
        waitFor(() -> service.isConsortAck() && a.findViewById(R.id.tv_state).getVisibility() == View.GONE);
        return a;
    }

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        // At most 500 rounds with a 10 ms sleep, so about five seconds plus idle time, before
        // failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static List<AskDoctorMessage> list(Activity a) {
        List<AskDoctorMessage> l = ((AskDoctorActivity.AskDoctorAdapter) ((ListView) a.findViewById(R.id.listview)).getAdapter()).getList();
        // The adapter list can be null before history loads; an empty list keeps size checks and
        // last() simple.
        return l == null ? new ArrayList<AskDoctorMessage>() : l;
    }

    private static AskDoctorMessage last(Activity a) {
        List<AskDoctorMessage> l = list(a);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    private static View row(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(R.id.listview);
        // Asking the adapter for a view with no convertView yields a fresh row bound to that
        // position, even though the ListView was never laid out.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.et_input_content)).setText(text);
        a.findViewById(R.id.btn_send).performClick();
    }

    private File picture(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        // An 8x8 image written as JPEG gives a real decodable file to upload; the parent
        // directories are made first so the write has a place to go.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    private void waitSentImage(Activity a) throws Exception {
        // A media id plus status 1 means the upload finished and the message was acknowledged; the
        // file must then be held by the server and cited in the order's first record.
        waitFor(() -> last(a).getMediaId() != null && last(a).getStatu() == 1);
        assertEquals(100, last(a).getPrograss());
        assertNotNull(server.file(last(a).getMediaId()));
        JSONObject rec = server.openOrderOf("").messages.get(0);
        assertEquals("image", rec.getString("msgType"));
        assertTrue(rec.getString("msgContent").contains(last(a).getMediaId()));
    }

    /** A doctor on the stand-in's chat socket, speaking the same protocol as the service. */
    static class Doctor {
        final Socket socket;
        final Writer out;
        final BufferedReader in;

        /**
         * Each Doctor connects on the same port as the app, with a five-second read timeout so a
         * missing reply fails the test instead of hanging.
         */
        Doctor(int orderId) throws Exception {
            socket = new Socket("127.0.0.1", 18311);
            socket.setSoTimeout(5000);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Both requests go out before any read, and the replies are expected in order:
            // registerAck first, then one carrying the order id.
            line("{\"type\":\"register\",\"role\":\"doctor\",\"userName\":\"王医生\"}");
            line("{\"type\":\"consult\",\"orderId\":" + orderId + "}");
            assertEquals("registerAck", read().getString("type"));
            assertEquals(orderId, read().getInt("orderId"));
        }

        void line(String s) throws Exception {
            // Each message is one JSON line, and the flush matters because OutputStreamWriter
            // buffers.
            out.write(s + "\n");
            out.flush();
        }

        JSONObject read() throws Exception {
            return new JSONObject(in.readLine());
        }
    }

    @Test
    public void openingConsultsAndReopeningShowsHistory() throws Exception {
        AskDoctorActivity a = open();
        AskDocChatServer.Order order = server.openOrderOf("");
        assertNotNull(order);
        send(a, "第一次咨询");
        waitFor(() -> last(a).getStatu() == 1);
        // Destroying the first activity and removing its controller makes the second open build a
        // new activity that must load history from storage.
        controllers.remove(0).pause().stop().destroy();

        AskDoctorActivity again = open();
        waitFor(() -> list(again).size() == 1);
        assertEquals("第一次咨询", list(again).get(0).getMsgContent());
        // The stored message carries the server's order id as its session id, and isMe 1 marks it
        // as the user's own.
        assertEquals(order.id, list(again).get(0).getSessionId());
        assertEquals(1, list(again).get(0).getIsMe());
    }

    @Test
    public void textShowsAtOnceIsStoredAndTurnsSentOnAck() throws Exception {
        AskDoctorActivity a = open();
        // Empty text is rejected with a toast and nothing is added to the list.
        send(a, "");
        assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());
        assertTrue(list(a).isEmpty());

        send(a, "头疼三天了");
        // The message appears at once with status 0, before any acknowledgement, and the input is
        // cleared.
        AskDoctorMessage m = last(a);
        assertEquals("头疼三天了", m.getMsgContent());
        assertEquals(0, m.getStatu());
        assertEquals("", ((EditText) a.findViewById(R.id.et_input_content)).getText().toString());
        // A new IMDataBase helper opens the same database, so the row is visible here with isSent
        // 0 until the ack arrives.
        MessageDao dao = new MessageDao(new IMDataBase(app).getReadableDatabase(), app);
        assertEquals(0, dao.getMsgsBySessionId(1, "amessage").get(0).getIsSent());

        waitFor(() -> m.getStatu() == 1);
        assertEquals(1, dao.getMsgsBySessionId(1, "amessage").get(0).getIsSent());
        JSONObject rec = server.openOrderOf("").messages.get(0);
        assertEquals("client", rec.getString("role"));
        // The text reaches the server wrapped in a JSON object under the Content key.
        assertEquals("{\"Content\":\"头疼三天了\"}", rec.getString("msgContent"));
    }

    @Test
    public void doctorMessageShowsInList() throws Exception {
        AskDoctorActivity a = open();
        // The doctor joins the open order before the user sends, so the forwarded message reaches
        // this socket.
        Doctor doctor = new Doctor(server.openOrderOf("").id);
        send(a, "在吗");
        JSONObject got = doctor.read();
        assertEquals("msg", got.getString("type"));
        assertEquals("{\"Content\":\"在吗\"}", got.getString("msgContent"));

        // The inner message JSON is escaped inside msgContent; the server answers the doctor with
        // msgAck.
        doctor.line("{\"type\":\"msg\",\"msgId\":7,\"time\":7,\"msgType\":\"text\",\"msgContent\":\"{\\\"Content\\\":\\\"多喝水\\\"}\"}");
        assertEquals("msgAck", doctor.read().getString("type"));
        waitFor(() -> list(a).size() == 2);
        assertEquals("多喝水", last(a).getMsgContent());
        assertEquals(0, last(a).getIsMe());
        // Row 1 is the doctor's reply, and the name shown is the userName the Doctor registered
        // with.
        View row = row(a, 1);
        assertEquals("多喝水", ((TextView) row.findViewById(R.id.tv_reply)).getText().toString());
        assertEquals("王医生", ((TextView) row.findViewById(R.id.tv_doc_name)).getText().toString());
        doctor.socket.close();
    }

    @Test
    public void photoGoesThroughNoticePermissionCameraAndUpload() throws Exception {
        AskDoctorActivity a = open();
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.et_input_content));
        a.findViewById(R.id.btn_addpic).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        // Idling lets the popup dismiss and the notice dialog fragment commit.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());

        NoticeDialogF notice = (NoticeDialogF) a.getFragmentManager().findFragmentByTag("noticeDialogF");
        TextView detail = (TextView) notice.getDialog().findViewById(R.id.tv_detail);
        // The notice shows the camera privacy text before any permission request; its left button
        // goes on to request.
        assertEquals(a.getString(R.string.privacy_camera), detail.getText().toString());
        notice.getDialog().findViewById(R.id.tv_left).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, req.requestedPermissions[0]);
        // Robolectric delivers no permission result by itself, so the test grants and calls
        // onRequestPermissionsResult; the all-zero array means every permission is
        // PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(req.requestedPermissions);
        int[] granted = new int[req.requestedPermissions.length];
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);

        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The activity stores its planned photo path in preferences under KEY_PHOTO_IMG_PATH.
        String path = SharedPreferencesUtil.getInstance().getString("KEY_PHOTO_IMG_PATH", "");
        // picture() prefixes the storage directory, so the prefix is cut off first; the file then
        // lands exactly at the stored path.
        picture(path.substring(Environment.getExternalStorageDirectory().getPath().length()));
        // receiveResult hands RESULT_OK for that camera intent to onActivityResult, which should
        // add the photo and start the upload.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

        assertEquals(path, last(a).getMsgContent());
        waitSentImage(a);
    }

    @Test
    public void deniedCameraPermissionToastsAndOpensNoCamera() throws Exception {
        AskDoctorActivity a = open();
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.et_input_content));
        a.findViewById(R.id.btn_addpic).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((NoticeDialogF) a.getFragmentManager().findFragmentByTag("noticeDialogF")).getDialog()
                .findViewById(R.id.tv_left).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Only the first entry is denied, and that is enough to produce the missing-permission
        // toast.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("拍照缺少运行必须的权限！", ShadowToast.getTextOfLatestToast());
        shadowOf(a).getNextStartedActivityForResult(); // the permission request
        // Once the recorded request is taken, nothing is left, so no camera intent was started.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** The media store's pictures, as the album screen queries them. */
    public static class Pictures extends ContentProvider {
        /**
         * Static and shared by all instances, so a test fills it before the album screen queries.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Uri, selection and sort are ignored: each path becomes one row in insertion order.
            // MatrixCursor.addRow throws if the projection does not have exactly one column.
            MatrixCursor c = new MatrixCursor(projection);
            for (String p : paths) {
                c.addRow(new Object[]{p});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void albumPickArrivesThroughEventBusAndIsSent() throws Exception {
        AskDoctorActivity a = open();
        final String path = picture("DCIM/a1.jpg").getPath();
        // The provider is registered under the media authority, so the album's media-store queries
        // are answered by Pictures.
        Robolectric.setupContentProvider(Pictures.class, "media");
        Pictures.paths.clear();
        Pictures.paths.add(path);
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.et_input_content));
        a.findViewById(R.id.btn_addpic).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        Intent albumIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(AskDocAlbumActivity.class.getName(), albumIntent.getComponent().getClassName());

        AskDocAlbumActivity album = start(AskDocAlbumActivity.class, albumIntent);
        GridView grid = (GridView) album.findViewById(R.id.gv_album);
        // Clicking the first grid item picks that picture and finishes the album; the chat then
        // shows the path and uploads it.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(album.isFinishing());
        assertEquals(path, last(a).getMsgContent());
        waitSentImage(a);
    }

    @Test
    public void tappingPictureShowsThatOne() throws Exception {
        AskDoctorActivity a = open();
        String first = picture("DCIM/p1.jpg").getPath();
        String second = picture("DCIM/p2.jpg").getPath();
        EventBus.getDefault().post(new AskDocAlbumImgEvent(first));
        Thread.sleep(2); // msgId is the send time in ms
        EventBus.getDefault().post(new AskDocAlbumImgEvent(second));
        // Row 1 holds the second picture, so the preview intent carries index 1.
        row(a, 1).findViewById(R.id.iv_sendpic).performClick();

        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(1, show.getIntExtra("mCurrentIndex", -1));
        AskImageShowActivity shown = start(AskImageShowActivity.class, show);
        // The title shows a 1-based position over the count, so index 1 of two pictures reads 2/2.
        assertEquals("2/2", shown.getTitle().toString());
        // The image view is tagged with the file URI of the picture being shown.
        assertEquals("file://" + second, shown.findViewById(R.id.iv_show).getTag());
    }

    @Test
    public void failedUploadTurnsRetryAndRetrySendsAfterAnotherUpload() throws Exception {
        AskDoctorActivity a = open();
        String first = picture("DCIM/f1.jpg").getPath();
        String second = picture("DCIM/f2.jpg").getPath();
        // With the server down the upload fails: status turns 2, picupload stays 0, and the
        // database keeps the original path.
        server.stop();
        EventBus.getDefault().post(new AskDocAlbumImgEvent(first));
        AskDoctorMessage failed = last(a);
        waitFor(() -> failed.getStatu() == 2);
        assertEquals(0, failed.getPicupload());
        MessageDao dao = new MessageDao(new IMDataBase(app).getReadableDatabase(), app);
        assertEquals(first, dao.getMsgsBySessionId(1, "amessage").get(0).getMsgContent());

        // After a restart a second upload succeeds; then tapping row 0's loading view retries the
        // first picture until it gets a media id.
        server.start();
        EventBus.getDefault().post(new AskDocAlbumImgEvent(second));
        waitFor(() -> last(a).getMediaId() != null);
        row(a, 0).findViewById(R.id.imageloading).performClick();
        waitFor(() -> failed.getMediaId() != null);
        assertNotNull(server.file(failed.getMediaId()));
    }

    @Test
    public void longPressCopiesText() throws Exception {
        AskDoctorActivity a = open();
        // The copied text is trimmed: leading and trailing spaces are dropped.
        send(a, "  请复制这段话 ");
        row(a, 0).findViewById(R.id.tv_content).performLongClick();
        // Item 0 of the long-press dialog is the copy action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("请复制这段话", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void stopChatClosesOrderAndServerEndShowsRating() throws Exception {
        AskDoctorActivity a = open();
        AskDocChatServer.Order first = server.openOrderOf("");
        a.findViewById(R.id.tv_stopchat).performClick();
        // Stopping closes the first order; the service then opens a new one and is acknowledged
        // again, which the id check below confirms.
        waitFor(() -> !first.open && server.openOrderOf("") != null && service.isConsortAck());
        AskDocChatServer.Order second = server.openOrderOf("");
        assertTrue(second.id != first.id);

        Doctor doctor = new Doctor(second.id);
        // A finish line from the doctor shows the rating bar, hides the send bar, closes the order
        // and turns the service's socket off.
        doctor.line("{\"type\":\"finish\"}");
        waitFor(() -> a.findViewById(R.id.layoutpingjia).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.layoutsendmsg).getVisibility());
        assertFalse(second.open);
        assertEquals("本次咨询已结束", last(a).getMsgContent());
        assertFalse(service.isSocketon());
        doctor.socket.close();
    }

    @Test
    public void logoutNoticeHidesBothBars() throws Exception {
        AskDoctorActivity a = open();
        Socket other = new Socket("127.0.0.1", 18311);
        // A second client registering with an empty userName makes the app show the other-device
        // login notice and hide both bars.
        other.getOutputStream().write("{\"type\":\"register\",\"role\":\"client\",\"userName\":\"\"}\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> a.findViewById(R.id.layoutsendmsg).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.layoutpingjia).getVisibility());
        assertEquals("您的账号已在其他设备登录", last(a).getMsgContent());
        other.close();
    }

    @Test
    public void consultNoticeOfTypeThreeHidesBothBarsOnEmptyList() throws Exception {
        AskDoctorActivity a = open();
        AskDoctorMessage notice = new AskDoctorMessage();
        notice.setFromId("consult");
        notice.setConsulttype(3);
        notice.setMsgContent("咨询已转交");
        // The broadcast is limited to this package and carries the message extra; fromId consult
        // with consulttype 3 hides both bars when the list was empty before.
        app.sendBroadcast(new Intent("ASKDOCNEWMSG").setPackage(app.getPackageName()).putExtra("Message", notice));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.layoutsendmsg).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutpingjia).getVisibility());
        assertEquals("咨询已转交", last(a).getMsgContent());
    }

    @Test
    public void serverDownShowsHintWithOnePendingReconnectAndNetError() throws Exception {
        AskDoctorActivity a = open();
        server.stop();
        TextView state = (TextView) a.findViewById(R.id.tv_state);
        // While the server is down the hint shows the failure text, a reconnect is pending and the
        // socket is off.
        waitFor(() -> state.getText().toString().startsWith("连接服务器失败"));
        assertTrue(service.isReConnecting());
        assertFalse(service.isSocketon());

        a.findViewById(R.id.tv_stopchat).performClick();
        // Stopping the chat while disconnected only shows the net_error toast.
        waitFor(() -> a.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));

        // Advancing the main looper by 3000 ms runs the delayed reconnect; with the server still
        // down, a reconnect is pending again and the hint stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(service::isReConnecting);
        assertEquals(View.VISIBLE, state.getVisibility());
    }
}
