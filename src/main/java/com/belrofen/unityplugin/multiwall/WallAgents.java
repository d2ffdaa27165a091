package com.belrofen.unityplugin.multiwall;

/**
 * The offer-wall networks that credit the local currency.
 */
public enum WallAgents {
	FLURRY("Flurry"),
	AARKI("Aarki"),
	TAPJOY("Tapjoy"),
	SPONSOR_PAY("SponsorPay");

	private final String _name;

	WallAgents(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
