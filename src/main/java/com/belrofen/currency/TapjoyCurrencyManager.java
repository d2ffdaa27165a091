package com.belrofen.currency;

import android.content.Context;

import com.belrofen.unityplugin.multiwall.WallAgents;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

/**
 * Moves the whole Tapjoy point balance into the local balance by spending it on the server.
 */
public class TapjoyCurrencyManager extends NetworkBalanceManagerBase implements TapjoySpendPointsNotifier, TapjoyNotifier {

	//Local work fields
	private int _lastTapJoySpendRequestAmount	= 0;
	
	public TapjoyCurrencyManager(Context cxt, String apiKey, String securityKey, String fullUDID) {
		// Must run before getTapjoyConnectInstance so that an instance exists.
		TapjoyConnect.requestTapjoyConnect(cxt, apiKey, securityKey);
		TapjoyConnect tjcon = TapjoyConnect.getTapjoyConnectInstance();

		// Set User ID
		tjcon.setUserID(fullUDID);
	}
	
	public void query() {
		trace("Start query");
		
		// getTapPoints() checks the virtual currency balance
		// Logic of the callbacks is implemented in following two methods
		
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}
	
	//TapjoyNotifier
	
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		trace("Query Response(" + currencyName + "): " + pointTotal);
		
		// A spend still pending keeps its amount; the points left are moved by a later query.
		if(pointTotal > 0 && _lastTapJoySpendRequestAmount == 0) {
			//Spend all points so they can be moved into the local balance
			_lastTapJoySpendRequestAmount = pointTotal;
			trace("Start Spend Points: " + pointTotal);
			
			TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(_lastTapJoySpendRequestAmount, this);
		}
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		trace("Query Error: " + error);
	}

	//TapjoySpendPointsNotifier Protocol
	
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		trace("Spend Response(" + currencyName + "): " + _lastTapJoySpendRequestAmount + " now left " + pointTotal);

		//Add to the balance manually
		addToBalance(WallAgents.TAPJOY, _lastTapJoySpendRequestAmount);
		_lastTapJoySpendRequestAmount = 0;
	}

	@Override
	public void getSpendPointsResponseFailed(String error) {
		trace("Spend Error: " + error);

		//Reset the spend amount
		_lastTapJoySpendRequestAmount = 0;
	}
	
	// Private
	private void trace(String message) {
	}
}
