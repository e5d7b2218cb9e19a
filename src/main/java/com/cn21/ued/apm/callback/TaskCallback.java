package com.cn21.ued.apm.callback;

import com.cn21.ued.apm.result.ResultBase;

/**
 * 启动或取消线程的回调接口
 *
 */
public interface TaskCallback {

  /**
   * 线程已启动
   */
  void onStart();

  /**
   * 线程已结束
   */
  void onFinish();

  /**
   * 线程已取消
   */
  void onCancel();

  /**
   * 报告任务进度
   *
   * @param result 当前结果
   * @param progress 进度
   */
  void onProgress(ResultBase result, int progress);

  /**
   * 任务遇到错误
   */
  void onError(Throwable error);
}
