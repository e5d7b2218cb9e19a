/*
 * Draws a camera overlay: a translucent mask over the whole view, with a transparent rounded
 * window outlined by a stroke. onSizeChanged sizes and places the window in frame, and getFrame
 * exposes it. onDraw rebuilds path from frame on each pass, strokes it with pen, then punches it
 * out with eraser.
 */
package com.elrotra.doctor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CameraCoverView extends View {

    private int lineColor = Color.WHITE;
    /**
     * Black at alpha 100 of 255, so the camera image stays partly visible under the mask.
     */
    private int maskColor = Color.argb(100, 0, 0, 0);

    /**
     * Stored only; the new colour shows at the next onDraw.
     */
    public void setLineColor(int color) {
        lineColor = color;
        pen.setColor(lineColor);
    }

    public void setMaskColor(int color) {
        maskColor = color;
    }

    public CameraCoverView(Context context) {
        super(context);
        init();
    }

    public CameraCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CameraCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        //必须设为软件模式
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Stroke width 6 is centred on the path, so only the outer 3 px stay visible once the
        // eraser clears the interior.
        pen.setColor(Color.WHITE);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(6);



        // CLEAR sets covered pixels to fully transparent, cutting the window through the mask
        // drawn earlier in the same layer.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public Rect getFrame() {
        return frame;
    }

    private Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path path = new Path();

    /**
     * Stays empty until the first onSizeChanged with a positive size; getFrame returns this same
     * instance, so it reflects later resizes.
     */
    private Rect frame = new Rect();

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            int frameHeight;
            int w = width;
            int h = height;
            int frameSize;
            // Portrait uses 90% of the width, landscape 72%.
            if (h > w) {
                frameSize = (int) (w * 0.9f);
            } else {
                frameSize = (int) (w * 0.72f);
            }
            // Keeps a 620:400 ratio; e.g. a 1080x1920 view gives frameSize 972 and frameHeight
            // 388800/620 = 627.
            frameHeight = frameSize * 400 / 620;
            int left = (w - frameSize) / 2;
            // Dividing by 3 places the frame above centre; in the example, left = 54 and top =
            // (1920-627)/3 = 431.
            int top = (h - frameHeight) / 3;
            frame.left = left;
            frame.top = top;
            frame.right = left + frameSize;
            frame.bottom = top + frameHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(maskColor);
        // Corner radius 30 px, clamped by fillRectRound for very small frames.
        fillRectRound(frame.left, frame.top, frame.right, frame.bottom, 30, 30, false);
        canvas.drawPath(path, pen);
        // The eraser paint keeps the default FILL style, so it clears the whole interior,
        // including the inner half of the stroke.
        canvas.drawPath(path, eraser);
    }

    /*
        * Builds a rounded rectangle into path.
        * Radii are clamped to 0 - width/2 and 0 - height/2,
        * so rX = width/2, rY = height/2 gives fully rounded ends.
        * If squareBottom is true, the bottom corners are square.
        * */
    private void fillRectRound(float left, float top, float right, float bottom, float rX, float rY, boolean squareBottom) {
        // path is a shared field, so it must be cleared before each rebuild or the outlines would
        // accumulate.
        path.reset();


        if (rX < 0) rX = 0;
        if (rY < 0) rY = 0;
        float width = right - left;
        float height = bottom - top;
        if (rX > width / 2) rX = width / 2;
        if (rY > height / 2) rY = height / 2;
        // For the 972x627 example with radius 30, the straight edges are 912 and 567 long.
        float widthMinusCorners = (width - (2 * rX));
        float heightMinusCorners = (height - (2 * rY));

        // Starts on the right edge just below the top-right corner and goes anticlockwise with
        // relative moves, each corner a quadratic curve whose control point is the sharp corner.
        path.moveTo(right, top + rY);
        path.rQuadTo(0, -rY, -rX, -rY);//top-right conner
        path.rLineTo(-widthMinusCorners, 0);
        path.rQuadTo(-rX, 0, -rX, rY); //top-left conner
        path.rLineTo(0, heightMinusCorners);

        if (squareBottom){
            path.rLineTo(0, rY);
            // Spans the full width because the square corners use no radius.
            path.rLineTo(width, 0);
            path.rLineTo(0, -rY);
        }else{
            path.rQuadTo(0, rY, rX, rY);//bottom-left conner
            path.rLineTo(widthMinusCorners, 0);
            path.rQuadTo(rX, 0, rX, -rY); //bottom-right conner
        }

        path.rLineTo(0, -heightMinusCorners);
        path.close();//Given close, last line will be draw...

    }

}
