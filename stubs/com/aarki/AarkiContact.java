/*
 * Stand-in for the Aarki offer-wall SDK's AarkiContact (an ad service that cannot be reached here).
 * Only the members the plugin calls; it remembers the user and the registered app.
 */
package com.aarki;

import android.content.Context;

public class AarkiContact {
	static String userId;
	static String securityKey;

	public static void setUserId(String id) {
		userId = id;
	}

	public static void registerApp(Context context, String key, String placementId) {
		securityKey = key;
	}
}
