/*
 * Groups Android runtime permissions by category and checks whether the app holds a given
 * permission. The static block fills every group array when the class is first used: below API 23
 * each array is empty, and from API 23 it lists that group's manifest permissions. hasPermission
 * asks the Context from API 23 and the PackageManager before that. It answers false for a null
 * context, a missing PackageManager or any exception.
 */
package com.cn21.ued.apm.util.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil.Logger;

@SuppressLint("NewApi")
public class PermissionChecker {
	/**
	 * The static block sets each of these before any caller can read it, so none is seen as null.
	 */
	public static String[] calendarPermissions =null;
	public static String[] cameraPermissions =null;
	public static String[] contactPermissions =null;
	public static String[] locationPermissions =null;
	public static String[] microphonePermissions =null;
	public static String[] phonePermissions =null;
	public static String[] sensorPermissions =null;
	public static String[] smsPermissions =null;
	public static String[] storagePermissions =null;

	static {
		// Before API 23 permissions are granted at install time, so every group is empty and a
		// loop over one checks nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			calendarPermissions = new String[] {};
			cameraPermissions = new String[] {};
			contactPermissions = new String[] {};
			locationPermissions = new String[] {};
			microphonePermissions = new String[] {};
			phonePermissions = new String[] {};
			sensorPermissions = new String[] {};
			smsPermissions = new String[] {};
			storagePermissions = new String[] {};
		} else {
			calendarPermissions = new String[] {
					Manifest.permission.READ_CALENDAR,
					Manifest.permission.WRITE_CALENDAR };

			cameraPermissions = new String[] {
					Manifest.permission.CAMERA };

			contactPermissions = new String[] {
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.WRITE_CONTACTS,
					Manifest.permission.GET_ACCOUNTS };

			locationPermissions = new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION};

			microphonePermissions = new String[] {
					Manifest.permission.RECORD_AUDIO };

			phonePermissions = new String[] {
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.CALL_PHONE,
					Manifest.permission.READ_CALL_LOG,
					Manifest.permission.WRITE_CALL_LOG,
					Manifest.permission.USE_SIP,
					Manifest.permission.PROCESS_OUTGOING_CALLS};

			sensorPermissions = new String[] {
					Manifest.permission.BODY_SENSORS };

			smsPermissions = new String[] {
					Manifest.permission.SEND_SMS,
					Manifest.permission.RECEIVE_SMS,
					Manifest.permission.READ_SMS,
					Manifest.permission.RECEIVE_WAP_PUSH,
					Manifest.permission.RECEIVE_MMS};

			storagePermissions = new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}
	}

	public static boolean hasPermission(Context context,String permission){

		if(context==null)
			return false;
		try{
			boolean hasPermission = false;
			// From Marshmallow the context answers the runtime grant directly.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				hasPermission = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
				return hasPermission;
			}
			// Before API 23 the answer comes from PackageManager.checkPermission for this app's
			// own package name; a failing getPackageManager is logged and treated as not granted.
			PackageManager localPackageManager = null;
			try{
				localPackageManager = context.getPackageManager();
			}catch(Exception e){
				Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
			}
			if(localPackageManager==null)
				return false;



			int grant = localPackageManager.checkPermission(permission,context.getPackageName());
			hasPermission = grant == PackageManager.PERMISSION_GRANTED;
			return hasPermission;
		}catch(Exception e){
			// Any exception from the checks is logged and reported as not granted.
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));

			return false;

		}

	}
}
