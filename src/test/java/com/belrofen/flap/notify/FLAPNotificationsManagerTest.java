/*
 * Tests that FLAPNotificationsManager posts a scheduled notification into the slot whose id it
 * returns. Each test builds a notification due half a second ahead and hands it to the singleton
 * manager. The test then runs PluginHost's started services and polls the shadow
 * NotificationManager until that slot carries the expected title. Ids handed out count up by one,
 * and setting a notification on a slot already in use replaces the notification there.
 */
package com.belrofen.flap.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrofen.PluginHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FLAPNotificationsManagerTest {
	private Activity activity;
	private ShadowNotificationManager shown;

	@Before
	public void setUp() {
		activity = PluginHost.startGame();
		shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static FLAPNotification notification(String title) {
		FLAPNotification n = new FLAPNotification();
		n.tickerText = "Come back";
		n.title = title;
		n.text = "Your energy is full";
		// Due 500 ms ahead, so it fires almost at once; the first test expects the posted
		// notification's when to equal exactly this value.
		n.atTime = System.currentTimeMillis() + 500;
		return n;
	}

	/**
	 * Waits on the title, not only on the slot being filled, so the replacement test blocks until
	 * the second notification has taken the slot.
	 */
	private Notification awaitShown(int slot, String title) throws Exception {
		PluginHost.runStartedServices();
		PluginHost.await(() -> null != shown.getNotification(slot)
				&& title.equals(String.valueOf(shown.getNotification(slot).extras.getCharSequence(Notification.EXTRA_TITLE))));
		return shown.getNotification(slot);
	}

	@Test
	public void notificationShowsInItsSlotAtItsTime() throws Exception {
		FLAPNotification n = notification("Energy");
		int id = FLAPNotificationsManager.getInstance().newNotification(n);
		assertEquals(id, n.notificationId);
		Notification notified = awaitShown(id, "Energy");
		assertEquals(n.atTime, notified.when, 0);
		assertEquals("Your energy is full", notified.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("notification_icon", activity.getResources().getResourceEntryName(notified.icon));
		// The next new notification gets the following id, here id + 1.
		assertEquals(id + 1, FLAPNotificationsManager.getInstance().newNotification(notification("Next")));
	}

	@Test
	public void settingAShownSlotReplacesItsNotification() throws Exception {
		FLAPNotification first = notification("First");
		int id = FLAPNotificationsManager.getInstance().newNotification(first);
		awaitShown(id, "First");
		FLAPNotification second = notification("Second");
		second.notificationId = id;
		FLAPNotificationsManager.getInstance().setNotification(second);
		awaitShown(id, "Second");
		// Only one notification is left, because the second one reused the first one's slot.
		assertEquals(1, shown.size());
	}
}
