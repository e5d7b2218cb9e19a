/*
 * Hosts a CameraController bound to the preview TextureView and the snap button, and returns the
 * saved picture's path under EXTRA_PIC_PATH with RESULT_OK, so callers should start it for a
 * result. release is called in onDestroy whether or not a picture was taken.
 */
package com.elrotra.doctor.activity.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.TextureView;

import com.elrotra.doctor.R;

/**
 * 应用内拍照页：预览、点按对焦、拍照保存，保存后把图片路径作为结果返回
 */
public class CameraActivity extends Activity {

    /** 结果Intent中图片路径的key */
    public static final String EXTRA_PIC_PATH = "picPath";

    private CameraController mCameraController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mCameraController = new CameraController(this,
                (TextureView) findViewById(R.id.texture_camera), findViewById(R.id.btn_snap));
        mCameraController.setOnSavedSnapListener(new CameraController.SaveSnapListener() {
            @Override
            public void onSavedSnap(String picPath) {
                // Only a saved snap sets a result; leaving any other way keeps the default
                // RESULT_CANCELED with no data.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PIC_PATH, picPath));
                finish();
            }

            @Override
            public Bitmap onCustomDeal(Bitmap image) {
                // No custom processing: returns the same bitmap it received.
                return image;
            }

            @Override
            public boolean onBeginSnap() {
                return false;
            }

            @Override
            public boolean onStartSave() {
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        mCameraController.release();
        super.onDestroy();
    }
}
