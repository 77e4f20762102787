package com.symevio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * What the ad request tells of the device. An identifier that needs a permission the app
 * lacks reads as "", so that a request is never cut short.
 */
public class DeviceUtil {

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Asks about the app's own package, so this branch only keeps the "" rule.
			return "";
		}
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getPhoneManuf() {
		return Build.MANUFACTURER;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getDeviceOrc(Context context) {
		// One of the Configuration.ORIENTATION_* values.
		return context.getResources().getConfiguration().orientation;
	}

	public static boolean isTablet(Context context) {
		// Screen size values ascend, so both LARGE and XLARGE count as a tablet.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The carrier's name. */
	public static String getPhoneType(Context context) {
		// Needs no permission, so no SecurityException is caught here.
		return telephony(context).getNetworkOperatorName();
	}

	public static String getIMSI(Context context) {
		try {
			// Only a SecurityException becomes "". A null from the platform is passed on as null.
			return telephony(context).getSubscriberId();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getIccid(Context context) {
		try {
			return telephony(context).getSimSerialNumber();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getDeviceIMEI(Context context) {
		try {
			return telephony(context).getDeviceId();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getDeviceId(Context context) {
		// ANDROID_ID needs no permission, so nothing is caught.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getMac(Context context) {
		try {
			// The WifiManager is taken from the application context, so it holds no reference to
			// an Activity.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getSysLanauage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
