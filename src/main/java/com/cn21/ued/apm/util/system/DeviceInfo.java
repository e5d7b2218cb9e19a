/*
 * Collects device identifiers, hardware facts, and screen, memory and location data from the
 * Android platform. Each is read by a static method that logs failures and returns a fallback
 * value instead of throwing. generateApmUser combines several of them: the phone's DeviceId, the
 * Wi-Fi MAC address, and a UUID built from getVirtualDeviceId with the serial or Android ID, which
 * it passes to CommonUtils.hmacSha1 with AppState.appSecret. The resulting user is written to
 * ApmPrefs and, through UxDatabase, to the given database. getScreenResolution also stores the
 * width and height in AppState as a side effect.
 */
package com.cn21.ued.apm.util.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cn21.ued.apm.config.ApmPrefs;
import com.cn21.ued.apm.config.AppState;
import com.cn21.ued.apm.model.ApmUser;
import com.cn21.ued.apm.util.CommonUtils;
import com.cn21.ued.apm.util.LogUtil;
import com.cn21.ued.apm.util.helper.PermissionChecker;
import com.cn21.ued.apm.util.database.UxDatabase;
import com.cn21.ued.apm.util.text.StringTruncator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceInfo {
	private static String TAG = "uxSDK";

	// Returns the new user only when UxDatabase.saveUser reports success. An empty hash, a failed
	// save or any thrown error yields null, although ApmPrefs has already been updated before the
	// save.
	@SuppressLint("SimpleDateFormat")
	public static ApmUser generateApmUser(Context context,
                                          SQLiteDatabase sqLiteDatabase) {
		try {
			LogUtil.Logger.debug(TAG, "generateApmUser:\u751f\u6210\u7528\u6237\u6570\u636e");
			Map<String, String> phoneInfo = getPhoneInfo(context);
			String deviceId = null;
			if (!CommonUtils.isMapEmpty(phoneInfo)) {
				deviceId = phoneInfo.get("DeviceId");
			}

			String mac = getWifiMacAddress(context);
			if (CommonUtils.isEmptyString(mac)) {
				// With no MAC available, a random UUID string is stored in its place, so on such
				// devices mac differs between generations.
				mac = UUID.randomUUID().toString();
			}

			String secret = AppState.appSecret;
			long currentTimeMillis = System.currentTimeMillis();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			// The timestamp is fixed to GMT+8 whatever the device zone is, and it is formatted as
			// 14 digits running from year down to seconds.
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			String createTime = simpleDateFormat.format(new Date(currentTimeMillis));
			String uuid;

			// Build.SERIAL is read only from SDK 9 up, and an empty or unknown serial falls back
			// to the Android ID. Each int hashCode is widened to a long half of the UUID, so a
			// hash of -1 becomes the half ffffffff-ffff-ffff.
			if (getSdkVersion() >= 9) {
				if (CommonUtils.isEmptyString(getSerial())
						|| "unknown".equalsIgnoreCase(getSerial())) {
					uuid = new UUID(getVirtualDeviceId().hashCode(),
							getAndroidId(context).hashCode()).toString();
				} else {
					uuid = new UUID(getVirtualDeviceId().hashCode(), getSerial()
							.hashCode()).toString();
				}
			} else {
				uuid = new UUID(getVirtualDeviceId().hashCode(),
						getAndroidId(context).hashCode()).toString();
			}

			// Removing the four dashes leaves 32 hex characters.
			uuid = uuid.replaceAll("-", "");
			String rawId = uuid;
			
			String hash = CommonUtils.hmacSha1(rawId, secret);
			String apmId = null;
			if (CommonUtils.isEmptyString(hash)) {
				LogUtil.Logger.warn(TAG, "\u751f\u6210apmId\u5931\u8d25");
				return null;
			}
			rawId = hash;
			// the id is wrapped in the first and last character of the hash
			apmId = String.valueOf(rawId.charAt(0)) + uuid + rawId.charAt(rawId.length() - 1);			
			LogUtil.Logger.debug(TAG, "\u91cd\u65b0\u751f\u6210\u7684apmId\u4e3a\uff1a" + apmId);
			
			ApmUser user = new ApmUser();
			user.setApmId(apmId);
			user.setCreateTime(createTime);
			user.setImei(deviceId);
			user.setMac(mac);
			ApmPrefs.setApmId(apmId);
			ApmPrefs.setCreateTime(currentTimeMillis);
			ApmPrefs.setImei(deviceId);
			ApmPrefs.setMac(mac);
			
			boolean saveUser = UxDatabase.saveUser(context, user,
					sqLiteDatabase);
			if (saveUser) {
				return user;
			}
		} catch (Throwable e) {
		  LogUtil.Logger.error(TAG, "generateApmUser:" + CommonUtils.stackTraceToString(e));
		}
		
		return null;
	}

  // Returns the wlan0 address as colon-separated uppercase hex, so six bytes give a 17-character
  // string. It returns an empty string when the interface has no hardware address, and null when
  // no wlan0 exists or enumeration fails.
  private static String getWlanMacAddress() {
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : interfaces) {
        if (nif.getName().equalsIgnoreCase("wlan0")) {
          byte[] macBytes = nif.getHardwareAddress();
          if (macBytes == null) {
            return "";
          }

          StringBuilder macBuilder = new StringBuilder();
          for (byte b : macBytes) {
            macBuilder.append(String.format("%02X:",b));
          }

          if (macBuilder.length() > 0) {
            // Drops the colon appended after the final byte.
            macBuilder.deleteCharAt(macBuilder.length() - 1);
          }
          return macBuilder.toString();
        }
      }
    } catch (Throwable ex) {
      LogUtil.Logger.error(TAG,CommonUtils.stackTraceToString(ex));
    }
    return null;
  }

  @SuppressLint("MissingPermission")
  public static String getWifiMacAddress(Context context) {
		try {
      if(!PermissionChecker.hasPermission(context,"android.permission.ACCESS_WIFI_STATE"))
        return "";

      WifiManager wifiManager = (WifiManager)
              context.getApplicationContext()
                      .getSystemService(Context.WIFI_SERVICE);

      WifiInfo wifiInfo = null;
      if (wifiManager != null)
        wifiInfo = wifiManager.getConnectionInfo();
      if (wifiInfo != null && "02:00:00:00:00:00".equals(wifiInfo.getMacAddress())) {
        String result = null;
        try {
          result = getWlanMacAddress();
          return result != null ? result : "02:00:00:00:00:00";
        } catch (Throwable ex) {
          LogUtil.Logger.error(TAG, "getMacAddress:" + CommonUtils.stackTraceToString(ex));
        }
        return "02:00:00:00:00:00";
      } else if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
        return wifiInfo.getMacAddress();
      } else {
        return "";
      }
    } catch (Throwable ex) {
      LogUtil.Logger.error(TAG,CommonUtils.stackTraceToString(ex));
    }
    return "";
	}

	// Returns an empty map without READ_PHONE_STATE, and null only if something outside the inner
	// try throws. Values are trimmed and default to empty strings, and an error while reading
	// leaves only the keys put before it.
	public static Map<String, String> getPhoneInfo(Context context) {
		try {
			Map<String, String> mapInfo = new HashMap<String, String>(3);
			TelephonyManager telephonyManager;

			if (!PermissionChecker.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
				LogUtil.Logger.warn(TAG,"Permission Denial: android.permission.READ_PHONE_STATE");
				return mapInfo;
			}

			try {
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String line1Number = null;
        if (telephonyManager != null) {
          line1Number = StringTruncator.truncate(telephonyManager.getLine1Number(), 3);
        }
        mapInfo.put("Line1Number", CommonUtils.trimOrDefault(line1Number, ""));
        mapInfo.put("SubscriberId",
                CommonUtils.trimOrDefault( telephonyManager.getSubscriberId(), ""));
        mapInfo.put("SimOperator",
                CommonUtils.trimOrDefault(telephonyManager.getSimOperator(), ""));
        mapInfo.put("DeviceId",
                CommonUtils.trimOrDefault(telephonyManager.getDeviceId(), ""));

			}catch(Exception e){
			  LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
			}catch(Throwable ex){
			  LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(ex));
      }
			return mapInfo;
		} catch (Throwable e){
		  LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		}
		return null;
	}

	// Parses the string SDK field, and 0 means it could not be parsed.
	public static int getSdkVersion() {
		int result = 0;
		try {
			result = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		}
		return result;
	}

	// Reads SERIAL by reflection, so a missing field is logged rather than thrown, and any failure
	// returns an empty string.
	private static String getSerial() {
		String res = "";
		try {
			res = Build.class.getField("SERIAL").get(null).toString();
		} catch (IllegalAccessException e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		} catch (IllegalArgumentException e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		} catch (NoSuchFieldException e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		} catch (Throwable e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		}
		LogUtil.Logger.debug(TAG, "Build.SERIAL ->:" + res);
		return res;
	}

  // "35" followed by one digit per build property length
  private static String getVirtualDeviceId() {
    // Thirteen properties give 13 digits after the prefix, 15 characters in all. Each digit is a
    // length modulo 10, so a 12-character MODEL contributes 2.
    String v = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
            + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10
            + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
            + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
            + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
            + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
            + Build.USER.length() % 10;

    LogUtil.Logger.debug(TAG, "\u8bbe\u5907\u865a\u62dfId ->:" + v);

		return v;
	}

	@SuppressLint("HardwareIds")
	public static String getAndroidId(Context context) {
		// Stays an empty string if the lookup throws; otherwise it is whatever Settings returns.
		String res = "";
		try {
			res = Settings.Secure.getString(
					context.getContentResolver(), "android_id");
		} catch (Throwable e) {
		  LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		}
		LogUtil.Logger.debug(TAG, "android_id ->:" + res);
		return res;
	}

	@SuppressLint({ "MissingPermission" })
	public static Location getLocation(Context context) {
		Location result = null;
		try {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null){
			  return null;
			}

			if (PermissionChecker.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
				if (locationManager != null)
					result = locationManager
							.getLastKnownLocation("gps");
				if (result != null)
					return result;
			}

			if (PermissionChecker.hasPermission(context,"android.permission.ACCESS_COARSE_LOCATION")) {
				if (locationManager != null)
					result = locationManager
							.getLastKnownLocation("network");
				if (result != null)
					return result;
			}
			return result;
		}catch(Exception e){
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));

		}catch(Throwable etr){
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(etr));
		}
		return null;
	}

	// Returns MemTotal from /proc/meminfo in kilobytes, or 0 on failure. For the line MemTotal:
	// 3878740 kB, the text after the colon is trimmed to 3878740 kB, and its first token parses as
	// 3878740.
	public static long getTotalMemory() {
		long res = 0L;
		try {
			String line = "";
			String memTotal = "";
			// system memory info file.
			FileReader localFileReader = new FileReader(
					"/proc/meminfo");
			BufferedReader bufferedReader = new BufferedReader(
					localFileReader, 8192);
			while ((line = bufferedReader.readLine()) != null) {
				// the file will be like the following. "MemTotal: 1000 kB\n,MemFree: 12345kB\n"
				if (line.contains("MemTotal")) {
					memTotal = line.split(":")[1].trim();
				}
			}
			// close bufferedreader.
			bufferedReader.close();
			// file content is like the following 1000 kB(kilobytes)
			res = Long.parseLong(memTotal.split(" ")[0].trim());
			return res;
		} catch (IOException e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		} catch (Throwable e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		}
		return 0;
	}

	// Builds width X height, such as 1080X1920. The width comes from the resources' display
	// metrics and the height from getScreenHeight, and both are cached in AppState before
	// returning. Returns null on failure.
	public static String getScreenResolution(Context context) {
		try {
			int screenHeight = getScreenHeight(context);
			AppState.screenHeight = screenHeight;
			// get the resources from context.
			Resources resources = context.getResources();
			// get the display matrix from resources.
			DisplayMetrics dm = resources.getDisplayMetrics();
			// get the screen width.
			int screenWidth = dm.widthPixels;
			AppState.screenWidth = screenWidth;
			return dm.widthPixels + "X" + screenHeight;
		} catch (Throwable e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
		}
		return null;
	}

	// Return the screen height.
	private static int getScreenHeight(Context context) {
		// get the windowManager service.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = null;
		if(windowManager != null){
			display = windowManager.getDefaultDisplay();
		}

		// heightPixels is the default, and it is kept whenever a reflective call below fails.
		DisplayMetrics dm = new DisplayMetrics();
		// get the screen metrics.
		display.getMetrics(dm);
		// get the screen height.
		int screenHeight = dm.heightPixels;
		// SDK 14 to 16 read getRawHeight through reflection, and SDK 17 and up use getRealSize, so
		// at most one of the two branches runs.
		if ((Build.VERSION.SDK_INT >= 14)
				&& (Build.VERSION.SDK_INT < 17)) {
			try {
				screenHeight = (Integer) Display.class
						.getMethod("getRawHeight")
						.invoke(display);
			} catch (Exception e) {
				LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
			} catch (Throwable e) {
				LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
			}
		}

		if (Build.VERSION.SDK_INT >= 17) {
			try {
				Point localPoint = new Point();
				Display.class.getMethod("getRealSize",
						new Class[]{Point.class}).invoke(display, localPoint);
				screenHeight = localPoint.y;
			} catch (Exception e) {
				LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
			} catch (Throwable e) {
				LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
			}
		}

		return screenHeight;
	}

	// Tests the FLAG_DEBUGGABLE bit of the app's flags, and treats the app as debuggable if
	// reading the flags throws.
	public static boolean isDebuggable(Context context) {
		try {
			int flags = context.getApplicationInfo().flags;
			// debuggable flags.
			int debug = flags & ApplicationInfo.FLAG_DEBUGGABLE;
			if (debug != 0) {
				return true;
			}

			return false;
		} catch (Throwable e) {
			LogUtil.Logger.error(TAG, CommonUtils.stackTraceToString(e));
			return true;
		}
	}
}
