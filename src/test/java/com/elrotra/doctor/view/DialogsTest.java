/*
 * Robolectric tests for NoticeDialogF and PrivacyDialogF, shown on a plain Activity. The main
 * looper is idled so the dialog exists before it is inspected. Button clicks that reach a listener
 * are appended to clicks, so the order of calls can be asserted. The tests check texts, hidden
 * views for the one-button form, that back is ignored, and that the privacy dialog's right button
 * needs the licence box ticked.
 */
package com.elrotra.doctor.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrotra.doctor.R;
import com.elrotra.doctor.view.dialog.NoticeDialogF;
import com.elrotra.doctor.view.dialog.PrivacyDialogF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Dialog show(NoticeDialogF dialog) {
        dialog.setOnClickListener(new NoticeDialogF.NoticeDialogOnClickListener() {
            @Override
            public void onClickLeft(NoticeDialogF d) {
                clicks.add("left");
            }

            @Override
            public void onClickRight(NoticeDialogF d) {
                clicks.add("right");
            }
        });
        dialog.show(activity);
        // Showing commits a fragment transaction that runs on the main looper, so getDialog would
        // be null without this idle.
        ShadowLooper.idleMainLooper();
        return dialog.getDialog();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void noticeDialogShowsTextsAndReachesListener() {
        // The asserts below fix the argument order as message, left, right, detail.
        Dialog dialog = show(NoticeDialogF.newInstance("标题", "取消", "确定", "详细内容"));
        assertTrue(dialog.isShowing());
        assertEquals("标题", text(dialog, R.id.tv_message));
        assertEquals("详细内容", text(dialog, R.id.tv_detail));
        assertEquals("取消", text(dialog, R.id.tv_left));
        assertEquals("确定", text(dialog, R.id.tv_right));
        dialog.findViewById(R.id.tv_left).performClick();
        dialog.findViewById(R.id.tv_right).performClick();
        // Each button reaches the listener once, in the order it was clicked.
        assertEquals("[left, right]", clicks.toString());
    }

    @Test
    public void msgDialogHasOneButtonAndNoDivider() {
        // With an empty detail and a single label, the label goes to tv_left, and the right
        // button, divider and detail view are all GONE.
        Dialog dialog = show(NoticeDialogF.msgDialog("标题", "", "知道了"));
        assertEquals("知道了", text(dialog, R.id.tv_left));
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_right).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.v_mid_divider).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_detail).getVisibility());
    }

    @Test
    public void showWithoutCancelIgnoresBack() {
        NoticeDialogF notice = NoticeDialogF.newInstance("标题", "左", "右", "内容");
        notice.showWithoutCancel(activity);
        ShadowLooper.idleMainLooper();
        Dialog dialog = notice.getDialog();
        // A full back press is dispatched as a down then an up, then the looper is idled so any
        // dismissal would have run.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void privacyRightNeedsTickedBox() {
        PrivacyDialogF privacy = new PrivacyDialogF().setOnClickListener(new PrivacyDialogF.NoticeDialogOnClickListener() {
            @Override
            public void onClickLeft(PrivacyDialogF d) {
                clicks.add("left");
            }

            @Override
            public void onClickRight(PrivacyDialogF d) {
                clicks.add("right");
            }
        });
        privacy.show(activity);
        ShadowLooper.idleMainLooper();
        Dialog dialog = privacy.getDialog();
        TextView license = (TextView) dialog.findViewById(R.id.tv_license);
        assertEquals("我已阅读并同意《用户隐私政策》、《使用协议》", license.getText().toString());
        ClickableSpan[] links = ((Spanned) license.getText()).getSpans(0, license.length(), ClickableSpan.class);
        // The licence text holds two clickable spans. The second starts a view intent for the
        // agreement page.
        assertEquals(2, links.length);
        links[1].onClick(license);
        assertEquals("https://static.app-host.example/protocol/doctor/agreement.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With the box unticked, the right button toasts a request to agree, and the listener is
        // not called.
        dialog.findViewById(R.id.tv_right).performClick();
        assertEquals("请阅读并同意协议！", ShadowToast.getTextOfLatestToast());
        assertTrue(clicks.isEmpty());
        ((CheckBox) dialog.findViewById(R.id.cb_license)).setChecked(true);
        // Once the box is ticked, right and then left both reach the listener.
        dialog.findViewById(R.id.tv_right).performClick();
        dialog.findViewById(R.id.tv_left).performClick();
        assertEquals("[right, left]", clicks.toString());
    }
}
