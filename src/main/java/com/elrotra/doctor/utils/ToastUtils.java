/*
 * Shows short toasts through the application context, so no activity is held; toastCenter puts the
 * toast in the middle of the screen. Callers must be on a thread with a Looper, usually the main
 * thread.
 */
package com.elrotra.doctor.utils;

import android.view.Gravity;
import android.widget.Toast;

import com.elrotra.doctor.MainApplication;

/**
 * Toast工具，使用应用Context
 */
public class ToastUtils {

    public static void toast(String msg) {
        Toast.makeText(MainApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void toast(int resId) {
        // Resolves the string through MainApplication.getMString, then shows it like a text toast.
        toast(MainApplication.getMString(resId));
    }

    public static void toastCenter(String msg) {
        Toast toast = Toast.makeText(MainApplication.getContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
