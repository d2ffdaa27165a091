/*
 * Moves coins earned on Aarki into the local wallet. The constructor registers the user id and app
 * on the main thread. query then reads the remote Aarki balance, asks Aarki to subtract all of it,
 * and only when that succeeds credits the same amount through the inherited addToBalance under the
 * AARKI agent. The security key is used only for registration, and the API key for both balance
 * calls.
 */
package com.belrofen.currency;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aarki.AarkiContact;
import com.aarki.AarkiUserBalance;
import com.belrofen.unityplugin.multiwall.WallAgents;

public class AarkiCurrencyManager extends NetworkBalanceManagerBase {
	private String _apiKey = null;
	private String _securityKey = null;

	public AarkiCurrencyManager(
			final Context cxt, 
			String apiKey, String securityKey, final String fullUDID) {
				
		_apiKey = apiKey;
		_securityKey = securityKey;		
		
		// Registration is posted to the main looper, so it runs later on the main thread rather
		// than inside the constructor.
		Handler _mainThreadHandler = new Handler(Looper.getMainLooper());
		_mainThreadHandler.post(new Runnable() {
			public void run() {
				AarkiContact.setUserId(fullUDID);
				AarkiContact.registerApp(cxt, _securityKey, null);
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.belrofen.currency.NetworkBalanceManagerBase#query()
	 */
	@Override
	public void query() {
		super.query();
		
		trace( "Start query" );
		AarkiUserBalance.check(_apiKey, new AarkiUserBalance.Listener() {
		    @Override
		    public void onFinished(AarkiUserBalance.Status status, Integer balance) {
		    	if ( status == AarkiUserBalance.Status.OK ) {
		    		trace( "balance checked status: ok"  );
		    		trace( "balance checked balance: " + balance  );
		    		// A zero or negative remote balance skips the withdrawal, so nothing is
		    		// credited.
		    		if ( balance > 0 ) {
		    			// withdraw the whole remote balance and credit it locally on success
		    			final int withdrawalAmount = balance;
		    			trace( "requesting withdrawl of " + withdrawalAmount );
		    			// The amount is captured before the call, so the local credit uses the
		    			// figure that was withdrawn, not the balance this callback reports. For
		    			// example, a remote balance of 40 is added as -40, and then 40 is
		    			// credited.
		    			AarkiUserBalance.add(_apiKey, -withdrawalAmount, new AarkiUserBalance.Listener() {
		    			    @Override
		    			    public void onFinished(AarkiUserBalance.Status status, Integer balance) {
		    			    	if ( status == AarkiUserBalance.Status.OK ) {
		    			    		trace( "withdrawl success"  );
		    			    		addToBalance(WallAgents.AARKI, withdrawalAmount );
		    			    	} else {
		    			    		// On failure nothing is credited, so the remote coins stay on
		    			    		// the server and are found again by the next query.
		    			    		trace( "withdrawl error"  );
		    			    	}
		    			    }
		    			});    			    
		    		}
		    	} else {
		    		trace( "balance checked status: error"  );
		    	}
		    }
		});
	}

	private void trace( String str ) {
	}

}
