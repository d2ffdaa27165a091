/*
 * Builds a system Notification from a FLAPNotification and hands it, together with its slot number
 * and chime time, to FLAPNotificationService, which holds it on a timer until that time.
 * newNotification numbers each notification before passing it to setNotification. The extra keys
 * declared here are the same ones the service reads back from the intent. Purging is passed on to
 * the service's timer.
 */
package com.belrofen.flap.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.belrofen.flap.util.FLAPLog;
import com.belrofen.flap.util.FLAPUtil;

/**
 * Manages the scheduling of {@link FLAPNotification}s.
 */
public class FLAPNotificationsManager 
{
	/**
	 * Package-private so that FLAPNotificationService reads back exactly the keys that are written
	 * here.
	 */
	static final String EXTRA_NOTIFY_SLOT = "NOTIFY_SLOT";
	static final String EXTRA_CHIME_TIME = "CHIME_TIME";
	static final String EXTRA_NATIVE_NOTIFICATION = "NATIVE_NOTIFICATION";

	// Singleton
	private FLAPNotificationsManager() {}
	
	private static FLAPNotificationsManager instance = new FLAPNotificationsManager();
		
	public static FLAPNotificationsManager getInstance()
	{
		return instance;
	}

	/**
	 * Last id handed out. It starts at 0, so the first notification gets slot 1 and the second
	 * gets slot 2.
	 */
	private int currNotificationId=0;
	
	public void purgeNotifications() 
	{
		FLAPLog.info(this.getClass(), "Purging all notifications");
		FLAPNotificationService.purgeNotifications();
	}
	
	/**
	 * Assigns the next id, schedules the notification and returns that id. Calling setNotification
	 * again with the same notificationId posts to the same slot, which replaces the earlier
	 * notification.
	 */
	public int newNotification( FLAPNotification notification )
	{
		notification.notificationId = ++currNotificationId;
		setNotification(notification);
		return currNotificationId;
	}

	public void setNotification(FLAPNotification notification)
	{
		Activity app = FLAPUtil.getRootActivity();
		Context context = app.getApplicationContext();
		Resources res = app.getResources();
		
		// An id of 0 means the app package has no drawable by that name. Only a warning is logged,
		// and scheduling goes on with 0 as the icon.
		int icon = res.getIdentifier("notification_icon", "drawable", FLAPUtil.getPackageName());
		if(0 == icon)
		{
			FLAPLog.warn(FLAPNotificationsManager.class, "Missing resource 'drawable.notification_icon' check you have one in Assets/Plugins/Android/res");
		}
		
		Notification nativeNotification = new Notification(icon, notification.tickerText, notification.atTime);
		
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setComponent( FLAPUtil.getRootActivity().getComponentName() );
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// Tapping the notification brings up the root activity the way the launcher would, through
		// this MAIN/LAUNCHER intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// What setLatestEventInfo set before it left the SDK: the content intent, title and text.
		nativeNotification.contentIntent = contentIntent;
		nativeNotification.extras.putCharSequence(Notification.EXTRA_TITLE, notification.title);
		nativeNotification.extras.putCharSequence(Notification.EXTRA_TEXT, notification.text);

		// Hand the notification to the service that schedules it
		Intent i = new Intent(context, FLAPNotificationService.class);

		i.putExtra(EXTRA_NATIVE_NOTIFICATION, nativeNotification);
		i.putExtra(EXTRA_NOTIFY_SLOT, notification.notificationId);
		i.putExtra(EXTRA_CHIME_TIME, notification.atTime);

		// startService queues the intent for onHandleIntent on the service's worker thread, so
		// this returns before the notification is scheduled.
		app.startService(i);
	}
}
