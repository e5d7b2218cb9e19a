/*
 * Privacy consent is kept as a boolean in SharedPreferencesUtil under KEY_PRIVACY_AGREED. The
 * entry panel is made visible only once consent is known, either saved earlier or given in the
 * dialog. The buttons are wired in initView, before initData decides, so they work as soon as the
 * panel shows.
 */
package com.elrotra.doctor.activity;

import android.view.View;

import com.elrotra.doctor.R;
import com.elrotra.doctor.activity.askdoc.AskDoctorActivity;
import com.elrotra.doctor.activity.camera.CameraActivity;
import com.elrotra.doctor.utils.ActivitySwitcher;
import com.elrotra.doctor.utils.SharedPreferencesUtil;
import com.elrotra.doctor.view.dialog.PrivacyDialogF;

/**
 * 启动页：首次启动先征得隐私政策同意，同意后显示问医生和拍照两个入口
 */
public class LauncherActivity extends BaseAndroidActivity {

    private static final String KEY_PRIVACY_AGREED = "KEY_PRIVACY_AGREED";

    private View mEntries;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initView() {
        // Has to be found here, because initData runs afterwards and shows this panel.
        mEntries = findViewById(R.id.ll_entries);
        findViewById(R.id.btn_ask_doctor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySwitcher.startActivity(mContext, AskDoctorActivity.class);
            }
        });
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySwitcher.startActivity(mContext, CameraActivity.class);
            }
        });
    }

    @Override
    protected void initData() {
        // Once consent is saved, later launches skip the dialog.
        if (SharedPreferencesUtil.getInstance().getBoolean(KEY_PRIVACY_AGREED, false)) {
            mEntries.setVisibility(View.VISIBLE);
            return;
        }
        new PrivacyDialogF().setOnClickListener(new PrivacyDialogF.NoticeDialogOnClickListener() {
            @Override
            public void onClickLeft(PrivacyDialogF dialog) {
                // Declining closes the launcher without saving anything, so the dialog appears
                // again on the next launch.
                finish();
            }

            @Override
            public void onClickRight(PrivacyDialogF dialog) {
                // Consent is saved before the dialog closes and the entries appear.
                SharedPreferencesUtil.getInstance().saveBoolean(KEY_PRIVACY_AGREED, true);
                dialog.dismiss(mContext);
                mEntries.setVisibility(View.VISIBLE);
            }
        }).showWithoutCancel(this);
    }
}
