/*
 * Generic prompt dialog with a title, optional detail text and up to two buttons. onCreateDialog
 * builds it from a fixed layout, using texts that newInstance stored in the argument Bundle.
 * Because getLayoutRes returns 0, onCreateView falls back to the default and the AlertDialog's own
 * view is shown. Button clicks go to a NoticeDialogOnClickListener, which decides whether to
 * dismiss, and onStart centres the window and sets its width.
 */
package com.elrotra.doctor.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elrotra.doctor.MainApplication;
import com.elrotra.doctor.R;
import com.elrotra.doctor.utils.DisplayUtils;

/**
 * 通用提示对话框
 */
public class NoticeDialogF extends BaseDialogFragment {
    /**
     * Used only when onCreateDialog builds the detail view; setDetailGravity writes here when no
     * dialog exists yet.
     */
    private int detailGravity = Gravity.LEFT;

    private NoticeDialogOnClickListener mOnClickListener;

    public static NoticeDialogF msgDialog(String title, String detail, String left) {
        // Single-button message: the button text goes to the left button, and the right one is
        // hidden.
        return newInstance(title, left, null, detail);
    }

    public static NoticeDialogF newInstance(String title, String left, String right, CharSequence detail) {
        NoticeDialogF dialog = new NoticeDialogF();
        // Texts travel in the arguments so they survive fragment recreation, which plain fields
        // would not.
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("left", left);
        arguments.putString("right", right);
        arguments.putCharSequence("detail", detail);
        dialog.setArguments(arguments);
        return dialog;
    }

    public NoticeDialogF setOnClickListener(NoticeDialogOnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }

    public NoticeDialogF setDetailGravity(int gravity) {
        Dialog dialog = getDialog();
        // With a live dialog the TextView is updated directly, since onCreateDialog has already
        // read detailGravity.
        if (dialog != null) {
            TextView tvDetail = (TextView) dialog.findViewById(R.id.tv_detail);
            tvDetail.setGravity(gravity);
        } else {
            detailGravity = gravity;
        }
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            dialogWindow.getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Width is 72% of the screen width, truncated: a 1080-pixel screen gives 777 pixels.
            lp.width = (int) (DisplayUtils.getScreenWidth(MainApplication.getContext()) * 0.72);
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title", null);
        String left = getArguments().getString("left", null);
        String right = getArguments().getString("right", null);
        CharSequence detail = getArguments().getCharSequence("detail", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlackProgressDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.notice_dialog_new_theme, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_message);
        TextView tvDetail = (TextView) view.findViewById(R.id.tv_detail);
        TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
        View vDivider = view.findViewById(R.id.v_mid_divider);
        TextView tvRight = (TextView) view.findViewById(R.id.tv_right);
        tvTitle.setText(title);
        // An empty or null detail hides the detail line entirely.
        if (TextUtils.isEmpty(detail)) {
            tvDetail.setVisibility(View.GONE);
        } else {
            tvDetail.setText(detail);
            tvDetail.setGravity(detailGravity);
        }

        if (TextUtils.isEmpty(left)) {
            tvLeft.setVisibility(View.GONE);
            // The middle divider is hidden if either button is hidden, so it shows only when both
            // buttons are present.
            vDivider.setVisibility(View.GONE);
        } else {
            tvLeft.setText(left);
        }

        if (TextUtils.isEmpty(right)) {
            tvRight.setVisibility(View.GONE);
            vDivider.setVisibility(View.GONE);
        } else {
            tvRight.setText(right);
        }

        // Listeners are attached even to hidden buttons; views that are gone receive no taps.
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
                // Without a listener a click does nothing, and the dialog stays open.
                if (mOnClickListener != null) {
                    mOnClickListener.onClickLeft(this);
                }
                break;
            case R.id.tv_right:
                if (mOnClickListener != null) {
                    mOnClickListener.onClickRight(this);
                }
                break;
            default:
        }
    }

    public void show(Activity context) {
        show(context, "noticeDialogF");
    }

    public void showWithoutCancel(Activity ctx) {
        // Blocks back-key and outside-touch dismissal, so the dialog closes only through the
        // listener.
        setCancelable(false);
        show(ctx);
    }

    public static class SimpleDialogOnClickListener implements NoticeDialogOnClickListener {

        @Override
        public void onClickLeft(NoticeDialogF dialog) {
            // Dismisses through the base class guard, so a finished activity or a dialog that is
            // not showing is left alone.
            dialog.dismiss(dialog.getActivity());
        }

        @Override
        public void onClickRight(NoticeDialogF dialog) {
            dialog.dismiss(dialog.getActivity());
        }
    }

    public interface NoticeDialogOnClickListener {
        void onClickLeft(NoticeDialogF dialog);

        void onClickRight(NoticeDialogF dialog);
    }
}
