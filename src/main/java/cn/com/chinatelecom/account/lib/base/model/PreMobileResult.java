package cn.com.chinatelecom.account.lib.base.model;

import java.util.List;

/**
 * The gateway's answer to a pre-mobile request.
 */
public class PreMobileResult {

    /**
     * Always taken from the answer, and parsing fails without it. String fields are empty rather
     * than null when absent.
     */
    public int result;
    public String msg;
    public String accessCode;
    public String accessToken;
    /**
     * Seconds the access code stays valid.
     */
    public int validTime;
    public String encryptMobile;
    public String operator;
    /**
     * The scheme the gateway asks for; AuthManager retries once when it differs.
     */
    public String scheme;
    /**
     * Fallback hosts, sent with result 30002.
     */
    public List<String> urls;
}
