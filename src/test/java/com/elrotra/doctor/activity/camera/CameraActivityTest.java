/*
 * Drives CameraActivity under Robolectric with native graphics and the ShadowDeviceCamera shadow.
 * setUp starts the screen, passes a SurfaceTexture to the preview's listener by hand, takes the
 * camera that was opened, and waits until it previews. Because camera work finishes through posted
 * tasks, waitFor pumps the main looper until a condition holds. The tests check how a tap on the
 * preview maps to a camera focus area, the JPEG a snap saves and returns, and that a refused
 * picture shows a toast without blocking the next snap.
 */
package com.elrotra.doctor.activity.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;

import com.elrotra.doctor.R;
import com.elrotra.doctor.host.ShadowDeviceCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDeviceCamera.class)
public class CameraActivityTest {

    private Activity activity;
    private TextureView preview;
    private Camera camera;

    /** The screen opens and the device hands the preview its surface. */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        preview = activity.findViewById(R.id.texture_camera);
        // The camera starts only once the activity's listener hears of a surface, so this call
        // must come before the camera is looked up.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                preview.getWidth(), preview.getHeight());
        camera = ShadowDeviceCamera.getOpened();
        waitFor(new Check() {
            public boolean ok() {
                return shadowOf(camera).isPreviewing();
            }
        });
    }

    private interface Check {
        boolean ok();
    }

    /** Runs the main looper until the check holds, 10 seconds at most. */
    private void waitFor(Check check) {
        // The deadline is wall-clock time. Each round idles the main looper so posted results run,
        // then sleeps so other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        // This repeats the check so that a timeout fails the test instead of returning quietly.
        assertTrue(check.ok());
    }

    private void snap() {
        activity.findViewById(R.id.btn_snap).performClick();
    }

    /** Taps the preview at (x, y) and returns the focus area the camera was given. */
    private Rect tapFocus(float x, float y) {
        // The touch is sent to the decor view in window coordinates, so the preview's offset in
        // the window is added to (x, y).
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // This reads the first focus area straight after dispatch, so the tap must set the camera
        // parameters synchronously.
        return camera.getParameters().getFocusAreas().get(0).rect;
    }

    @Test
    public void tapFocusesThereAndSnapReturnsPortraitJpeg() throws Exception {
        ShadowCamera shadow = shadowOf(camera);
        // Completes the autofocus the activity requested at start, reporting failure, so none is
        // pending before the tap.
        shadow.invokeAutoFocusCallback(false, camera);
        assertFalse(shadow.hasRequestedAutoFocus());
        // A tap at a quarter of the width and half the height lands on sensor x 0 and sensor y
        // +500, in the camera's -1000..1000 space. A 100-wide square around that point is
        // (-50,450)-(50,550).
        Rect area = tapFocus(preview.getWidth() / 4f, preview.getHeight() / 2f);
        assertTrue(shadow.hasRequestedAutoFocus());
        // the preview shows the sensor turned by 90 degrees: its x runs down the view, its y from right to left
        assertEquals(new Rect(-50, 450, 50, 550), area);
        // The top-left corner maps to sensor (-1000, +1000). The 100-square around it is clipped
        // to the valid range rather than shifted, leaving a 50x50 area.
        assertEquals(new Rect(-1000, 950, -950, 1000), tapFocus(0, 0));

        snap();
        // Saving runs asynchronously, and the activity finishes once the result is set.
        waitFor(new Check() {
            public boolean ok() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra(CameraActivity.EXTRA_PIC_PATH);
        // The path must end in EHealth/shot/<digits>.jpg.
        assertTrue(path, path.matches(".*/EHealth/shot/\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        assertEquals("image/jpeg", opts.outMimeType);
        // 2048x1536 turned to portrait, then scaled to 1280 wide
        assertEquals(1280, saved.getWidth());
        // 2048 × 1280 / 1536 = 1706.67, truncated to 1706.
        assertEquals(1706, saved.getHeight());
        // the stand-in's frame colour, #3366CC, reaches every corner
        for (int[] p : new int[][]{{2, 2}, {1277, 2}, {2, 1703}, {1277, 1703}}) {
            int c = saved.getPixel(p[0], p[1]);
            // The 12-per-channel tolerance absorbs JPEG compression error.
            assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0x33) < 12
                    && Math.abs(Color.green(c) - 0x66) < 12 && Math.abs(Color.blue(c) - 0xCC) < 12);
        }
        // Deleting the file both cleans it up and confirms the path pointed to a real file.
        assertTrue(new File(path).delete());
    }

    @Test
    public void failedSnapToastsAndAllowsAnother() {
        // the device refuses a picture while its preview is stopped
        camera.stopPreview();
        snap();
        waitFor(new Check() {
            public boolean ok() {
                // The toast text is compared exactly.
                return "你操作太快了，歇一歇再试！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // With the preview restarted, a second snap must succeed, which shows that the failed
        // attempt left the button usable.
        camera.startPreview();
        snap();
        waitFor(new Check() {
            public boolean ok() {
                return activity.isFinishing();
            }
        });
        assertTrue(new File(shadowOf(activity).getResultIntent()
                .getStringExtra(CameraActivity.EXTRA_PIC_PATH)).delete());
    }
}
