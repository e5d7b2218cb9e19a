package com.cn21.ued.apm.util;

public class StringUtil {

    public static boolean isEmptyString(String str) {
        return CommonUtils.isEmptyString(str);
    }
}
