package com.belrofen.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrofen.flap.FLAPPersistence;
import com.belrofen.flap.util.FLAPLog;

/**
 * Keeps the referrer of the store's INSTALL_REFERRER broadcast for the next launch report.
 */
public class InstallReceiver extends BroadcastReceiver {
	public static final String INSTALL_REFERER = "INSTALL_REFERER";

	/**
	 * The store the referrer is kept in, named by the application's package.
	 */
	public static FLAPPersistence getPersistence(Context context, String name) {
		return new FLAPPersistence(context, name);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		FLAPLog.info(getClass(), "Install referrer: " + referrer);
		FLAPPersistence persistence = getPersistence(context, context.getPackageName());
		persistence.setValue(INSTALL_REFERER, referrer);
		persistence.save();
	}
}
