package com.cn21.ued.apm.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从ping的输出中取出地址
 */
public class IpParser {

    private static final Pattern IP = Pattern.compile("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}");

    /**
     * The first IPv4 address in the text, or null when there is none.
     */
    public static String parseIp(String pingOutput) {
        if (pingOutput == null) {
            return null;
        }
        Matcher matcher = IP.matcher(pingOutput);
        // Only the first match is returned; later addresses in the output are ignored.
        return matcher.find() ? matcher.group() : null;
    }
}
