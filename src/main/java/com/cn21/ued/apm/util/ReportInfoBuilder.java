/*
 * Builds the newline-separated device report text; cleanOrDefault turns each missing part into
 * "-".
 */
package com.cn21.ued.apm.util;

import android.os.Build;

import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.collector.AppInfoCollector;
import com.cn21.ued.apm.util.LogUtil.Logger;
import com.cn21.ued.apm.util.system.ProcessInfo;

public class ReportInfoBuilder {

	/**
	 * Lines in order are: sub, model, OS release, deviceExtra, then
	 * "processCpu,totalCpu,processStat", then "longitude,latitude", then app info and device info,
	 * with no final newline. Any exception gives a fixed failure message instead.
	 */
	public static String buildDeviceInfo(String sub) {
		
		try {

			int pid = android.os.Process.myPid();
			
			long totalCpuTime = ProcessInfo.getTotalCpuTime(AppState.appContext);
			
			long cpuTime = ProcessInfo.getProcessCpuTime(pid, AppState.appContext);

			StringBuilder sb = new StringBuilder();

			sb.append(CommonUtils.cleanOrDefault(sub,"-")).append("\n");

			sb.append(CommonUtils.cleanOrDefault(Build.MODEL,"-")).append("\n");
			
			sb.append(CommonUtils.cleanOrDefault(Build.VERSION.RELEASE,"-")).append("\n");
			
			sb.append(CommonUtils.cleanOrDefault(AppState.deviceExtra,"-")).append("\n");
			
			sb.append(CommonUtils.cleanOrDefault(cpuTime+"","-")).append(",").append(CommonUtils.cleanOrDefault(totalCpuTime+"","-")).append(",").append(CommonUtils.cleanOrDefault(AppState.processStat+"","-")).append("\n");
			
			// -1.0 marks an unknown coordinate; if either one is unknown, both are written as "-".
			if(ApmPrefs.getLongitude() != -1.0 && ApmPrefs.getLatitude() != -1.0) {
				sb.append(CommonUtils.cleanOrDefault(ApmPrefs.getLongitude()+"","-")).append(",").append(CommonUtils.cleanOrDefault(ApmPrefs.getLatitude()+"","-")).append("\n");
			} else {
				sb.append("-").append(",").append("-").append("\n");
			}

			sb.append(CommonUtils.cleanOrDefault(AppInfoCollector.getAppInfo(AppState.appContext),"-")).append("\n");
			
			sb.append(CommonUtils.cleanOrDefault(AppInfoCollector.getDeviceInfo(AppState.appContext),"-"));
			
			return sb.toString();
		} catch (Exception e) {
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		}
		return "获取基本信息失败";
	}
	
	/**
	 * Returns two lines joined by a newline, with "-" for each missing one.
	 */
	public static String joinLines(String line1,String line2){
		StringBuffer sb=new StringBuffer();
		sb.append(CommonUtils.cleanOrDefault(line1,"-")).append("\n");
		sb.append(CommonUtils.cleanOrDefault(line2,"-"));
		return sb.toString();
	}

}
