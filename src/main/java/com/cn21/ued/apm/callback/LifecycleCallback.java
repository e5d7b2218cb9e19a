package com.cn21.ued.apm.callback;

/**
 * 活动生命周期回调接口
 *
 */
public interface LifecycleCallback {

  /**
   * 活动即将完成或被取代
   */
  void onPause();

  /**
   * 活动进入或回到前台
   */
  void onResume();

}
