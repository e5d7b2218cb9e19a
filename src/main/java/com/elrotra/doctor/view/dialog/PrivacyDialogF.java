/*
 * Privacy-consent dialog. onCreateDialog builds a fixed layout whose consent text holds two
 * tappable spans, one for the privacy policy page and one for the usage agreement page, each
 * opened through an ACTION_VIEW intent. The right button reaches the listener only while the
 * consent checkbox is ticked; otherwise a centred toast asks the user to agree. The left button
 * always reaches the listener. onStart centres the window at 85% of the screen width.
 */
package com.elrotra.doctor.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrotra.doctor.MainApplication;
import com.elrotra.doctor.R;
import com.elrotra.doctor.utils.DisplayUtils;
import com.elrotra.doctor.utils.ToastUtils;

/**
 * 隐私政策
 */
public class PrivacyDialogF extends BaseDialogFragment {

    private NoticeDialogOnClickListener mOnClickListener;
    /**
     * Assigned in onCreateDialog and read in onClick, so clicks rely on the dialog having been
     * built.
     */
    private CheckBox cbLicense;

    public PrivacyDialogF setOnClickListener(NoticeDialogOnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            dialogWindow.getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // For example, a 1080-pixel screen gives a dialog 918 pixels wide.
            lp.width = (int) (DisplayUtils.getScreenWidth(MainApplication.getContext()) * 0.85);
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlackProgressDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.privacy_dialog, null);
        TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
        TextView tvRight = (TextView) view.findViewById(R.id.tv_right);
        TextView tvLicense = (TextView) view.findViewById(R.id.tv_license);
        SpannableString spannableString = new SpannableString("我已阅读并同意《用户隐私政策》、《使用协议》");
        // Offsets 7 to 15 cover 《用户隐私政策》 including its brackets; the end index is exclusive.
        spannableString.setSpan(new LicenseSpan("https://www.app-host.example/static/pages/private_protocol.html"), 7, 15, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        // Offsets 16 to 22 cover 《使用协议》 and skip the 、 at 15, so the text and these offsets must
        // change together.
        spannableString.setSpan(new LicenseSpan("https://static.app-host.example/protocol/doctor/agreement.html"), 16, 22, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tvLicense.setMovementMethod(LinkMovementMethod.getInstance());
        tvLicense.setText(spannableString);
        cbLicense = (CheckBox) view.findViewById(R.id.cb_license);
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_left:
                if (mOnClickListener != null) {
                    mOnClickListener.onClickLeft(this);
                }
                break;
            case R.id.tv_right:
                // Consent is checked only here, at click time; the left button needs no consent.
                if (cbLicense.isChecked()) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClickRight(this);
                    }
                } else {
                    ToastUtils.toastCenter("请阅读并同意协议！");
                }
                break;
            default:
        }
    }

    public void show(Activity context) {
        show(context, "PrivacyDialogF");
    }

    public void showWithoutCancel(Activity ctx) {
        // Blocks back-key and outside-touch dismissal, so the user must press one of the buttons.
        setCancelable(false);
        show(ctx);
    }

    /**
     * Implements this class's own nested interface, not NoticeDialogF's, even though both have the
     * same name.
     */
    public static class SimpleDialogOnClickListener implements NoticeDialogOnClickListener {

        @Override
        public void onClickLeft(PrivacyDialogF dialog) {
            dialog.dismiss(dialog.getActivity());
        }

        @Override
        public void onClickRight(PrivacyDialogF dialog) {
            dialog.dismiss(dialog.getActivity());
        }
    }

    public interface NoticeDialogOnClickListener {
        void onClickLeft(PrivacyDialogF dialog);

        void onClickRight(PrivacyDialogF dialog);
    }

    /**
     * An inner class rather than a static one, so onClick can reach the enclosing fragment's
     * getActivity.
     */
    private class LicenseSpan extends ClickableSpan {

        private String link;

        LicenseSpan(String link) {
            this.link = link;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Drops the default link underline and colours the span with the app's deepred colour.
            ds.setUnderlineText(false);
            ds.setColor(ContextCompat.getColor(MainApplication.getContext(), R.color.deepred));
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(link));
            // A detached fragment has no activity, in which case the tap is ignored.
            Activity act = getActivity();
            if (act != null) {
                act.startActivity(intent);
            }
        }
    }
}
