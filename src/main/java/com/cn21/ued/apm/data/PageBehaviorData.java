/*
 * Builds one page-behavior record for the page that was just left and appends it to
 * AppState.behaviorQueue. The record combines visit times and foreground gaps read from AppState,
 * page identifiers, device and network data, and current memory and CPU readings. It also drains
 * the shared fragmentData buffer into the record, after first appending this page's own segment.
 * The call returns early, with no record and no buffer clear, when the current and previous page
 * marks are equal.
 */
package com.cn21.ued.apm.data;

import android.content.Context;

import com.cn21.ued.apm.model.proto.behavior.PageBehaviorFactory;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.system.CpuUsage;
import com.cn21.ued.apm.util.system.ProcessInfo;

public class PageBehaviorData {

    private static String TAG      = "uxSDK";

    /**
     * 拼接PageBehavior数据，并写入 behaviorQueue 队列
     *
     * @param context
     */
    public static void writeBehavior( Context context ) {
        PageBehaviorFactory.Builder build = PageBehaviorFactory.newBuilder();
        build.setTimestamp(CommonUtils.currentServerTimeMillis());

        if ((AppState.appId > 0)) {
            build.setAppId(AppState.appId);
        }

        // 最后进入最后退出必须相差24小时以内，且必须大于0
        if (((AppState.pauseTime - AppState.resumeTime) < 86400000) && ((AppState.pauseTime - AppState.resumeTime) > 0)) {

            if (AppState.resumeTime > 0) {
                LogUtil.Logger.debug(TAG, "UedApplicaionData.enterTime -->" + AppState.resumeTime);
                build.setEnterTime(CommonUtils.clientTimeToServerTime(AppState.resumeTime));
            }
            if (AppState.pauseTime > 0) {
                build.setLeaveTime(CommonUtils.clientTimeToServerTime(AppState.pauseTime));
            }
        }

        // 最后推到后台最后返回前台时间必须要小于10秒钟，且必须大于0
        if (AppState.backgroundTime > 0 && AppState.foregroundTime > 0 && ((AppState.foregroundTime - AppState.backgroundTime) < 10000) && ((AppState.foregroundTime - AppState.backgroundTime) > 0)) {

            build.setBackgroundTime(CommonUtils.clientTimeToServerTime(AppState.backgroundTime));
            build.setForegroundTime(CommonUtils.clientTimeToServerTime(AppState.foregroundTime));
        }

        // 当前页面与上一页面必须不为同一页面
        if (AppState.pageMark.equals(AppState.prePageMark)) {
            LogUtil.Logger.debug(TAG, "pageMark和prePageMark相同!-->" + AppState.pageMark);
            return;
        }

        if (!CommonUtils.isEmptyString(AppState.pageMark)) {
            build.setPageMark(AppState.pageMark);
        }

        if (!CommonUtils.isEmptyString(AppState.prePageMark)) {
            build.setPrePageMark(AppState.prePageMark);
        }

        if (!CommonUtils.isEmptyString(AppState.pageInfo)) {
            build.setPageInfo(AppState.pageInfo);
        }

        if (!CommonUtils.isEmptyString(AppState.prePageInfo)) {
            build.setPrePageInfo(AppState.prePageInfo);
        }

        if (!CommonUtils.isEmptyString(AppState.sessionId)) {
            build.setSessionId(AppState.sessionId);
        }

        // 设备标示
        if (!CommonUtils.isEmptyString(AppState.deviceId)) {
            build.setDeviceId(AppState.deviceId);
        }
        // 网络类型
        if (!CommonUtils.isEmptyString(AppState.networkType))
            build.setNetworkType(AppState.networkType);

        if (!CommonUtils.isEmptyString(AppState.pageExtra)) {
            LogUtil.Logger.info(TAG, AppState.pageExtra);
            build.setPageExtra(AppState.pageExtra);
        }

        // 内存信息
        int pid = android.os.Process.myPid();
        long mProMemory = ProcessInfo.getProcessMemory(context);
        if (mProMemory > 0) {
            build.setProcessMemory(mProMemory);
        }
        long mTotalMemory = ProcessInfo.getTotalMemory(pid, context);
        if (mTotalMemory > 0) {
            build.setTotalMemory(mTotalMemory);
        }

        CpuUsage cpuUsage = new CpuUsage(context, pid);
        // The rates are read only after this refresh. Zero or negative rates are left unset.
        cpuUsage.updateCpuUsage();
        double processCpuRate = cpuUsage.getProcessCpuRate();
        double systemCpuRate = cpuUsage.getSystemCpuRate();
        if (processCpuRate > 0) {
            build.setProcessCpuRate(processCpuRate);
        }
        if (systemCpuRate > 0) {
            build.setSystemCpuRate(systemCpuRate);
        }
        build.setPlatform(2);

        // The buffer lock makes the append, the read and the clear one step with respect to other
        // threads that use fragmentData.
        synchronized (AppState.fragmentData) {
            String data = buildPageData(AppState.resumeTime, AppState.pageMark, AppState.pageExtra, AppState.pauseTime);

            LogUtil.Logger.debug(TAG, "data -> " + data);
            // This page's segment is appended only if it is non-empty and pageMark differs from
            // the class name of the current fragment's activity (compared with "" when there is no
            // current fragment).
            if (!CommonUtils.isEmptyString(data) && !AppState.pageMark.equals((FragmentTracker.currentFragment == null) ? "" : FragmentTracker.currentFragment.getActivity().getClass().getName())) {
                LogUtil.Logger.debug(TAG, "UedApplicaionData.fragmentData append -> " + AppState.fragmentData);
                AppState.fragmentData.append(data);
            }

            if (AppState.fragmentData.length() > 0) {
                LogUtil.Logger.debug(TAG, "UedApplicaionData.fragmentData -> " + AppState.fragmentData);
                // 去掉末尾的分隔符
                build.setFragmentData(AppState.fragmentData.substring(0, AppState.fragmentData.length() - 1));
            }
            // The buffer is emptied after each record, so fragment data is never sent twice.
            AppState.fragmentData.delete(0, AppState.fragmentData.length());
        }

        synchronized (AppState.behaviorQueue) {
            AppState.behaviorQueue.add(build.build());
            LogUtil.Logger.info(TAG, "------> Queue 插入一条behavior:" + AppState.behaviorQueue.size());
        }
    }

    /**
     * 描述：拼接页面信息，格式为 开始时间;标识>-;描述;结束时间@ ，数据不完整时返回空字符串.
     *
     * @param startTime
     *            开始时间
     * @param mark
     *            页面标识
     * @param desc
     *            页面描述
     * @param endTime
     *            结束时间
     * @return 拼接后的字符串
     */

    private static String buildPageData(long startTime, String mark, String desc, long endTime) {
        // Example: startTime 1000, mark "Main", empty desc and endTime 5000 produce
        // "1000;Main>-;-;5000@".
        StringBuilder data = new StringBuilder();
        // An empty mark, or a start or end time that is zero or negative, gives an empty string,
        // so the caller appends nothing.
        if (!(CommonUtils.isEmptyString(mark) || endTime <= 0 || startTime <= 0)) {

            data.append(startTime);
            data.append(";");
            data.append(mark);
            data.append(">-;");

            data.append(CommonUtils.isEmptyString(desc) ? "-" : desc);

            data.append(";");
            data.append(endTime);
            data.append("@");
        } else {
            LogUtil.Logger.debug(TAG, "onResumeTime -> " + startTime + " onPauseTime -> " + endTime);
            return "";
        }
        return data.toString();
    }
}
