/*
 * Receives a request's outcome: result, message and operator, or an error.
 */
package cn.com.chinatelecom.account.lib.app.helper.listener;

public interface CodeListener {

    void onSuccess(int result, String msg, String operator);

    void onFail(int errorType, String errorMsg);
}
