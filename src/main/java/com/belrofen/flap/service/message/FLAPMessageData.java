package com.belrofen.flap.service.message;

/**
 * The content of a {@link FLAPMessage}, filled in by the game.
 */
public class FLAPMessageData {
	public String placement;
	public FLAPMessageStyle style = FLAPMessageStyle.TEXT;
	public FLAPMessageActionType actionType = FLAPMessageActionType.NONE;
	/** The address to open, or what the delegate is handed for APP_SPECIFIC. */
	public String action;
	public String titleString;
	public String textString;
	/** Address of the image of an IMAGE message. */
	public String imageURI;
	public String confirmString;
	public String cancelString;
	/** Seconds since 1970; 0 for a message that does not expire. */
	public long expiresUnixTimestamp;
	/** Runs the action as soon as the message shows. */
	public boolean forceAction;
	/** Addresses that views and clicks are reported to. */
	public String viewURI;
	public String clickURI;
}
