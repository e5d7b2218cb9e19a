/*
 * Base for dialog fragments. Subclasses supply a layout id, which onCreateView inflates into
 * mRootView and hands to bindViews; findView and findViewAttachOnclick then look up children under
 * that root. When the layout id is 0, the platform's default view is used and mRootView stays
 * unset, so subclasses that build their dialog in onCreateDialog return 0. show and dismiss check
 * that the host activity is still alive and check the dialog's current state before committing,
 * and they allow state loss so late calls don't throw.
 */
package com.elrotra.doctor.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * BaseDialog, 主要实现Dialog方便的根据id初始化控件
 */
public abstract class BaseDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set only when getLayoutRes returns a nonzero id; findView and findViewAttachOnclick require
     * it.
     */
    protected View mRootView;
    /**
     * 对话框被外部cancel时的回调
     */
    public interface DialogCancelListener {
        void cancel(DialogInterface dialogInterface);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (noTitle()) {
            // The title feature must be requested before content is added to the window, so this
            // runs before inflating.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        int layoutRes = getLayoutRes();
        if (layoutRes == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        mRootView = View.inflate(inflater.getContext(), layoutRes, container);
        bindViews(mRootView);
        return mRootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
    /**
     * 初始化有多个以id做唯一标识的控件，让其子类覆盖，方便操作
     * 默认操作是空
     * @param rootView 控件的root view，方便对viewById
     */
    protected void bindViews(View rootView){

    }

    /**
     * 抽象方法，让子类实现，返回对话框内容使用的布局
     * @return 0 时不加载布局，使用父类默认的视图
     */
    @LayoutRes
    protected abstract int getLayoutRes();

    /**
     * Unchecked cast: the caller's target type decides V, so a wrong type fails with
     * ClassCastException at the call site.
     */
    protected <V> V findView(@IdRes int id){
        return (V) mRootView.findViewById(id);
    }

    protected <V> V findViewAttachOnclick(@IdRes int id){
        View view = mRootView.findViewById(id);
        // Routes clicks to this fragment's onClick, which subclasses override and switch on the
        // view id.
        view.setOnClickListener(this);
        return (V) view;
    }

    /**
     * 对话框不需要标题时返回true，默认保留标题
     */
    protected boolean noTitle() {
        return false;
    }

    @Override
    public void onClick(View view) {}

    public void show(Activity context, String tag)  {
        // Skips when the activity is finishing or destroyed, the fragment is already added, or its
        // dialog is already showing, so repeated calls add it only once.
        if (context != null && !context.isFinishing() && !isDestroy(context) && !isAdded() && (getDialog() == null || !getDialog().isShowing())) {
            android.app.FragmentTransaction transaction = context.getFragmentManager().beginTransaction();
            transaction.add(this, tag);
            // Allows committing after the activity has saved its state, where a plain commit would
            // throw.
            transaction.commitAllowingStateLoss();
            transaction.show(this);
        }
    }

    /**
     * 仅在activity仍有效且对话框正在显示时关闭对话框
     */
    public void dismiss(Activity context) {
        if (context != null && !context.isFinishing() && !isDestroy(context) && isAdded() && (getDialog() != null && getDialog().isShowing())) {
            super.dismissAllowingStateLoss();
        }
    }

    public static Boolean isDestroy(@NonNull Activity activity){
        // isDestroyed exists only from API 17, so on older versions this check always reports
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return true;
            }
        }
        return false;
    }

}
