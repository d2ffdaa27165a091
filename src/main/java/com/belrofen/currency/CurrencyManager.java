/*
 * Keeps one float coin balance in private SharedPreferences and fills it from up to four
 * offer-wall managers chosen by constructor flags. Each manager is handed this object through
 * setManager and reports earnings via addToCurrency. startCheckingForBalanceUpdate polls the
 * managers on the main thread. Every balance write commits first and then sends the new value, as
 * a string, to a Unity listener.
 */
package com.belrofen.currency;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.belrofen.unityplugin.multiwall.Util;
import com.belrofen.unityplugin.multiwall.WallAgents;
import com.unity3d.player.UnityPlayer;

public class CurrencyManager implements ICurrency {
	
	private final static String PREFERENCES_FILE_NAME = "currencyState";
	private final static String BALANCE_KEY = "currencyBalance";
	
	private Context _context = null;
	
	private SharedPreferences _preferences = null;
	
	private FlurryBalanceManager _flurryManager = null;
	private AarkiCurrencyManager _aarkiManager = null;
	private TapjoyCurrencyManager _tapjoyManager = null;
	private SponsorPayCurrencyManager _sponsorpayManager = null;
	
	private String _deviceId = null;
	private String _fullId = null;
	
	private String _listenerComponent = null;
	private String _listenerMethod = null;

	public CurrencyManager(			
			Context cxt, 
			String listenerComponent, String listenerMethod,
			boolean enableFlurry, boolean enableTapjoy, boolean enableAarki, boolean enableSponsorPay,
			String sponsorPaySecretToken, String flurryKey, 
			String aarkiApp, String aarkiSecret, String tapjoyApp, String tapjoySecret) {
		
		_context = cxt;
		
		// The Android id goes only to Flurry, while the fuller id is shared by Aarki, Tapjoy and
		// SponsorPay.
		_deviceId = Util.getAndroidID(_context);
		_fullId = Util.getUDIDNew(_context);
		
		// This is opened before the managers are built because Flurry receives this same
		// preferences object.
		_preferences = _context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		_listenerComponent = listenerComponent;
		_listenerMethod = listenerMethod;
		// A disabled network stays null, and the null checks in startCheckingForBalanceUpdate
		// depend on that.
		if (enableFlurry) {
			_flurryManager = new FlurryBalanceManager(_preferences, _deviceId, flurryKey);
			_flurryManager.setManager(this);
		} else {
			_flurryManager = null;
		}
		if (enableAarki) {
			_aarkiManager = new AarkiCurrencyManager(_context, aarkiApp, aarkiSecret, _fullId);
			_aarkiManager.setManager(this);
		} else {
			_aarkiManager = null;
		}
		if (enableTapjoy) {
			_tapjoyManager = new TapjoyCurrencyManager(_context, tapjoyApp, tapjoySecret, _fullId);
			_tapjoyManager.setManager(this);
		} else {
			_tapjoyManager = null;
		}
		if (enableSponsorPay) {
			_sponsorpayManager = new SponsorPayCurrencyManager(_context, _fullId, Util.getSponsorPayKey(cxt), sponsorPaySecretToken);
			_sponsorpayManager.setManager(this);
		} else {
			_sponsorpayManager = null;
		}
	}
	
	public void startCheckingForBalanceUpdate() {
		trace("Starting coin check");
	    
	    Handler _threadHandler = new Handler(Looper.getMainLooper());
	    // All four queries run in one posted runnable, in the order SponsorPay, Tapjoy, Aarki,
	    // Flurry.
	    _threadHandler.post(new Runnable() {
	        public void run() {
	        	if ( _sponsorpayManager != null  ) {
	        		_sponsorpayManager.query(); 
	        	}
	        	if ( _tapjoyManager != null  ) {
	        		_tapjoyManager.query();
	        	}
	        	if ( _aarkiManager != null  ) {
	        		_aarkiManager.query();
	        	}
	        	if ( _flurryManager != null  ) {
	        		_flurryManager.query();
	        	}
	        }
	    });
	}
	
	public float requestCurrentBalance() {
		float balance = getBalance();
		trace("unity trequesting balance: " + balance);

		return balance;
	}
	
	public boolean consumeCurrency(float amount) {
		float existingBalance = getBalance();
		
		trace("Consuming Coins");
		trace("Consuming: " + amount + ", Have: " + existingBalance);	
		
		// With a balance of 10, consuming 10 leaves 0 and returns true. Consuming 0 or 10.5
		// returns false and leaves the stored balance unchanged.
		if ( amount > 0 && amount <= existingBalance ) {
			float updatedBalance = existingBalance - amount;
			setBalance( updatedBalance );
			trace(String.format("%f currency consumed. new balance is %f", amount, updatedBalance));
			return true;
		} else {
			trace("failed to consume coins");
			return false;
		}
	}
	
	
	/**
	 * Sends the current stored balance to Unity without changing it.
	 */
	public void testCallback(){
		balanceChanged();
	}
	
	
	@Override
	public void addToCurrency(WallAgents agent, float amount ) {
		trace( agent.getName() + " adding to balance: " + amount );
		addToBalance( amount );
	}
	
	private float addToBalance(float amount) {
		float existingBalance = getBalance();
		// A zero amount skips both the write and the notification. A negative amount is applied as
		// it is, with no floor at zero.
		if ( amount != 0 ) {
			existingBalance += amount;
			setBalance( existingBalance );
			trace(String.format("%f Jerk Coins added to balance. Current balance is %f", amount, existingBalance));
		}
		return existingBalance;
	}
	
	private float getBalance() {
		// Returns 0 when no balance has been stored yet.
		return _preferences.getFloat(BALANCE_KEY, 0);
	}
	
	private void setBalance(float amount) {
		SharedPreferences.Editor prefsEditor = _preferences.edit();
		prefsEditor.putFloat(BALANCE_KEY, amount);
		// commit writes synchronously before balanceChanged reads the value back to send it.
		prefsEditor.commit();
		
		balanceChanged();
	}
	
	private void balanceChanged() {
		trace("Blance Changed");
		// With no listener method, nothing is sent. The listener component is not checked.
		if (_listenerMethod != null)
		{	
			trace("Calling unity");
			try 
			{
				float currentBalance = getBalance();
			    String amount = String.valueOf(currentBalance);
			    
		    	// The value is sent through String.valueOf, so 12.5f arrives as "12.5".
		    	UnityPlayer.UnitySendMessage(_listenerComponent, _listenerMethod, amount);
			} catch (Exception e) {
				trace( "attempt to call unity failed" + e.getMessage() );
			}
		}
	}

	
	private void trace( String str ) {
	}
}
