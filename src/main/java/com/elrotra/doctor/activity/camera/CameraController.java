/*
 * Runs a camera screen on a TextureView with the old Camera API. When the surface appears it opens
 * the camera, chooses a large picture size, picks a preview size close to that ratio, and starts a
 * repeating auto-focus loop plus tap-to-focus. When the surface is destroyed it closes the camera.
 * A tap on the snap view queues takePicture on a single-thread executor. The picture callback
 * restarts the preview and passes the JPEG bytes to a five-thread pool, which decodes, turns,
 * scales and writes them to external storage. The isSnapping flag is shared by the UI and worker
 * threads and blocks focusing and new shots during a capture.
 */
package com.elrotra.doctor.activity.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.elrotra.doctor.utils.LogUtils;
import com.elrotra.doctor.utils.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The whole class uses the deprecated android.hardware.Camera API. It passes itself to
 * setOnTouchListener and autoFocus, so both kinds of callback come back here.
 */
@SuppressWarnings("deprecation")
public class CameraController implements View.OnTouchListener,Camera.AutoFocusCallback{

    /** * 需要设置宽高比,4:3 ** */
    private float mOutputRatio = 4 / 3f;
    /** 摆放相机预览的Texture控件 */
    private TextureView mTextureView;
    /** 相机对象 */
    private Camera mCamera;
    /** 拍照按钮 */
    private View ivSnap;
    /**
     * Set only by setATFocusMode, and true when the camera accepted FOCUS_MODE_AUTO. focusOnce
     * does nothing while it is false, so both the repeating focus loop and tap-to-focus depend on
     * it.
     */
    private boolean isSupportATFocus = false;
    /** 保存图片的路径 */
    private final static String IMG_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/EHealth/shot/";
    /**
     * Used to post work back to the UI thread and to close the screen when the camera cannot be
     * opened.
     */
    protected Activity mContext;
    /** 保存图片的回调 */
    private SaveSnapListener mSaveSnapListener;
    protected View mRootView;
    /** 是否正在拍照 */
    private boolean isSnapping = false;
    /**
     * Has only one thread, so takePicture calls run one after another and never overlap.
     */
    private ExecutorService takePicTP;
    /**
     * Saves run on up to five threads, so decoding and writing a photo does not hold up the next
     * capture.
     */
    private ExecutorService savePicTP;

    /**
     * Only wires listeners and executors. The camera itself is opened later, in
     * onSurfaceTextureAvailable.
     */
    public CameraController(Activity mContext, TextureView mTextureView, View ivSnap){
        this.mContext=mContext;
        this.mTextureView=mTextureView;
        this.ivSnap=ivSnap;
        initData();
    }

    private void initData() {
        mTextureView.setSurfaceTextureListener(new TextureCallback());
        ivSnap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        takePicTP = Executors.newSingleThreadExecutor();//拍照线程池
        savePicTP = Executors.newFixedThreadPool(5);//保存图片
    }

    /**
     * Queued tasks still run, but no new ones are accepted. The camera is not closed here; that
     * happens in onSurfaceTextureDestroyed.
     */
    public void release(){
        takePicTP.shutdown();
        savePicTP.shutdown();
    }

    /**
     * 对焦后的回调，持续对焦
     */
    public void onAutoFocus(boolean success, Camera camera) {
        // Together with focusOnce this forms the focus loop: focusOnce calls autoFocus(this), a
        // success here posts another focusOnce two seconds later, and so on. Returning early while
        // a shot is in progress ends the loop until something calls focusOnce again, such as a
        // tap.
        if(isSnapping){
            ToastUtils.toast("正在保存图片，请稍等！");
            return ;
        }
        if (success) {
            if (mTextureView != null && isSupportATFocus) {
                mTextureView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        focusOnce(null);
                    }
                },  2000);
            }
        } else {
            // A failed focus posts nothing, so the loop stops here as well.
            LogUtils.w("摄像头对焦失败！");
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        if (mCamera == null) {
            return;
        }
        if (isSnapping) {
            ToastUtils.toast("正在拍照，请稍等！");
            return;
        }
        // A listener that returns true from onBeginSnap cancels the shot before isSnapping is set.
        if(mSaveSnapListener!=null&&mSaveSnapListener.onBeginSnap()){
            return;
        }
        // A 50 ms fade of the preview acts as a shutter flash. With fill-after off, the view
        // returns to full opacity.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.0f);
        alphaAnimation.setFillAfter(false);
        alphaAnimation.setDuration(50);
        mTextureView.startAnimation(alphaAnimation);
        // Set on the UI thread before the task is queued, so a second tap that arrives before the
        // executor runs is refused.
        isSnapping = true;
        takePicTP.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // takePicture is issued on the single-thread executor so captures are
                    // serialised. A failure clears isSnapping, so the user can try again.
                    mCamera.takePicture(null, null, new GetPicCallBack());
                }catch (Exception e){
                    isSnapping = false;
                    // This code runs on the executor thread, so the toast is posted to the UI
                    // thread.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.toast("你操作太快了，歇一歇再试！");
                        }
                    });
                }
            }
        });
    }
    /**
     * Returns false for null bytes or any exception. On success it returns true and reports the
     * file path to the listener on the UI thread. It runs on the save pool, so it must not touch
     * views directly.
     */
    private boolean saveRotateBitmap(byte[] data){
        if(data==null) return false;
        final String fullPath = IMG_SAVE_PATH + System.currentTimeMillis() + ".jpg";
        BufferedOutputStream bos = null;
        try {
            new File(IMG_SAVE_PATH).mkdirs();
            File file = new File(fullPath);
            bos = new BufferedOutputStream(new FileOutputStream(file));

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of 4, which halves memory for a large photo
            // but drops alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap oldBm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // The 90-degree turn matches the display orientation set on the preview.
            Bitmap rotatedBm = rotateImage(oldBm, 90);
            // The source can be recycled at once, because rotateImage draws into a new bitmap.
            oldBm.recycle();
            Bitmap bm = rotatedBm;
            // The listener may return the same bitmap or a new one. Whatever it returns is what
            // gets scaled and saved.
            if(mSaveSnapListener!=null) bm = mSaveSnapListener.onCustomDeal(rotatedBm);//自定义
            int w = bm.getWidth();
            int h = bm.getHeight();
            // Keeps the aspect ratio. For example, 3264x2448 turned becomes 2448x3264, and
            // 1280*3264/2448 = 1706.67, so the result is 1280x1706.
            if (w > 1280) {
                float scaledHeight = (1280 * h) / (float) w;
                bm = Bitmap.createScaledBitmap(bm, 1280, (int) scaledHeight, true);
            }

            bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            rotatedBm.recycle();
            bm.recycle();
            // Saving runs off the UI thread, so onSavedSnap is posted to it.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSaveSnapListener != null)
                        mSaveSnapListener.onSavedSnap(fullPath);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
    /**
     * Rotates about the centre, then shifts so the image's origin lands where the turned image
     * must begin. For a 4x3 bitmap at 90 degrees the matrix moves the origin by (3.5, -0.5). The
     * post-translation (3-3.5, 0+0.5) then puts it at (3, 0), the top-right corner of the 3x4
     * output.
     */
    private Bitmap rotateImage(Bitmap bitmap, int angle){
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        float x;
        float y;
        if (angle == 90) {
            x = bitmap.getHeight();
            y = 0f;
        } else {
            x = bitmap.getHeight();
            y = bitmap.getWidth();
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float dx = values[2];
        float dy = values[5];
        matrix.postTranslate(x - dx, y - dy);
        // The output swaps width and height, as a quarter turn requires.
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getWidth(), Bitmap.Config.RGB_565);
        Canvas canvasBitmap = new Canvas(finalBitmap);
        Paint paint = new Paint();
        canvasBitmap.drawBitmap(bitmap, matrix, paint);
        return finalBitmap;
    }
    /**
     * 设置拍照的图片质量
     */
    private void setOutPutQuality() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // After sorting by area in ascending order, the first size of at least 3264x2448 is the
        // smallest one that is big enough. If none is, the largest size is used. For example, with
        // 1920x1080, 3264x2448 and 4000x3000 the choice is 3264x2448, with a ratio of 1.333.
        if (sizes != null && sizes.size() > 0) {
            // 数值由小到大排列
            Collections.sort(sizes, new Comparator<Camera.Size>() {
                // Subtracting the areas is enough for the sort, since camera sizes are far from
                // int overflow.
                public int compare(Camera.Size s1, Camera.Size s2) {
                    return s1.width * s1.height - s2.width * s2.height;
                }
            });
            Camera.Size pictureSize = null;
            for (Camera.Size size : sizes) {
                if (size.width >= 3264 && size.height >= 2448) {
                    pictureSize = size;
                    break;
                }
            }
            if (pictureSize == null) {
                pictureSize = getMaxSize(sizes);
            }
            LogUtils.i("bc cam pic size : width %s height %s radio %f", pictureSize.width,
                    pictureSize.height, (float) pictureSize.width / pictureSize.height);
            // setPreviewQuality reads this value, so it must run after this method.
            mOutputRatio = (float) pictureSize.width / (float) pictureSize.height;
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setPictureFormat(ImageFormat.JPEG);
            // Above 2500 wide the quality is 60, above 1000 it is 80, and at 1000 or less the
            // driver's default stays.
            if (pictureSize.width > 2500) {
                parameters.setJpegQuality(60);
            } else if (pictureSize.width > 1000) {
                parameters.setJpegQuality(80);
            }
        }
        mCamera.setParameters(parameters);
    }
    /**
     * Returns null for a null or empty list. When two sizes have the same area, the earlier one is
     * kept.
     */
    private Camera.Size getMaxSize(List<Camera.Size> sizes) {
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size finalSize = sizes.get(0);
            int maxSize = finalSize.width * finalSize.height;
            for (Camera.Size size : sizes) {
                if (maxSize < size.width * size.height) {
                    finalSize = size;
                    maxSize = size.width * size.height;
                }
            }
            return finalSize;
        }
        return null;
    }
    /**
     * 设置预览分辨率
     */
    private void setPreviewQuality(){
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();

        List<Camera.Size> recommendList = new ArrayList<Camera.Size>();
        // Widens the tolerance by 0.05 on each pass until some preview size comes within it of
        // mOutputRatio. For a ratio of 1.333, 1280x960 matches on the first pass, while 1920x1080
        // (1.778) would only match at 0.45.
        float ratioTolerance = 0.00f;
        while (recommendList.isEmpty()) {
            ratioTolerance += 0.05f;

            for (int i = 0; i < list.size(); i++) {
                Camera.Size size = list.get(i);
                float ratio = (float) size.width / size.height;

                if (Math.abs(ratio - mOutputRatio) <= ratioTolerance) {
                    recommendList.add(size);
                }
            }
        }

        // Among the sizes that are close enough, the one with the largest area wins.
        Camera.Size previewSize = getMaxSize(recommendList);

        LogUtils.i("bc cam preview size : width %s height %s radio %f", previewSize.width,
                previewSize.height, (float) previewSize.width / previewSize.height);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        mCamera.setParameters(parameters);
    }

    /**
     * 支持手动对焦时监听触摸，否则提示不支持
     */
    private void setMFocusSupport() {
        if (mCamera == null) {
            return;
        }
        // A camera with no focus areas cannot focus on a point, so taps are not listened for.
        boolean isSupportMFocus = mCamera.getParameters().getMaxNumFocusAreas() > 0;
        if (isSupportMFocus){
            mTextureView.setOnTouchListener(this);
        }else {
            ToastUtils.toast("当前相机不支持手动对焦!");
        }
    }

    /**
     * 对焦一次
     * @param areas 若areas为null，则只对焦一次无区域
     */
    private void focusOnce(List<Camera.Area> areas) {
        // With areas, they are written into the parameters before focusing. cancelAutoFocus first
        // stops any focus still in progress, so the new request replaces it.
        if (mCamera == null || !isSupportATFocus || isSnapping)
            return;
        try{
            if (areas != null && areas.size() > 0) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFocusAreas(areas);
                mCamera.setParameters(parameters);
                LogUtils.i("BC CAM M FOCUS");
            } else {
                LogUtils.i("BC CAM AT FOCUS");
            }
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(this);
        }catch (Exception e){
            LogUtils.i("BC CAM FOCUS FAILED");
            e.printStackTrace();
        }
    }
    /**
     * Always returns false, so the event is never consumed. Only ACTION_DOWN triggers a focus.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if(isSnapping){
            ToastUtils.toast("正在保存图片，请稍等！");
            return false;
        }
        if (mCamera == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            focusOnTouch(event);
        }
        return false;
    }
    private void focusOnTouch(MotionEvent event) {
        // The side of the focus square, in the camera's -1000..1000 coordinate space.
        int focusWidth = 100;
        // Maps the touch point into the camera's focus space of -1000..1000 on each axis. The
        // preview is shown turned by 90 degrees, so the sensor's x runs down the view and its y
        // from the view's right edge to its left. The cast to int applies to getX() and getY()
        // before the multiply. With x=270 on a 1080-wide view: 1000-270*2000/1080 = 500.
        int centerLeft = (int) event.getY() * 2000 / mTextureView.getHeight();
        int centerTop = (int) event.getX() * 2000 / mTextureView.getWidth();
        centerLeft = centerLeft - 1000;
        centerTop = 1000 - centerTop;

        // The area is centred on the touch point. With the example above, top=450 and
        // bottom=550.
        int left = centerLeft - focusWidth / 2;
        int right = centerLeft + focusWidth / 2;
        int top = centerTop - focusWidth / 2;
        int bottom = centerTop + focusWidth / 2;

        // The edges are clamped one by one to the legal -1000..1000 range. A touch near a border
        // can therefore yield a rectangle narrower than 100, but never an empty one.
        if (left < -1000) {
            left = -1000;
        }
        if (top < -1000) {
            top = -1000;
        }
        if (right > 1000) {
            right = 1000;
        }
        if (bottom > 1000) {
            bottom = 1000;
        }
        LogUtils.i("focus on left:%s top:%s right:%s bottom:%s", left, top, right, bottom);
        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        // 1000 is the highest weight an area can have. With only one area, the weight does not
        // change the result.
        focusAreas.add(new Camera.Area(new Rect(left, top, right, bottom), 1000));
        focusOnce(focusAreas);
    }

    /**
     * 设置自动对焦模式，而不是持续对焦模式
     */
    private void setATFocusMode() {
        // Auto mode focuses only when autoFocus is called, which is why onAutoFocus keeps calling
        // focusOnce again.
        isSupportATFocus = setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }
    private boolean setFocusMode(String focusMode) {
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
            mCamera.setParameters(parameters);
            return true;
        } else {
            return false;
        }
    }
    //------------------------------内部类-------------------
    private final class TextureCallback implements TextureView.SurfaceTextureListener {
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                                int height) {}

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                              int height) {
            LogUtils.i("bc cam SurfaceTexture size : width %s height %s", width, height);

            try {
                // Opens the default camera. Any failure in this block closes the activity.
                mCamera = Camera.open();
                mCamera.setPreviewTexture(surface);
                mCamera.setDisplayOrientation(90);
                // The picture size is chosen first, so the preview matches its ratio.
                setOutPutQuality();
                setPreviewQuality();
                setMFocusSupport();
                setATFocusMode();
                focusOnce(null);
                // Cleared for the new surface, so a capture left unfinished on an earlier surface
                // does not block this one.
                isSnapping = false;
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.toast("无法打开摄像头，请检查应用权限或重启设备！");
                mContext.finish();
                return;
            }
            // startPreview runs off the UI thread. The camera may be released in the meantime, when
            // the surface is destroyed; the start then fails and is dropped.
            new Thread() {
                public void run() {
                    // A local copy, so the null check and startPreview both see the same object.
                    Camera camera = mCamera;
                    try {
                        if (camera != null) {
                            camera.startPreview();
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                };
            }.start();
        }

        /**
         * Returning true lets the TextureView release the SurfaceTexture. Setting mCamera to null
         * makes the null checks in the other methods turn into no-ops.
         */
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            try {
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }


    }
    private final class GetPicCallBack implements Camera.PictureCallback {
        public void onPictureTaken(final byte[] data, Camera camera) {
            // Preview stops after takePicture, so it is restarted here before anything else.
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.startPreview();
            }
            // Cleared before the save is queued, so another shot can be taken while this one is
            // still being written.
            isSnapping = false;
            // A listener that returns true from onStartSave takes over, and the bytes are not
            // saved.
            if(mSaveSnapListener!=null&&mSaveSnapListener.onStartSave()){
                return;
            }
            savePicTP.submit(new Runnable() {
                @Override
                public void run() {
                    if(!saveRotateBitmap(data)) toast("保存失败！");
                }
            });
        }
        /**
         * The failure is reported from a pool thread, so the toast is posted to the UI thread.
         */
        private void toast(final String content) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.toast(content);
                }
            });
        }
    }
    /**
     * Can be set at any time. Null turns off every callback and the custom processing step.
     */
    public void setOnSavedSnapListener(SaveSnapListener listener) {
        this.mSaveSnapListener = listener;
    }
    /**
     * onBeginSnap returning true cancels a shot. onStartSave returning true skips saving.
     * onCustomDeal runs on a save thread and returns the bitmap that is stored. onSavedSnap
     * receives the JPEG path on the UI thread.
     */
    public static interface SaveSnapListener {
        void onSavedSnap(String picPath);
        Bitmap onCustomDeal(Bitmap image);
        boolean onBeginSnap();
        boolean onStartSave();
    }
}
