/*
 * Fetches SponsorPay currency deltas and credits them to the shared balance under the SponsorPay
 * wall. query cancels any queued request, then posts a runnable on a main-thread handler that asks
 * the SponsorPay publisher for new coins, with this object as the listener. The server replies
 * through the listener callbacks. A nonzero delta cancels queued requests and is added to the
 * balance, while errors are only traced.
 */
package com.belrofen.currency;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrofen.unityplugin.multiwall.WallAgents;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;

public class SponsorPayCurrencyManager extends NetworkBalanceManagerBase implements SPCurrencyServerListener {

	private String _spSecretToken	= null;
	private String _spApplicationId	= null;
	
	private static int[] currencyCheckDelaysMin = { 2, 5, 10 };
	/**
	 * Static, so every instance shares this index; cancelPendingRequestsForBalanceUpdate resets it
	 * to 0.
	 */
	private static int nextCurrencyCheckDelayIndex = 0;
	
	private Context _context = null;
	private String _fullId = null;

	private Handler _mainThreadHandler	= new Handler(Looper.getMainLooper());
	
	/**
	 * A single Runnable instance, so removeCallbacks in cancelPendingRequestsForBalanceUpdate
	 * removes exactly the posts made by sendRequestForBalanceUpdateWithDelay.
	 */
	private Runnable sendUpdateBalanceRequestRunnable = new Runnable() {
		public void run() {
			trace("sending request");
			trace(_spSecretToken + ":::" + _spApplicationId);
			SponsorPayPublisher.requestNewCoins(_context, _fullId, SponsorPayCurrencyManager.this, null, _spSecretToken, _spApplicationId);
		}
	};
	
	public SponsorPayCurrencyManager(Context cxt, String fullId, String appId, String secretToken) {
		_fullId 			= fullId;
		_spApplicationId	= appId;
		_spSecretToken		= secretToken;
		
		_context            = cxt;
	}

	// NetworkBalanceManagerBase overrides
	
	@Override
	public void query() {
		super.query();
		
		// Cancelling first drops any queued request and resets the index to 0, so the scheduling
		// call below finds the index under the array length of 3 and posts immediately.
		cancelPendingRequestsForBalanceUpdate();
		scheduleNextRequestForCheckingBalanceUpdate();
	}
	
	// Internal
	private boolean scheduleNextRequestForCheckingBalanceUpdate() {
		
		trace("scheduleNextRequestForCheckingBalanceUpdate.nextCurrencyCheckDelayIndex = " + nextCurrencyCheckDelayIndex);
		
		boolean ret				= false;
		
		// Once the index reaches the length of currencyCheckDelaysMin, nothing is posted and false
		// is returned.
		if(nextCurrencyCheckDelayIndex >= currencyCheckDelaysMin.length) {
			cancelPendingRequestsForBalanceUpdate();
		} else {
			sendRequestForBalanceUpdateWithDelay(0);
			
			ret = true;
		}
		
		return ret;
	}
	
	public void sendRequestForBalanceUpdateWithDelay(long delay) {
		trace("sendRequestForBalanceUpdateWithDelay: " + delay);
		
		// The delay is in milliseconds, and the runnable runs on the main looper whatever thread
		// calls this.
		_mainThreadHandler.postDelayed(sendUpdateBalanceRequestRunnable, delay);
	}
	
	public void cancelPendingRequestsForBalanceUpdate() {
		trace("cancelling pending requests for balance update");
		
		_mainThreadHandler.removeCallbacks(sendUpdateBalanceRequestRunnable);
		nextCurrencyCheckDelayIndex = 0;
	}
	
	private void trace(String message) {
	}
	
	// SPCurrencyServerListener Protocol Methods

	@Override
	public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response) {
		float delta = (float) response.getDeltaOfCoins();
		
		trace("SP currency delta received with value: " + delta);
		
		// A zero delta leaves queued requests in place and adds nothing to the balance.
		if (delta != 0) {
			cancelPendingRequestsForBalanceUpdate();
			
			// Add to balance
			addToBalance(WallAgents.SPONSOR_PAY, delta);
		}
	}

	@Override
	public void onSPCurrencyServerError(CurrencyServerAbstractResponse response) {
		trace("SP currency server error: " + response.getErrorType() + " " + response.getErrorMessage());
	}
}
