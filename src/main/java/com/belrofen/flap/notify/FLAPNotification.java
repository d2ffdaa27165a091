package com.belrofen.flap.notify;

/**
 * A local notification, filled in by the game and scheduled by {@link FLAPNotificationsManager}.
 */
public class FLAPNotification {
	/** The slot it shows in; newNotification sets it. */
	public int notificationId;
	public String tickerText;
	public String title;
	public String text;
	/** When it shows, in milliseconds since 1970. */
	public long atTime;
}
