/*
 * Stand-in for the SponsorPay SDK's SponsorPayPublisher (an ad service that cannot be reached here). It
 * keeps the coins the user has earned on the network and not yet been given, which a run sets, and
 * answers requestNewCoins on the main looper as the SDK's currency server does: the delta since the
 * last request, after which the delta is zero; an empty application id or security token gets the
 * server's error answer.
 */
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;

public class SponsorPayPublisher {
	private static double unpaidCoins = 0;

	/** Adds coins the user earned on the network (the run's input). */
	public static synchronized void earnCoins(double coins) {
		unpaidCoins += coins;
	}

	public static synchronized double getUnpaidCoins() {
		return unpaidCoins;
	}

	public static void requestNewCoins(Context context, String userId, final SPCurrencyServerListener listener,
			String transactionId, final String securityToken, final String applicationId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (isEmpty(applicationId) || isEmpty(securityToken)) {
					listener.onSPCurrencyServerError(new CurrencyServerAbstractResponse("INVALID_REQUEST",
							"application id and security token are required"));
					return;
				}
				double delta;
				synchronized (SponsorPayPublisher.class) {
					delta = unpaidCoins;
					unpaidCoins = 0;
				}
				listener.onSPCurrencyDeltaReceived(new CurrencyServerDeltaOfCoinsResponse(delta));
			}
		});
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
