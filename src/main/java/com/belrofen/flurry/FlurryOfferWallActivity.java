package com.belrofen.flurry;

/**
 * The game's Flurry offer-wall settings that the balance check reads.
 */
public class FlurryOfferWallActivity {
	/**
	 * The game's Flurry API access code; replace it with the game's own.
	 */
	public static final String kApiAccessKey = "YOUR_FLURRY_API_ACCESS_CODE";

	/**
	 * Name of the install cookie that carries the coins an install earns.
	 */
	public static final String kRewardCookieName = "reward";
}
