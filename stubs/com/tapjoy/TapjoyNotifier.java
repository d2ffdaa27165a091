/* Stand-in for the Tapjoy SDK's TapjoyNotifier (an ad service that cannot be reached here). */
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
