package com.cn21.ued.apm.util;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.lifecycle.FragmentLifecycleRegistry;
import com.cn21.ued.apm.data.FragmentTracker;

import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * UXSDK的API接口类
 */
public class UEDAgent {

	/**
	 * UXSDK启动接口
	 */
	public static void uxStartAgent(Context context) {
		// Every method of this class only forwards to AgentController, FragmentLifecycleRegistry
		// or FragmentTracker; the behaviour lives there.
		AgentController.startAgent(context);
	}

	/**
	 * 释放开销
	 */
	public static void uxReleaseAgent() {
		AgentController.release();
	}

	/**
	 * UXSDK监测函数
	 */
	public static void uxDispatchTouchEvent(Context context, MotionEvent ev) {
		// Call from the Activity's dispatchTouchEvent so touches are tracked.
		AgentController.trackTouchEvent(context, ev);
	}

	/**
	 * UXSDK监测函数
	 * <p>
	 * 请在Activity的onWindowFocusChanged()方法里面调用
	 */
	public static void uxOnWindowFocusChanged(Context context, boolean hasFocus) {
		AgentController.updateForegroundFlag(context, hasFocus);
	}
	
	/**
	 * Fragment上报接口
	 */
	public static void uxOnFragmentResume(Fragment fragment){
		FragmentLifecycleRegistry.getInstance().onFragmentResume(fragment);
	}
	
	/**
	 * Fragment上报接口
	 */
	public static void uxOnFragmentPause(Fragment fragment){
		FragmentLifecycleRegistry.getInstance().onFragmentPause(fragment);
	}
	
	/**
	 * Fragment上报接口
	 */
	public static void uxOnHiddenChanged(Fragment fragment, boolean hidden){
		FragmentLifecycleRegistry.getInstance().onHiddenChanged(fragment, hidden);
	}
	
	/**
	 * Fragment上报接口
	 */
	public static void setUserVisibleHint(Fragment fragment, boolean isVisibleToUser){
		FragmentLifecycleRegistry.getInstance().setUserVisibleHint(fragment, isVisibleToUser);
	}
	/**
	 * H5监测函数
	 * 
	 * @param webView
	 *            需要监测的WebView
	 */
	public static void showUpWebView(WebView webView, JSONObject extraParams) {
		AgentController.showUpWebView(webView, extraParams);
	}
	
	
	/**
	 * X5内核WebView 检测函数
	 * 
	 * @param extraParams
	 *         	需要H5与app关联的数据
	 */
	
	public static void showUpX5WebView(Object webView, JSONObject extraParams) {
		AgentController.showUpX5WebView(webView,  extraParams);
	}
	

	/**
	 * 设置当前用户
	 * 
	 * @param userId 用户id
	 */
	public static void setUserId(String userId) {
		AgentController.setUserId(userId);
	}

	/**
	 * 上传数据到服务器
	 * <p>
	 * 立即上传数据到服务器
	 */
	public static void uploadData() {
		AgentController.uploadData();
	}

	/**
	 * 用户日志上报接口
	 * 
	 * @param content 日志内容
	 * @param tag 日志主题
	 * @param dataInfo 日志自定义字段
	 */
	public static void trackKeyPathLog(String content, String tag, String dataInfo) {
		AgentController.trackKeyPathLog(content, tag, dataInfo);
	}

	/**
	 * 自定义点击事件
	 * 
	 * @param context
	 *            当前应用的上下文
	 * @param description
	 *            自定义事件的描述
	 * @param extraString
	 *            自定义事件额外附带的字符参数,key-value
	 * @param extraDouble
	 *            自定义事件额外附带的数值参数,key-value		
	 */
	public static void trackCustomKVEvent(Context context,
			String description, Map<String, String> extraString,
			Map<String, Double> extraDouble) {
		// The trailing 0 is passed unchanged as the last argument of
		// AgentController.trackCustomKVEvent.
		AgentController.trackCustomKVEvent(context, description, extraString, extraDouble, 0);
	}

	/**
	 * 自定义持续性点击开始事件
	 * 
	 * @param context
	 *            当前应用的上下文
	 * @param description
	 *            自定义事件的描述
	 * @param extraString
	 *            自定义事件额外附带的字符参数,key-value
	 * @param extraDouble
	 *            自定义事件额外附带的数值参数,key-value		
	 */
	public static void trackCustomBeginKVEvent(Context context,
            String description, Map<String, String> extraString,
            Map<String, Double> extraDouble){
		// Pair with trackCustomEndKVEvent using the same description.
		AgentController.trackCustomBeginKVEvent(context, description, extraString, extraDouble);
	}

	/**
	 * 自定义持续性点击结束事件
	 * 
	 * @param context
	 *            当前应用的上下文
	 * @param description
	 *            自定义事件的描述
	 * @param extraString
	 *            自定义事件额外附带的字符参数,key-value
	 * @param extraDouble
	 *            自定义事件额外附带的数值参数,key-value		
	 */
	public static void trackCustomEndKVEvent(Context context,
            String description, Map<String, String> extraString,
            Map<String, Double> extraDouble){
		AgentController.trackCustomEndKVEvent(context, description, extraString, extraDouble);
	}
	
	/**
	 * 开启关闭SDK上报开关
	 * 
	 * @param isOpen true:开启，false: 关闭
	 */
	public static void uploadSwitch(boolean isOpen) {
		AgentController.uploadSwitch(isOpen);
	}

	/**
	 * <p>
	 * 渠道配置接口
	 * <p>
	 * 动态设置channel,用于做Android的多渠道统计
	 *
	 * @param channel 渠道参数
	 */
	public static void channelConfig(String channel){
		AgentController.channelConfig(channel);
	}

	/**
	 * 版本配置接口
	 * <p>
	 * 手动配置appVersion,不使用系统的值
	 *
	 * @param appVersion 当前应用版本号,如"1.0.0"
	 */
	public static void appVersionConfig(String appVersion){
		AgentController.appVersionConfig(appVersion);
	}

	/**
	 * 更新key接口
	 * <p>
	 * 动态更新key值
	 *
	 * @param key 更新key
	 */
	public static void keyConfig(String key){
		AgentController.keyConfig(key);
	}
	
	/**
	 * 更新pid接口
	 * <p>
	 * 动态更新pid值
	 *
	 * @param pid 更新pid
	 */
	public static void pidConfig(String pid){
		AgentController.pidConfig(pid);
	}
	
	/**
	 * TV标记接口
	 * <p>
	 * 标记当前运行环境为TV
	 */
	public static void isTV(){
		AgentController.isTV();
	}
	
	/**
	 * 设置当前fragment接口
	 * 
	 * @param fragment
	 *            Fragment
	 * @param fragName
	 *            fragment名
	 */
	public static void setCurrentFrament(Fragment fragment, String fragName) {
		// fragName is not used; only the fragment object is passed on.
		FragmentTracker.setCurrentFragment(fragment);
	}

	/**
	 * 声明为FragMent接口
	 */
	public static void isFragment(){

		// Switches off activity tracking in favour of the fragment callbacks above.
		AppState.activityTracking = false;
	}

	public static String getUxId() {
		return AgentController.getUxId();
	}

	/**
	 * 网络诊断接口
	 *
	 * @param host 主机，可带端口或为URL，如"127.0.0.1:8080"，无端口时为80
	 * @param type 1: TCP连接检测，2: 路由跟踪，其他: 两者都做
	 * @param grade 不使用
	 * @param handler 接收结果：what为检测种类(1或2)，obj为TcpConnectResult或TraceRouteResult，arg1为100；
	 *                取消或超时时obj为null、出错时obj为异常，arg1为-1
	 * @param timeout 超时(ms)，到时未完成的检测被取消
	 */
	public static void uxNetDiagnose(Context context, String host, int type, int grade, Handler handler, int timeout) {
		AgentController.netDiagnose(context, host, type, handler, timeout);
	}

	/**
	 * Settings supplied by the host app: debug log, visual click mode and its endpoints, hosts
	 * resolution and UI block monitoring.
	 */
	public interface UXController {
		/**
		 * 是否开启调试模式
		 *
		 * @return 是否开启调试模式
		 */
		boolean isUxLog();

		/**
		 * 是否是可视化点击模式
		 */
		boolean isViewCrawler();

		/**
		 * 可视化点击对应的地址
		 */
		String webSocketConfig();

		/**
		 * 可视化属性配置对应的地址
		 */
		String visualizationConfig();

		/**
		 * 是否开启hosts解析
		 */
		boolean isUxHosts();

		/**
		 * 是否开启监控UI阻塞
		 */
		boolean isHM();

	}

}
