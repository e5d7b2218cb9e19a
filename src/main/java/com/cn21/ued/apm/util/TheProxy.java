/*
 * Validates and stores a proxy host and port in AppState, and builds an HTTP Proxy from them.
 * resetProxy clears them to null and -1.
 */
package com.cn21.ued.apm.util;

import android.text.TextUtils;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.util.LogUtil.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;

public final class TheProxy {
	
	private static final String TAG = "uxSDK";
	
	public static void resetProxy(){
		AppState.proxyHost = null;
		AppState.proxyPort = -1;
	}

	/**
	 * The port must be a non-empty digit string from 0 to 65535, so 0 is accepted. On any failed
	 * check it warns when logging is on and leaves the stored values unchanged.
	 */
	public static void setProxy(String host,String port){
		if(TextUtils.isEmpty(host)){
			if(AppState.logEnabled){
				Logger.warn(TAG, "uxSDK:------设置代理，host或者ip不能为空。");
			}
			return;
		}
		if(TextUtils.isEmpty(port)){
			if(AppState.logEnabled){
				Logger.warn(TAG, "uxSDK:------设置代理，端口号不能为空。");
			}
			return;
		}
		if(!CommonUtils.isDigitsOnly(port)){
			if(AppState.logEnabled){
				Logger.warn(TAG, "uxSDK:------设置代理，端口号必须是数字。");
			}
			return;
		}
		if(Integer.valueOf(port) < 0 || Integer.valueOf(port) > 65535){
			if(AppState.logEnabled){
				Logger.warn(TAG, "uxSDK:------设置代理，端口号的范围必须在[0,65535]之间。");
			}
			return;
		}
		AppState.proxyHost = host;
		AppState.proxyPort = Integer.valueOf(port);
	}
	
	private Proxy proxy;
	
	/**
	 * Returns null until isProxy has returned true; after that it returns the last Proxy built.
	 */
	public Proxy getProxy(){
		return proxy;
	}
	
	/**
	 * Builds a new Proxy on each call when both values are set, and returns true. It returns false
	 * when unset or when building throws.
	 */
	public boolean isProxy(){
		try {
			if(AppState.proxyHost != null && AppState.proxyPort != -1){
				// An IPv4 literal goes through InetAddress.getByName, which parses it without a
				// lookup. Any other host is passed to InetSocketAddress, which tries to resolve
				// it.
				if(CommonUtils.isIpv4Address(AppState.proxyHost)){
					InetAddress ipAddr = InetAddress.getByName(AppState.proxyHost);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ipAddr,AppState.proxyPort));
				}else{
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(AppState.proxyHost,AppState.proxyPort));
				}
				Logger.info(TAG, "------> 设置代理，"+AppState.proxyHost+" "+AppState.proxyPort);
				return true;
			}
		}catch(Exception e){
			Logger.error(TAG, CommonUtils.stackTraceToString(e));
		}
		return false;
	}
	
}
