package com.belrofen.flap.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the game's activity, the application and the device, as the services report them.
 */
public class FLAPUtil {
	/**
	 * The activity the game runs in.
	 */
	public static Activity getRootActivity() {
		return UnityPlayer.currentActivity;
	}

	public static String getPackageName() {
		return getRootActivity().getPackageName();
	}

	public static String getUDID() {
		return UDIDUtil.getDeviceId(getRootActivity());
	}

	public static String getAppID() {
		return getPackageName();
	}

	public static String getAppVersion() {
		try {
			return getRootActivity().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			FLAPLog.err(FLAPUtil.class, "No package info: " + e.getMessage());
			return "";
		}
	}

	/**
	 * The mobile network (MCC and MNC) the device is on; empty without one.
	 */
	public static String getNID() {
		TelephonyManager tm = (TelephonyManager) getRootActivity().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperator();
	}

	public static String getTimezone() {
		return TimeZone.getDefault().getID();
	}

	public static String getHardware() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getOS() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
