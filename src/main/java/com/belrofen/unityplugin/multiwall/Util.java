package com.belrofen.unityplugin.multiwall;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.belrofen.flap.util.FLAPLog;
import com.belrofen.flap.util.UDIDUtil;

/**
 * Device and application facts the offer-wall managers need.
 */
public class Util {
	/**
	 * Application meta-data that holds the game's SponsorPay application id.
	 */
	public static final String SPONSORPAY_APP_ID = "SPONSORPAY_APP_ID";

	public static String getAndroidID(Context cxt) {
		return UDIDUtil.getAndroidID(cxt);
	}

	/**
	 * A stable id for this device, given to the networks as the user id.
	 */
	public static String getUDIDNew(Context cxt) {
		return UDIDUtil.getDeviceId(cxt);
	}

	public static String getSponsorPayKey(Context cxt) {
		try {
			ApplicationInfo info = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(SPONSORPAY_APP_ID);
		} catch (PackageManager.NameNotFoundException e) {
			FLAPLog.err(Util.class, "No application info: " + e.getMessage());
			return null;
		}
	}
}
