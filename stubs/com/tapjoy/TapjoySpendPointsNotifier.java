/* Stand-in for the Tapjoy SDK's TapjoySpendPointsNotifier (an ad service that cannot be reached here). */
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
