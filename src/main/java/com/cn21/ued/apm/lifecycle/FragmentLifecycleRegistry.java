package com.cn21.ued.apm.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.data.FragmentTracker;
import com.cn21.ued.apm.util.AgentController;
import com.cn21.ued.apm.util.LogUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Turns the fragment callbacks the host passes on (resume, pause, hidden, user-visible hint)
 * into fragment visits: each visit of a visible fragment is one FragmentTracker, written into
 * AppState.fragmentData when it ends, for the page record of its activity. When the host has
 * declared its pages to be fragments (UEDAgent.isFragment), each visit is also a page of its own.
 * It also keeps the activity in front, whose views the view crawler reads.
 */
public class FragmentLifecycleRegistry {

    private static FragmentLifecycleRegistry instance;

    /**
     * Weak keys let a fragment whose visit never ended be collected along with its open visit.
     */
    private final Map<Fragment, FragmentTracker> visits = new WeakHashMap<Fragment, FragmentTracker>();

    private Activity currentActivity;

    public static synchronized FragmentLifecycleRegistry getInstance() {
        if (instance == null) {
            instance = new FragmentLifecycleRegistry();
        }
        return instance;
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                // The activity last resumed is the one whose views the crawler reads.
                currentActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
                // Only the activity still in front is dropped. Destroying one behind it leaves
                // currentActivity as is.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Stamps the touch time of the page in front. The registry only watches the touch, so it
     * never consumes it.
     */
    public boolean dispatchTouch(Activity activity, MotionEvent ev) {
        if (activity != null) {
            // A touch makes its activity current even before onActivityResumed reached it.
            currentActivity = activity;
        }
        if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            AppState.lastTouchTime = System.currentTimeMillis();
        }
        return false;
    }

    public void onFragmentResume(Fragment fragment) {
        // A visit needs all three at once: resumed, user-visible and not hidden.
        if (fragment != null && fragment.getUserVisibleHint() && !fragment.isHidden()) {
            startVisit(fragment);
        }
    }

    public void onFragmentPause(Fragment fragment) {
        endVisit(fragment);
    }

    public void onHiddenChanged(Fragment fragment, boolean hidden) {
        if (fragment == null) {
            return;
        }
        FragmentTracker.hiddenFragmentData.setFragment(fragment);
        FragmentTracker.hiddenFragmentData.setHidden(hidden);
        if (hidden) {
            endVisit(fragment);
        } else if (fragment.isResumed()) {
            startVisit(fragment);
            // Never null here: startVisit either found this fragment's open visit or just stored
            // one. For an open visit this is its first start time.
            FragmentTracker.hiddenFragmentData.setOnResumeTime(visits.get(fragment).getOnResumeTime());
        }
    }

    public void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser) {
        if (fragment == null) {
            return;
        }
        FragmentTracker.visibleFragmentData.setFragment(fragment);
        FragmentTracker.visibleFragmentData.setVisibleToUser(isVisibleToUser);
        if (!isVisibleToUser) {
            endVisit(fragment);
        } else if (fragment.isResumed() && !fragment.isHidden()) {
            startVisit(fragment);
            // Never null here, for the same reason as in onHiddenChanged.
            FragmentTracker.visibleFragmentData.setOnResumeTime(visits.get(fragment).getOnResumeTime());
        }
    }

    /**
     * A fragment already being visited keeps its visit; touches from here on belong to it.
     */
    private synchronized void startVisit(Fragment fragment) {
        // Repeated starts, such as resume followed by unhide, keep the first start time.
        if (visits.containsKey(fragment)) {
            return;
        }
        // With activity tracking off, the visit also counts as a page, named by the fragment's
        // class.
        if (!AppState.activityTracking && fragment.getActivity() != null) {
            AgentController.onResumeTracking(fragment.getActivity());
            AppState.pageMark = fragment.getClass().getName();
        }
        FragmentTracker visit = new FragmentTracker();
        visit.setFragmentMark(fragment.getClass().getName());
        visit.setPreFragmentMark(FragmentTracker.lastPauseMark);
        visit.setOnResumeTime(System.currentTimeMillis());
        visits.put(fragment, visit);
        // Coming back to the same fragment leaves lastFragment pointing at the one before it.
        if (FragmentTracker.currentFragment != fragment) {
            FragmentTracker.lastFragment = FragmentTracker.currentFragment;
        }
        FragmentTracker.currentFragment = fragment;
        FragmentTracker.lastResumeMark = "";
    }

    /**
     * Ends the fragment's visit, if one is open, and appends it to the page's fragment data.
     */
    private synchronized void endVisit(Fragment fragment) {
        // The visit is removed as it ends, so a second pause or hide for it does nothing.
        FragmentTracker visit = fragment == null ? null : visits.remove(fragment);
        if (visit == null) {
            return;
        }
        visit.setOnPauseTime(System.currentTimeMillis());
        // Read before lastResumeMark is cleared below, so the visit keeps the touches made during
        // it.
        visit.setCoordinates(FragmentTracker.lastResumeMark);
        String report = visit.toReportString();
        // An empty report is skipped, so fragmentData never gets a bare "@".
        if (report.length() > 0) {
            synchronized (AppState.fragmentData) {
                AppState.fragmentData.append(report).append("@");
            }
        }
        LogUtil.Logger.debug("uxSDK", "fragment visit -> " + visit);
        // Becomes the preFragmentMark of the next visit to start.
        FragmentTracker.lastPauseMark = visit.getFragmentMark();
        FragmentTracker.lastResumeMark = "";
        // Closes the page opened in startVisit when activity tracking is off.
        if (!AppState.activityTracking && fragment.getActivity() != null) {
            AgentController.onPauseTracking(fragment.getActivity());
        }
    }
}
