/* Stand-in for the SponsorPay SDK's CurrencyServerAbstractResponse: a currency server answer, with its error if any. */
package com.sponsorpay.sdk.android.publisher.currency;

public class CurrencyServerAbstractResponse {
	private final String errorType;
	private final String errorMessage;

	public CurrencyServerAbstractResponse(String errorType, String errorMessage) {
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
