/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect (an ad service that cannot be reached here). It keeps the
 * user's Tapjoy points in memory, which a run sets, and answers on the main looper as the SDK answers
 * on its own: getTapPoints gives the total, spendTapPoints lowers it; an empty app id, or a spend
 * larger than the total, gets the failure callback and changes nothing.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapjoyConnect {
	private static final String CURRENCY_NAME = "Points";
	private static TapjoyConnect instance;
	private static int account = 0;

	private final String appId;
	private String userId;

	private TapjoyConnect(String appId) {
		this.appId = appId;
	}

	/** Sets the user's points on the network (the run's input). */
	public static synchronized void setAccount(int points) {
		account = points;
	}

	public static synchronized int getAccount() {
		return account;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect(appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String id) {
		userId = id;
	}

	public void getTapPoints(final TapjoyNotifier notifier) {
		post(new Runnable() {
			public void run() {
				if (!connected()) {
					notifier.getUpdatePointsFailed("Failed to connect: no app id");
				} else {
					notifier.getUpdatePoints(CURRENCY_NAME, getAccount());
				}
			}
		});
	}

	public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
		post(new Runnable() {
			public void run() {
				int left;
				synchronized (TapjoyConnect.class) {
					if (!connected() || amount < 0 || amount > account) {
						left = -1;
					} else {
						account -= amount;
						left = account;
					}
				}
				if (left < 0) {
					notifier.getSpendPointsResponseFailed("Failed to spend points: " + amount);
				} else {
					notifier.getSpendPointsResponse(CURRENCY_NAME, left);
				}
			}
		});
	}

	private boolean connected() {
		return appId != null && appId.length() > 0;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
