package com.belrofen.flap.service.message;

/**
 * Implemented by the game to hear what the user did with a {@link FLAPMessage}.
 */
public interface FLAPMessageDelegate {
	/** Runs an APP_SPECIFIC action. */
	void handleAction(String action);

	void messageConfirmed();

	void messageCancelled();

	/** True when the game reports clicks of APP_SPECIFIC actions itself. */
	boolean handlesActionReporting();
}
