/*
 * Helpers that capture an activity's screen as a Bitmap and find the device's local IPv4 address.
 * getLocalIp picks a source by connection type: the mobile path scans network interfaces and the
 * Wi-Fi path reads WifiManager. Failures are logged and yield null.
 */
package com.cn21.ued.apm.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.cn21.ued.apm.util.LogUtil.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceNetUtils{
	/** 
     * 获取屏幕截图 
     */  
    public static Bitmap captureScreen(Activity activity) {  
    	// Returns the decor view's drawing cache, which the view owns and may rebuild. It is null
    	// if the cache cannot be built or an exception occurs.
    	try {
            View view = activity.getWindow().getDecorView();  
            view.setDrawingCacheEnabled(true);  
            view.buildDrawingCache();
            return view.getDrawingCache();
		} catch (Exception e) {
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		} catch (Throwable e) {
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		}
    	return null;
    } 
	
	
	
	/**
	 * Returns the first non-loopback address that parses as IPv4, in interface enumeration order.
	 * It returns null when there is none or any exception is thrown.
	 */
	private static String getLocalIpv4() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface iface : interfaces) {
				List<InetAddress> addresses = Collections.list(iface.getInetAddresses());
				for(InetAddress inetAddress : addresses) {
					if(!inetAddress.isLoopbackAddress()) {
						String hostAddress = inetAddress.getHostAddress();
						if(InetAddressUtils.isIPv4Address(hostAddress)) {
							return hostAddress;
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		}
		return null;
	}

	public static String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
				+ (i >> 24 & 0xFF);
	}

	public static String getLocalIp(Context context) {
		try {
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Mobile is checked before Wi-Fi, so when both report connected the interface scan
			// result is returned.
			if(mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {  
				String ipAddress = getLocalIpv4();
				Logger.info("uxSDK", "本地ip-----" + ipAddress);  
				return ipAddress;
			} else if(wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {  
				WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if(wifiManager == null)
					return null;
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if(wifiInfo == null)
					return null;
				String ipAddress = intToIp(wifiInfo.getIpAddress());
				Logger.info("uxSDK", "wifi_ip地址为------" + ipAddress);

				return ipAddress; 
			} else {
				return null;
			}  
		} catch (Exception e) {
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		} catch (Throwable e) {
			Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
		}
		return null;
	} 

}
