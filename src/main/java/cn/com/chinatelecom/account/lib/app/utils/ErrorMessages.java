/*
 * Maps the SDK's own error codes, -8100 to -8104, to messages for the user.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.util.SparseArray;

/**
 * Messages of the SDK's own error codes.
 */
public class ErrorMessages {

    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(-8100, "移动数据未开启");
        MESSAGES.put(-8101, "切换移动网络失败");
        MESSAGES.put(-8102, "参数错误或无结果");
        MESSAGES.put(-8103, "无可用的移动网络");
        MESSAGES.put(-8104, "请求移动网络异常");
    }

    public static String get(int code) {
        // Any other code, such as one of the gateway's, gets the unknown-error message.
        return MESSAGES.get(code, "未知错误");
    }
}
