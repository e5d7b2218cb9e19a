package cn.com.chinatelecom.account.lib.base.model;

/**
 * A cached access code and what the gateway sent with it.
 */
public class AccessCodeInfo {

    public String accessCode;
    /**
     * Seconds the code stays valid from createTime.
     */
    public int validTime;
    public long createTime;
    public String encryptMobile;
    public String operator;
}
