/*
 * Stand-in for the Aarki offer-wall SDK's AarkiUserBalance (an ad service that cannot be reached here).
 * It keeps the user's Aarki account in memory, which a run sets, and answers on the main looper as
 * the SDK answers on its own: check gives the account, add changes it; an empty key, or an add that
 * would take the account below zero, gets Status.ERROR and changes nothing.
 */
package com.aarki;

import android.os.Handler;
import android.os.Looper;

public class AarkiUserBalance {
	public enum Status { OK, ERROR }

	public interface Listener {
		void onFinished(Status status, Integer balance);
	}

	private static int account = 0;

	/** Sets the user's points on the network (the run's input). */
	public static synchronized void setAccount(int points) {
		account = points;
	}

	public static synchronized int getAccount() {
		return account;
	}

	public static void check(final String apiKey, final Listener listener) {
		add(apiKey, 0, listener);
	}

	public static void add(final String apiKey, final int amount, final Listener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Status status = Status.ERROR;
				int balance;
				synchronized (AarkiUserBalance.class) {
					if (apiKey != null && apiKey.length() > 0 && account + amount >= 0) {
						account += amount;
						status = Status.OK;
					}
					balance = account;
				}
				listener.onFinished(status, balance);
			}
		});
	}
}
