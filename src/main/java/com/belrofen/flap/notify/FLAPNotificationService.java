package com.belrofen.flap.notify;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrofen.flap.util.FLAPLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FLAPNotificationService extends IntentService 
{	
	
	private static Timer timer = null;
	
public FLAPNotificationService() 
{
	super("FLAPNotificationService");
	
	// The timer is static and shared by every instance, so it is created only once. It runs as a
	// daemon thread and never keeps the process alive.
	if(null == timer) timer = new Timer("FLAPNotificationTimer", true);
}
	
	public static void purgeNotifications()
	{
		// Cancels every pending notification; later ones are scheduled on a new timer.
		if(null != timer) { timer.cancel(); timer = new Timer("FLAPNotificationTimer", true); }
	}
	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to restart the service if its process is killed while the service is
        // started.
        return START_STICKY;
    }
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 * 
	 * This is all done on a threaded operation, so don't worry about the difference of posting to UI
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Extract the Notification; a sticky restart hands in a null intent
		Notification notification = null == intent ? null : intent.getParcelableExtra(FLAPNotificationsManager.EXTRA_NATIVE_NOTIFICATION);
		if(null == notification)
		{
			FLAPLog.err(getClass(), "Unable to process null Notification");
			return;
		}
		
		// Extract the notification slot number for this notification
		int notifySlot = intent.getIntExtra(FLAPNotificationsManager.EXTRA_NOTIFY_SLOT, 0);
		
		// Extract the time after which this chime should be scheduled
		long chimeTime = intent.getLongExtra(FLAPNotificationsManager.EXTRA_CHIME_TIME, System.currentTimeMillis());
		// With no chime time in the intent, this defaults to now. A Timer runs a task whose time
		// has already passed at once.
		Date notifyAt = new Date(chimeTime);
		
		FLAPLog.info(this.getClass(), "Scheduling notification in slot:" + notifySlot + " at " + notifyAt.toGMTString());
		
		// This returns immediately. The task fires later on the shared timer thread, not on this
		// intent's worker thread.
		timer.schedule(new FLAPNotificationTask(notifySlot, notification), notifyAt);
	}
	
	class FLAPNotificationTask extends TimerTask
	{
		int notifySlot; 
		Notification notification;
		
		FLAPNotificationTask(int notifySlot, Notification notification)
		{
			this.notifySlot = notifySlot;
			this.notification = notification;
		}
		
		@Override
		public void run() 
		{ 
			// notification.when is set from the same atTime that was used as the chime time.
			FLAPLog.info(this.getClass(), "Displaying notification in slot:" + notifySlot + " at " + (new Date(notification.when)).toGMTString());
			
		    // The notify call below replaces any notification already shown in the same slot.
		    NotificationManager mNotificationManager = (NotificationManager)getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

			// Notify the Operating System 
		    mNotificationManager.notify(notifySlot, notification);
		} 
	}
}
