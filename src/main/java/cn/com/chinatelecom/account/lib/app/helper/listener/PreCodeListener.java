/*
 * Receives a request's outcome; success also carries the access code.
 */
package cn.com.chinatelecom.account.lib.app.helper.listener;

public interface PreCodeListener {

    void onSuccess(int result, String accessCode, String msg, String operator);

    void onFail(int errorType, String errorMsg);
}
