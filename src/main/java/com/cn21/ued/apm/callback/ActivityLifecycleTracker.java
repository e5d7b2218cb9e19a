package com.cn21.ued.apm.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.util.AgentController;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.helper.AccountHelper;

/**
 * Tracks every activity of the app: resume and pause become page records (while
 * AppState.activityTracking), and the moment the last activity stops is the background stamp
 * that the next resume and window focus are measured against.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static ActivityLifecycleTracker instance;

    private int startedCount = 0;

    /**
     * One instance per process; registering it twice would count each start twice.
     */
    public static synchronized Application.ActivityLifecycleCallbacks getInstance() {
        if (instance == null) {
            instance = new ActivityLifecycleTracker();
        }
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (AppState.activityTracking) {
            AgentController.onResumeTracking(activity);
        }
        // Caught so that an account sync error never breaks the host's onResume.
        try {
            AccountHelper.syncAccountInfo();
        } catch (Throwable t) {
            LogUtil.Logger.error("uxSDK", CommonUtils.stackTraceToString(t));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (AppState.activityTracking) {
            AgentController.onPauseTracking(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    /**
     * The last visible activity stopping sends the app to the background.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when tracking began after an activity had
        // already started.
        if (startedCount > 0) {
            startedCount--;
        }
        // Switching activities keeps the count above zero, since the next activity starts before
        // the last one stops.
        if (startedCount == 0) {
            long now = System.currentTimeMillis();
            // Both stamps take the same moment; wasInBackground is reset and pendingForeground set
            // for the next resume.
            AppState.backgroundStartTime = now;
            AppState.backgroundTime = now;
            AppState.wasInBackground = false;
            AppState.pendingForeground.set(true);
            LogUtil.Logger.info("uxSDK", "------> Application go to background !");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
