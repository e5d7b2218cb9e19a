/*
 * Reads the current doctor id from the shared preferences store. Whatever code saves KEY_DOCTOR_ID
 * must write through the same SharedPreferencesUtil store, or this returns the empty-string
 * default.
 */
package com.elrotra.doctor.business;

import com.elrotra.doctor.utils.SharedPreferencesUtil;

/**
 * 当前登录用户信息
 */
public class UserInfoBusiness {

    public static final String KEY_DOCTOR_ID = "doctorId";

    /**
     * 登录用户的id，未登录时为空串
     */
    public static String getDoctorId() {
        return SharedPreferencesUtil.getInstance().getString(KEY_DOCTOR_ID, "");
    }
}
