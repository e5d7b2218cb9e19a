/*
 * An authentication outcome: a result code and its data string.
 */
package cn.com.chinatelecom.account.lib.base.model;

public class AuthResult {

    public int result;
    public String resultData;
}
