/*
 * Two helpers: turning a File into a Uri another app can open through an Intent, and a runtime
 * permission flow. The flow finds the missing permissions, shows a notice dialog, and requests
 * them only after the user taps it. The activity must forward its permission result to
 * onRequestPermissionsResult, which matches it to the listener kept in a static field. Only one
 * request can be pending at a time, because storing a new listener replaces the old one.
 */
package com.elrotra.doctor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.elrotra.doctor.view.dialog.NoticeDialogF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 版本兼容：文件Uri与运行时权限
 */
public class CompatUtils {

    /**
     * Shared by every request made here; results carrying any other request code are ignored.
     */
    private static final int REQUEST_PERMISSION = 0x1001;

    /**
     * Set when the user confirms the notice and cleared as soon as a matching result arrives, so
     * each stored listener is called back at most once.
     */
    private static OnPermissionListener sPendingListener;

    /**
     * 7.0起文件经FileProvider共享，并授予对方读写权限
     */
    public static Uri getCompatUri(Context context, File file, Intent intent) {
        // From API 24 the Uri comes from the FileProvider whose authority is the package name plus
        // ".fileprovider", e.g. "com.x" gives "com.x.fileprovider". The grant flags go on the
        // given intent, so that same intent must be the one launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static PermissionBuilder grantPermission(Context context) {
        return new PermissionBuilder(context);
    }

    /**
     * 由BaseAndroidActivity转来的权限申请结果
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION || sPendingListener == null) {
            return;
        }
        // Clears the stored listener before calling it, so a listener that starts a new request
        // from its callback is not wiped out afterwards.
        OnPermissionListener listener = sPendingListener;
        sPendingListener = null;
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching result counts as denied: [A, B] with results [GRANTED]
            // gives denied [B]. An empty permissions array leaves the denied list empty and so
            // reports onGranted.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted();
        } else {
            listener.onDenied(denied);
        }
    }

    public static class PermissionBuilder {
        private Context context;
        private String noticeHint;
        /**
         * Empty by default, so build with no permissions set finds nothing missing and calls
         * onGranted at once.
         */
        private String[] permissions = new String[0];

        PermissionBuilder(Context context) {
            this.context = context;
        }

        public PermissionBuilder setNoticeHint(String hint) {
            this.noticeHint = hint;
            return this;
        }

        public PermissionBuilder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * 全部已授权时直接回调；否则先显示提示，再申请权限
         */
        public void build(final OnPermissionListener listener) {
            final List<String> missing = new ArrayList<String>();
            // Before API 23 nothing is added to missing, so the listener is granted straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : permissions) {
                    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
            if (missing.isEmpty()) {
                listener.onGranted();
                return;
            }
            // Reached only when something is missing; the context must then be an Activity, or
            // this cast throws ClassCastException.
            final Activity activity = (Activity) context;
            NoticeDialogF.msgDialog("权限申请", noticeHint, "知道了")
                    .setOnClickListener(new NoticeDialogF.SimpleDialogOnClickListener() {
                        @Override
                        public void onClickLeft(NoticeDialogF dialog) {
                            super.onClickLeft(dialog);
                            sPendingListener = listener;
                            // Requests only the permissions still missing, not the whole set.
                            activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSION);
                        }
                    })
                    .showWithoutCancel(activity);
        }
    }

    /**
     * onDenied receives only the permissions that were not granted, in request order.
     */
    public interface OnPermissionListener {
        void onGranted();

        void onDenied(List<String> deniedPermissions);
    }
}
