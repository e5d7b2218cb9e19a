/*
 * Draws an upload progress overlay over the whole view: a translucent dark fill, a green bar along
 * the bottom tenth whose width follows the progress, and the percentage as centred text.
 * setProgress stores the value and invalidates, so onDraw repaints with it.
 */
package com.elrotra.doctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图片上传进度：半透明底上画出已完成部分和百分比
 */
public class PrograssView extends View {

    private int progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PrograssView(Context context) {
        this(context, null);
    }

    public PrograssView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Clamped to 0–100, e.g. 150 becomes 100 and -5 becomes 0, so the bar never passes the
        // view width.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setColor(0x88000000);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(0xFF4CAF50);
        // On a 200 by 100 view at progress 50, the bar runs from y = 90 to 100 and from x = 0 to
        // 100.
        canvas.drawRect(0, h - h / 10f, w * progress / 100f, h, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(h / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", w / 2f, h / 2f, paint);
    }
}
