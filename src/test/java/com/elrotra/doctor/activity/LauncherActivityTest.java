/*
 * Runs LauncherActivity under Robolectric to check the first-start consent flow. The
 * PrivacyDialogF dialog stays up until the license box is checked and the right button pressed;
 * then the entries layout shows, and later starts in the same test skip the dialog. Each test
 * begins with the preferences singleton cleared. Launches go through start(), which idles the main
 * looper so posted work has run, and dialog views are reached through consent().
 */
package com.elrotra.doctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.elrotra.doctor.R;
import com.elrotra.doctor.activity.askdoc.AskDoctorActivity;
import com.elrotra.doctor.activity.camera.CameraActivity;
import com.elrotra.doctor.utils.SharedPreferencesUtil;
import com.elrotra.doctor.view.dialog.PrivacyDialogF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** The preferences singleton outlives each test's application: point it at this one. */
    @Before
    public void firstStart() throws Exception {
        // Setting the private static field to null leaves no cached instance, so consent saved in
        // an earlier test cannot hide the dialog here.
        Field instance = SharedPreferencesUtil.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Activity start() {
        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idling runs work posted during setup, such as showing the dialog fragment, before the
        // caller looks at any view.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static Dialog consent(Activity a) {
        PrivacyDialogF f = (PrivacyDialogF) a.getFragmentManager().findFragmentByTag("PrivacyDialogF");
        // A null return means no PrivacyDialogF was added, which is how a second start shows that
        // consent was remembered.
        return f == null ? null : f.getDialog();
    }

    private static int entries(Activity a) {
        return a.findViewById(R.id.ll_entries).getVisibility();
    }

    private static void agree(Dialog d) {
        ((CheckBox) d.findViewById(R.id.cb_license)).setChecked(true);
        d.findViewById(R.id.tv_right).performClick();
        // Idling lets the dismissal and the reveal of the entries run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartAsksConsentOnce() {
        Activity a = start();
        Dialog d = consent(a);
        assertTrue(d.isShowing());
        // Back is ignored: the dialog keeps showing and the entries stay hidden.
        d.onBackPressed();
        assertTrue(d.isShowing());
        assertEquals(View.GONE, entries(a));

        // Pressing the right button with the box unchecked only shows a toast and leaves the
        // dialog open.
        d.findViewById(R.id.tv_right).performClick();
        assertEquals("请阅读并同意协议！", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        agree(d);
        assertFalse(d.isShowing());
        assertEquals(View.VISIBLE, entries(a));

        // A second launch in the same test reads the preferences that the agreement just wrote.
        Activity again = start();
        assertNull(consent(again));
        assertEquals(View.VISIBLE, entries(again));
    }

    @Test
    public void leftLeaves() {
        Activity a = start();
        // The left button finishes the activity and saves nothing, so the next start shows the
        // dialog again.
        consent(a).findViewById(R.id.tv_left).performClick();
        assertTrue(a.isFinishing());
        // no consent kept: the next start asks again
        assertTrue(consent(start()).isShowing());
    }

    @Test
    public void entriesOpenTheirScreens() {
        Activity a = start();
        agree(consent(a));
        // Robolectric records started intents rather than launching them, and
        // getNextStartedActivity returns them in order.
        a.findViewById(R.id.btn_ask_doctor).performClick();
        assertEquals(AskDoctorActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btn_camera).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
