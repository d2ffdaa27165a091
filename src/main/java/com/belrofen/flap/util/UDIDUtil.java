package com.belrofen.flap.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Ids of this device.
 */
public class UDIDUtil {
	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The telephony device id where the device gives one, otherwise the Android id.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = null;
		try {
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			FLAPLog.warn(UDIDUtil.class, "No telephony device id: " + e.getMessage());
		}
		return (null == deviceId || 0 == deviceId.length()) ? getAndroidID(context) : deviceId;
	}
}
