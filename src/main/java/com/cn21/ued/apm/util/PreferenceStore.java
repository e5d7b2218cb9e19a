/*
 * Stores and reads single values in a private SharedPreferences file. The Java type of the value
 * decides which typed getter or setter is used.
 */
package com.cn21.ued.apm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cn21.ued.apm.util.LogUtil.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferenceStore {

	/**
	 * Strings, Integer, Boolean, Float and Long keep their types; any other object is stored as
	 * its toString(). A null context writes nothing.
	 */
	public static void putValue(Context context, String key, Object val) {
		if (context == null) {
			return;
		}
			
		SharedPreferences share = context.getSharedPreferences("uxcn21com_boottime", Context.MODE_PRIVATE);
			
		SharedPreferences.Editor localEditor = share.edit();
		
		if (val instanceof String) {
			localEditor.putString(key, (String) val);
		} else if (val instanceof Integer) {
			localEditor.putInt(key, (Integer) val);
		} else if (val instanceof Boolean) {
			localEditor.putBoolean(key, (Boolean) val);
		} else if (val instanceof Float) {
			localEditor.putFloat(key, ((Float) val).floatValue());
		} else if (val instanceof Long) {
			localEditor.putLong(key, ((Long) val).longValue());
		} else {
			localEditor.putString(key, val.toString());
		}

		EditorApplier.apply(localEditor);
	}

	/**
	 * The type of defValue picks the getter. A null context, a null defValue or any other type
	 * returns null. If the stored value has a different type, SharedPreferences throws
	 * ClassCastException.
	 */
	public static Object getValue(Context context, String key, Object defValue) {
		if (context == null) {
			return null;
		}
			
		SharedPreferences localSharedPreferences = context.getSharedPreferences("uxcn21com_boottime",Context.MODE_PRIVATE);

		if ((defValue instanceof String)) {
			return localSharedPreferences.getString(key, (String) defValue);
		}
		if ((defValue instanceof Integer)) {
			return Integer.valueOf(localSharedPreferences.getInt(key, (Integer) defValue));
		}
		if ((defValue instanceof Boolean)) {
			return Boolean.valueOf(localSharedPreferences.getBoolean(key,
					(Boolean) defValue));
		}
		if ((defValue instanceof Float)) {
			return Float.valueOf(localSharedPreferences.getFloat(key,
					(Float) defValue));
		}
		if ((defValue instanceof Long)) {
			return Long.valueOf(localSharedPreferences.getLong(key,
					(Long) defValue));
		}
		return null;
	}

	/**
	 * Looks up Editor.apply once by reflection when the class first loads; apply then writes
	 * asynchronously.
	 */
	private static class EditorApplier {
		private static final Method applyMethod;

		static {
			applyMethod = lookupApplyMethod();
		}

		private static Method lookupApplyMethod() {
			try {
				return SharedPreferences.Editor.class.getMethod("apply");
			} catch (NoSuchMethodException noSuchMethod) {
				Logger.error("uxSDK", CommonUtils.stackTraceToString(noSuchMethod));
			}
			return null;
		}

		/**
		 * Falls back to the synchronous commit when apply was not found, or when invoking it threw
		 * one of the caught exceptions.
		 */
		public static void apply(SharedPreferences.Editor editor) {
			try {
				if (applyMethod != null) {
					applyMethod.invoke(editor, new Object[0]);
					return;
				}
			} catch (IllegalArgumentException e) {
				Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
			} catch (IllegalAccessException e) {
				Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
			} catch (InvocationTargetException e) {
				Logger.error("uxSDK", CommonUtils.stackTraceToString(e));
			}

			editor.commit();
		}
	}
}
