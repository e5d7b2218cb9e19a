package cn.com.chinatelecom.account.lib.base.entities;

/**
 * The gateway's answer to a Weibo verification.
 */
public class WeiboVerifyResult {

    /**
     * Holds -80010 when the call failed or the answer had no result.
     */
    public int result;
    public String msg;
}
