/*
 * Measures and draws views under Robolectric's native graphics. measuredHeight inflates the
 * new-theme notice layout, sets the detail text, and measures the detail's parent, the
 * height-limited scroll container, at exactly 600 px wide and at most 5000 px tall. The cover test
 * lays out a CameraCoverView in portrait and in landscape and checks its frame and mask.
 */
package com.elrotra.doctor.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elrotra.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private int measuredHeight(String content) {
        View root = LayoutInflater.from(activity).inflate(R.layout.notice_dialog_new_theme, null);
        TextView detail = root.findViewById(R.id.tv_detail);
        detail.setText(content);
        View scroll = (View) detail.getParent();
        scroll.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        return scroll.getMeasuredHeight();
    }

    @Test
    public void limitHeightScrollViewStopsAtMaxHeight() {
        // 300 dp in pixels. At density 1 this is 300.
        int max = (int) (300 * activity.getResources().getDisplayMetrics().density);
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            longText.append("第").append(i).append("行\n");
        }
        // Two hundred lines exceed the limit, so the height stops at the maximum rather than
        // following the text.
        assertEquals(max, measuredHeight(longText.toString()));
        int small = measuredHeight("短");
        assertTrue(small > 0 && small < max);
    }

    @Test
    public void cameraCoverViewPlacesFrameAndDraws() {
        CameraCoverView cover = new CameraCoverView(activity);
        cover.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        cover.layout(0, 0, 1000, 2000);
        // In a 1000x2000 view, the frame is 900x580, with 50 px on the left and on the right.
        assertEquals(new Rect(50, 473, 950, 1053), cover.getFrame());

        Bitmap bitmap = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888);
        cover.draw(new Canvas(bitmap));
        // Outside the frame the mask has alpha 100, while inside it at (500,760) the mask is fully
        // transparent.
        assertEquals(100, Color.alpha(bitmap.getPixel(10, 10)));
        assertEquals(0, Color.alpha(bitmap.getPixel(500, 760)));

        cover.layout(0, 0, 2000, 1000);
        // A new layout at 2000x1000 recomputes the frame, here 1440x929.
        assertEquals(new Rect(280, 23, 1720, 952), cover.getFrame());
    }
}
