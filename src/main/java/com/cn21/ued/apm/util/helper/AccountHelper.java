/*
 * Copies the account name from the app's shared preferences into ApmPrefs when it changes, then
 * calls AgentController.flushInitData. getAccountPreferences opens the preferences file named by
 * ApmPrefs.getPrefsName and returns null when AppState.appContext is unset or the lookup throws.
 * getStoredAccount reads the ApmPrefs.getAccountKey entry from it, or returns null.
 */
package com.cn21.ued.apm.util.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.util.AgentController;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil.Logger;

public class AccountHelper {

	public static void syncAccountInfo() {
		String preAccount = getStoredAccount();
		/** 如果APK中无账号信息，且SharedPreference中也不存在，不保存SharedPreference信息 */
		if (!CommonUtils.isEmptyString(preAccount)
				&& !preAccount.equals(ApmPrefs.getAccount())) {
			// Reached only for a non-blank value that differs from ApmPrefs.getAccount(), so an
			// unchanged account never triggers flushInitData.
			ApmPrefs.setAccount(preAccount);
			AgentController.flushInitData();
			Logger.info("uxSDK -> value", "uxSDK -> "
					+ "账号信息改变为：" + preAccount);

		} else {
			Logger.info("uxSDK -> value", "uxSDK -> "
					+ "账号信息为空或者相同!");
		}

	}

	/** 获取SP中的账号信息 */
	public static String getStoredAccount() {
		SharedPreferences accountPrefs = AccountHelper
				.getAccountPreferences();
		if (accountPrefs == null)
			return null;

		return accountPrefs
				.getString(ApmPrefs.getAccountKey(), null);
	}

	/** 获取账号SP */
	public static SharedPreferences getAccountPreferences() {
		try {

			if (AppState.appContext == null)
				return null;
			SharedPreferences accountPrefs = AppState.appContext
					.getSharedPreferences(ApmPrefs.getPrefsName(),
							Context.MODE_PRIVATE);
			return accountPrefs;
		} catch (Exception e) {
			Logger.error("uxSDK",
					CommonUtils.stackTraceToString(e));
		} catch (Throwable t) {
			Logger.error("uxSDK",
					CommonUtils.stackTraceToString(t));
		}
		return null;
	}
}
