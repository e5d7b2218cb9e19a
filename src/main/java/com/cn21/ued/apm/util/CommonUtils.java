/*
 * Static helpers for the monitoring SDK: string checks and cleanup, HMAC-SHA1 hex signing,
 * map-to-JSON conversion, date formatting and parsing, and measuring the screen size. Time values
 * are shifted by AppState.serverTimeDelta. syncServerTime sets that delta from a date string in
 * the "EEE, d MMM yyyy HH:mm:ss z" form, and clientTimeToServerTime adds it, so the sync should
 * run before shifted times are relied on. getScreenInches caches its result in AppState and in
 * ApmPrefs. Most helpers catch failures, log them through stackTraceToString and return a fallback
 * such as "", null, 0 or true instead of throwing.
 */
package com.cn21.ued.apm.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.util.LogUtil.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	private static String TAG = "uxSDK";
	private static final char[] UPPER_HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/** 调用API无权限时，如定位，通讯录等会返回的固定值 */
	public static boolean isKnownValue(String str) {
		// Returns false for null and for the three placeholder strings, and true for anything
		// else, including an empty string.
		if (str == null)
			return false;
		if ("NO_PERMISSION".equals(str))
			return false;
		if ("NO_NET".equals(str))
			return false;
		if ("UNKNOWN".equals(str))
			return false;
		return true;
	}

	public static boolean isIpv4Address(String str){
		String pattern = "^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$";
		boolean isIP = Pattern.compile(pattern).matcher(str).matches();
		return isIP;
	}

	public static boolean isDigitsOnly(String str) {
		// Null or empty input gives false before matching, since "[0-9]*" on its own would also
		// match the empty string.
		if (TextUtils.isEmpty(str))
			return false;
		Pattern pattern = Pattern.compile("[0-9]*");
		boolean result = pattern.matcher(str).matches();
		if (!result) {
			return false;
		}

		return true;
	}

	public static boolean isNullOrBlank(String str) {

		if (null == str || str.trim().length() < 1)
			return true;
		return false;

	}

	public static String hmacSha1(String value, String key) throws Exception {
		try {
			// Key and value are both encoded with the platform default charset; the 20-byte MAC
			// becomes 40 lowercase hex characters, and any failure is logged and yields "".
			byte[] keyBytes = key.getBytes();
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(value.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : rawHmac) {
				sb.append(toHexPair(b));
			}
			return sb.toString();
		}catch(Throwable t){
			Logger.error(TAG, stackTraceToString(t));
		}
		return "";

	}

	private static String toHexPair(byte b) {
		try {
			char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
			// The unsigned shift and the mask pick each nibble even for negative bytes: 0x3A gives
			// "3a" and -1 (0xFF) gives "ff".
			char[] pair = { digits[(b >>> 4) & 0xF], digits[b & 0xF] };
			return new String(pair);
		}catch(Throwable t){
			Logger.error(TAG, stackTraceToString(t));
		}
		return "";


	}


	public static String mapToJson(Map data) {

		try {
			JSONObject jsonObject = new JSONObject();
			// Each key is stored under its toString(); a pair that JSONObject rejects, such as a
			// NaN double value, is logged and skipped while the rest still go in, but a null map
			// or null key fails the whole call, which then returns "".
			for (Object entryObject : data.entrySet()) {
				Map.Entry entry = (Map.Entry) entryObject;
				try {
					jsonObject.put(entry.getKey().toString(), entry.getValue());
				} catch (JSONException e) {
					Logger.error(TAG, "getJsonString:"+stackTraceToString(e));
				}
			}
			return jsonObject.toString();
		}catch(Throwable t){
			Logger.error(TAG, "getJsonString:"+stackTraceToString(t));
		}
		return "";
	}

	public static String cleanOrDefault(String str, String defaultValue) {
		// Null or empty input returns the default, but whitespace-only text is trimmed to "" and
		// returned as is; after trimming, every carriage return, newline, tab, backspace and
		// form-feed character is removed, even mid-string, so "a\tb" becomes "ab".
		if (null == str || str.length() == 0)
			return defaultValue;
		str = str.trim();
		String regEx = "\r|\n|\t|\b|\f";
		str = str.replaceAll(regEx, "");
		return str;
	}

	public static String formatTimeMillis(long timeMillis) {

		SimpleDateFormat writeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		// Formats the server-adjusted instant in the fixed GMT+8 zone, with milliseconds after a
		// space.
		writeDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return writeDateFormat.format(clientTimeToServerTime(timeMillis));

	}

	public static boolean isMapEmpty(Map data){
		if(data ==null)
			return true;
		int size =0;
		try{
			// A null map, one with zero entries, or an entrySet that throws all count as empty.
			size = data.entrySet().size();
		}catch(Exception e){
			Logger.error(TAG, stackTraceToString(e));
			return true;
		}catch(Throwable t){
			Logger.error(TAG, stackTraceToString(t));
			return true;
		}
		if(size==0)
			return true;
		return false;
	}


	public static boolean isEmptyString(String string){
		if(string==null)
			return true;
		if(string.trim().length()==0)
			return true;
		return false;
	}
	public static boolean isEmptyBytes(byte[] bytes){
		if(bytes==null)
			return true;
		if(bytes.length==0)
			return true;
		return false;
	}

	public static String trimOrDefault(String str,String defaultValue){
		try{
			if(str==null||str.length()==0)
				return defaultValue;
			return str.trim();
		}catch (Exception e){
			Logger.error(TAG, stackTraceToString(e));
		}catch(Throwable t){
			Logger.error(TAG, stackTraceToString(t));
		}
		return defaultValue;

	}

	public static long currentServerTimeMillis(){
		// Boxes the local clock and shifts it by the stored server delta.
		return clientTimeToServerTime(Long.valueOf(System.currentTimeMillis()));
	}
	public static long clientTimeToServerTime(Long time){
		// time is unboxed, so it must not be null; for example, client 1000 with a delta of -200
		// gives 800.
		return time+AppState.serverTimeDelta;
	}

	public static void syncServerTime(String date) {
		// The delta starts at 0, so a parse failure or a null date resets AppState.serverTimeDelta
		// to 0 rather than keeping the earlier value.
		long deltaBetweenServerAndClientTime = 0;

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			// The delta is server time minus the local clock: a server date 3000 ms ahead of this
			// device gives +3000, which clientTimeToServerTime then adds.
			deltaBetweenServerAndClientTime = dateFormat.parse(date).getTime() - System.currentTimeMillis();

		} catch (ParseException e) {
			Logger.error(TAG, "ParseException:" + stackTraceToString(e));
		}catch(AssertionError ae) {
			Logger.error(TAG, "AssertionError:" + stackTraceToString(ae));
		}catch(Throwable t) {
			Logger.error(TAG, "Throwable:" + stackTraceToString(t));
		}
		Logger.info(TAG, "------> UedApplicaionData.deltaBetweenServerAndClientTime :" + AppState.serverTimeDelta);
		AppState.serverTimeDelta = deltaBetweenServerAndClientTime;

	}

	@SuppressLint("SimpleDateFormat")
	public static long parseTimeToMillis(String str){
		long result=0;
		try{
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			// Parses a 14-digit yyyyMMddHHmmss string in the device's default time zone; a
			// ParseException yields 0.
			result = format.parse(str).getTime();
		} catch (ParseException e) {
			Logger.error(TAG, "createTimeStringForLong出错\n" + Logger.getStackTraceString(e));

		}
		return result;
	}


	@SuppressLint("SimpleDateFormat")
	public static String formatMillisToTime(String str){
		String result=null;
		try{
			// Takes epoch milliseconds as text; non-numeric or null input is logged and null is
			// returned, otherwise the result is the 14-digit yyyyMMddHHmmss form in the default
			// zone.
			long millis = Long.valueOf(str).longValue();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			result = format.format(new Date(millis));
		} catch (Exception e) {
			Logger.error(TAG, "createTimeStringLongForString出错\n" + Logger.getStackTraceString(e));
		}
		return result;
	}




	public static String stackTraceToString(Throwable throwable) {
		StringWriter sw = new StringWriter();
		try {
			PrintWriter pw = new PrintWriter(sw, true);
			// Whatever was printed before a failure is still returned, and nothing is thrown to
			// the caller.
			throwable.printStackTrace(pw);
			pw.flush();
			pw.close();
			sw.flush();
			sw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}catch(Throwable t){
			t.printStackTrace();
		}
		return sw.toString();
	}

	public static double getScreenInches(Activity activity) {
		double screenInches=0;
		// A nonzero AppState.screenInches is the cached answer; 0 means it has not been measured
		// yet, and it stays 0 if measuring fails.
		if(AppState.screenInches != 0)
			return AppState.screenInches;
		try{
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int width;
			int height;
			// The pixel size comes from the full real display on API 17 and above, from
			// getRawWidth/getRawHeight called by reflection on API 14 to 16, and from
			// DisplayMetrics otherwise.
			if (Build.VERSION.SDK_INT >= 17) {
				Point point = new Point();
				display.getRealSize(point);
				width = point.x;
				height = point.y;
			} else if (Build.VERSION.SDK_INT < 17
					&& Build.VERSION.SDK_INT >= 14) {
				Method mGetRawH = Display.class
						.getMethod("getRawHeight");
				Method mGetRawW = Display.class
						.getMethod("getRawWidth");
				width = (Integer) mGetRawW.invoke(display);
				height = (Integer) mGetRawH.invoke(display);
			} else {
				width = dm.widthPixels;
				height = dm.heightPixels;
			}
			// Diagonal in inches from each axis's dpi: 1080 by 1920 pixels at 400 dpi gives 2.7
			// and 4.8 inches, and sqrt(7.29 + 23.04) is about 5.507, which rounds to 5.5.
			float x = (float)width/dm.xdpi * ( (float)width/dm.xdpi );
			float y = (float)height/dm.ydpi * ( (float)height/dm.ydpi );
			screenInches = Math.sqrt( x + y );
			screenInches = roundTo(screenInches,1);
			Logger.debug(TAG, "屏幕的物理尺寸:(英寸)"+screenInches);

			AppState.screenInches =screenInches;
			// Stored both in memory and in preferences through ApmPrefs.
			ApmPrefs.setScreenInches(screenInches);
		}catch(Throwable t){
			Logger.error(TAG, stackTraceToString(t));
		}

		return AppState.screenInches;
	}

	private static double roundTo(double value, int precision){
		// new BigDecimal(double) keeps the exact binary value, then HALF_UP rounds it to the given
		// number of decimals; 2.25 is exact in binary and gives 2.3.
		BigDecimal decimal = new BigDecimal(value);
		decimal = decimal.setScale(precision,BigDecimal.ROUND_HALF_UP);
		return decimal.doubleValue();
	}

}
