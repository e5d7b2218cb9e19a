package com.cn21.ued.apm.result;

/**
 * 诊断任务结果的基类
 */
public class ResultBase {
}
