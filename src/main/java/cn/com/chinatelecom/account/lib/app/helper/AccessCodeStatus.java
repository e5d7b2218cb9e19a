package cn.com.chinatelecom.account.lib.app.helper;

/**
 * State of the last requestAccessCode: 0 a code is cached, 1 the request failed, -1 none yet.
 */
public class AccessCodeStatus {

    /**
     * Static and unsynchronized, so every caller in the process shares this one value.
     */
    public static int status = -1;
}
