/*
 * Records fragment page visits for reporting, and holds process-wide static state that other code
 * reads and writes. The static fields keep the current and previous fragment, two shared holders
 * for visibility and hidden state, and the marks of the last resume and pause. Each instance
 * describes one visit: a mark, the previous mark, resume and pause timestamps, and coordinates.
 * toReportString turns a visit into one semicolon-separated line, or an empty string when the
 * visit is incomplete. None of the static state is synchronized or final, so any caller can
 * replace it.
 */
package com.cn21.ued.apm.data;

import android.support.v4.app.Fragment;

import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;

public class FragmentTracker {

    public static Fragment currentFragment; //当前的fragment
    public static Fragment lastFragment;  //上一个界面的fragment

    /**
     * Both holders are created when the class loads. They are public and non-final, so other code
     * may swap them out; callers that hold onto a reference may then see a stale object.
     */
    public static VisibleFragmentData visibleFragmentData = new VisibleFragmentData();
    public static HiddenFragmentData hiddenFragmentData = new HiddenFragmentData();

    /**
     * 用于存放上次fragment的onresume的tag
     */
    public static String lastResumeMark = "";

    /**
     * 用于存放上次fragment的onpause的tag
     */
    public static String lastPauseMark = "";

    /**
     * Only currentFragment changes here; lastFragment is left as it was, so a caller that wants
     * the previous fragment kept must copy it over before calling this.
     */
    public static void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /**
     * A timestamp of 0 means it has not been set yet; toReportString treats any value of 0 or less
     * as missing.
     */
    private long onResumeTime;//fragment onResume时间戳
    private long onPauseTime;//fragment onPause时间戳
    private String fragmentMark;
    private String preFragmentMark;
    private String coordinates;

    public String getFragmentMark() {
        return fragmentMark;
    }

    public void setFragmentMark(String fragmentMark) {
        this.fragmentMark = fragmentMark;
    }

    public String getPreFragmentMark() {
        return preFragmentMark;
    }

    public void setPreFragmentMark(String preFragmentMark) {
        this.preFragmentMark = preFragmentMark;
    }

    public long getOnResumeTime() {
        return onResumeTime;
    }

    public void setOnResumeTime(long onResumeTime) {
        this.onResumeTime = onResumeTime;
    }

    public void setOnPauseTime(long onPauseTime) {
        this.onPauseTime = onPauseTime;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String toString() {
        return "FragmentData{" +
            "fragmentMark='" + fragmentMark + '\'' +
            ", preFragmentMark='" + preFragmentMark + '\'' +
            ", onResumeTime=" + onResumeTime +
            ", onPauseTime=" + onPauseTime +
            ", coordinates='" + coordinates + '\'' +
            '}';
    }

    /**
     * 获取上报格式的String
     *
     * @return
     */
    public String toReportString() {
        // A visit is reported only when it has a non-empty mark and both timestamps are positive;
        // otherwise the values are logged and "" is returned, so callers must check for the empty
        // result.
        if (CommonUtils.isEmptyString(fragmentMark)
            || onPauseTime <= 0
            || onResumeTime <= 0) {
            LogUtil.Logger.debug("uxSDK", "fragmentMark -> " + fragmentMark);
            LogUtil.Logger.debug("uxSDK", "fragmentOnResumeTime -> " + onResumeTime);
            LogUtil.Logger.debug("uxSDK", "fragmentOnPauseTime -> " + onPauseTime);
            return "";
        }
        // Field order is resume;mark;coordinates;pause, with "-" for empty coordinates. Example:
        // resume 1000, mark "A", coordinates null, pause 5000 gives "1000;A;-;5000".
        // preFragmentMark is not part of the report.
        StringBuffer sb = new StringBuffer();
        sb.append(onResumeTime).append(";")
            .append(fragmentMark).append(";")
            .append(CommonUtils.isEmptyString(coordinates) ? "-" : coordinates).append(";")
            .append(onPauseTime);
        return sb.toString();
    }

    /**
     * 用于记录fragment对用户的可见性
     */
    public static class VisibleFragmentData {

        /**
         * Defaults to false until setVisibleToUser is called; onResumeTime defaults to 0.
         */
        private boolean visibleToUser;// 用户可见性
        private long onResumeTime;
        private Fragment fragment; //当前的Fragment

        public long getOnResumeTime() {
            return onResumeTime;
        }

        public void setOnResumeTime(long onResumeTime) {
            this.onResumeTime = onResumeTime;
        }

        public boolean isVisibleToUser() {
            return visibleToUser;
        }

        public void setVisibleToUser(boolean visibleToUser) {
            this.visibleToUser = visibleToUser;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * 用于记录fragment的隐藏状态
     */
    public static class HiddenFragmentData {

        /**
         * Defaults to false until setHidden is called; like the visible holder, it keeps one
         * fragment and its resume time.
         */
        private boolean hidden;// 是否隐藏
        private long onResumeTime;
        private Fragment fragment; //当前的Fragment

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }

        public long getOnResumeTime() {
            return onResumeTime;
        }

        public void setOnResumeTime(long onResumeTime) {
            this.onResumeTime = onResumeTime;
        }
    }

}
