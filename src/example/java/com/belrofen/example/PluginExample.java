/*
 * Runs the plugin end to end in one Robolectric test: it fills a wallet from the offer-wall
 * accounts and a local server, reports a launch, shows and confirms a message, schedules a
 * notification and opens a mail link, printing each outcome. The LocalServer replies with whatever
 * it was last given, so each step sets its answer before the call that reads it. Work the plugin
 * hands to started services runs only when PluginHost.runStartedServices is called.
 * PluginHost.await then drives the main looper until the outcome shows.
 */
package com.belrofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.aarki.AarkiUserBalance;
import com.belrofen.LocalServer;
import com.belrofen.PluginHost;
import com.belrofen.currency.CurrencyManager;
import com.belrofen.flap.email.FLAPSendEmail;
import com.belrofen.flap.notify.FLAPNotification;
import com.belrofen.flap.notify.FLAPNotificationsManager;
import com.belrofen.flap.service.launch.FLAPLaunchClient;
import com.belrofen.flap.service.launch.FLAPLaunchService;
import com.belrofen.flap.service.launch.FLAPUserInfo;
import com.belrofen.flap.service.message.FLAPMessage;
import com.belrofen.flap.service.message.FLAPMessageActionType;
import com.belrofen.flap.service.message.FLAPMessageData;
import com.belrofen.flap.service.message.FLAPMessageDelegate;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start: does Unity's part under Robolectric (the activity the game runs in, handed over as
 * UnityPlayer.currentActivity) and calls the plugin as the game's scripts would, printing what comes
 * back. The offer-wall stand-ins and a local server on 127.0.0.1 give the networks' answers.
 * Run with: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

	@Test
	public void run() throws Exception {
		Activity activity = PluginHost.startGame();
		LocalServer server = new LocalServer();
		server.serveGameServer();
		// Set before any balance check runs, so the rewards check goes to the local server.
		System.setProperty("flurry.rewards.url", server.url("/rewards/Installs"));

		// The user's accounts on the networks.
		AarkiUserBalance.setAccount(40);
		// The three accounts add up to 40 + 25 + 7.5 = 72.5, the balance awaited below.
		TapjoyConnect.setAccount(25);
		SponsorPayPublisher.earnCoins(7.5);
		// The first rewards answer has an install timestamp but no reward cookie, so it credits
		// nothing.
		server.answer(200, "{\"incentivizedInstall\":{\"installTimestamp\":\"1000\"}}");

		// Every network flag is true, so one check queries all four networks.
		CurrencyManager wallet = new CurrencyManager(activity, "Wallet", "OnBalanceChanged", true, true, true, true,
				"sp-token", "flurry-key", "aarki-app", "aarki-secret", "tapjoy-app", "tapjoy-secret");
		System.out.println("Balance at start: " + wallet.requestCurrentBalance());
		wallet.startCheckingForBalanceUpdate();
		// Besides the 72.5 credit, waits for exactly one server request, the first rewards check.
		PluginHost.await(() -> wallet.requestCurrentBalance() == 72.5f && server.requests.size() == 1);
		System.out.println("Balance after the networks (Flurry's first check only sets its baseline): " + wallet.requestCurrentBalance());

		// A newer timestamp with a cookie named reward worth 10 makes the next check credit 10, so
		// 72.5 + 10 = 82.5.
		server.answer(200, "{\"incentivizedInstall\":{\"installTimestamp\":\"2000\",\"cookie\":{\"@name\":\"reward\",\"@value\":\"10\"}}}");
		wallet.startCheckingForBalanceUpdate();
		PluginHost.await(() -> wallet.requestCurrentBalance() == 82.5f);
		System.out.println("Balance after a Flurry install: " + wallet.requestCurrentBalance());
		// 82.5 - 30 = 52.5, so the first spend succeeds; 100 is more than 52.5, so the second is
		// refused and the balance stays 52.5.
		System.out.println("Spend 30: " + wallet.consumeCurrency(30) + ", spend 100: " + wallet.consumeCurrency(100)
				+ ", balance " + wallet.requestCurrentBalance());
		// Pushes the current balance to the Unity object and method named when the wallet was
		// built.
		wallet.testCallback();

		// The launch report's answer; its tag attribute is what the A/B tag line below prints.
		server.answer(200, "<result success=\"true\" type=\"none\" tag=\"B\"/>");
		final AtomicReference<String> launch = new AtomicReference<String>();
		// The report goes through a started service, so nothing is sent until runStartedServices
		// creates and starts it.
		new FLAPLaunchService().reportLaunch(Collections.singletonMap("launches", 1), new FLAPLaunchClient() {
			@Override
			public void launchReported() { launch.set("reported"); }

			@Override
			public void launchReportFailed(Exception e) { launch.set("failed: " + e); }
		});
		PluginHost.runStartedServices();
		// Either callback sets launch, so the wait ends on success or failure.
		PluginHost.await(() -> null != launch.get());
		System.out.println("Launch " + launch.get() + ": " + server.lastRequest());
		System.out.println("A/B tag: " + FLAPUserInfo.getInstance().getCurrentABTag());

		FLAPMessageData data = new FLAPMessageData();
		data.titleString = "New levels";
		data.textString = "Ten new levels are waiting.";
		data.actionType = FLAPMessageActionType.APP_SPECIFIC;
		data.action = "open:levels";
		data.confirmString = "Play";
		data.cancelString = "Later";
		// In seconds, not milliseconds: now plus two days, one hour and one minute.
		data.expiresUnixTimestamp = System.currentTimeMillis() / 1000 + 2 * 86400 + 3600 + 60;
		data.clickURI = "http://services.example/message/click.php?id=1";
		FLAPMessage message = new FLAPMessage(data);
		message.setMessageDelegate(new FLAPMessageDelegate() {
			public void handleAction(String action) { System.out.println("Message action: " + action); }
			public void messageConfirmed() { System.out.println("Message confirmed"); }
			public void messageCancelled() { System.out.println("Message cancelled"); }
			// Returning false leaves reporting of the APP_SPECIFIC click to the plugin, which is
			// why a click request is awaited below.
			public boolean handlesActionReporting() { return false; }
		});
		message.show(activity);
		// Runs the posted work so the dialog is built before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Message shown: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		// The positive button is the confirm choice; the click report it queues needs
		// runStartedServices to be sent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PluginHost.runStartedServices();
		PluginHost.await(() -> server.lastRequest().contains("click.php"));
		System.out.println("Click reported: " + server.lastRequest());

		FLAPNotification notification = new FLAPNotification();
		notification.title = "Energy full";
		notification.text = "Come back and play";
		// Unlike the message's expiry, this time is in milliseconds, one second ahead.
		notification.atTime = System.currentTimeMillis() + 1000;
		// The returned slot is also the notification id used to find it in the
		// NotificationManager.
		int slot = FLAPNotificationsManager.getInstance().newNotification(notification);
		PluginHost.runStartedServices();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until the system NotificationManager holds a notification in that slot.
		PluginHost.await(() -> null != shadowOf(notifications).getNotification(slot));
		System.out.println("Notification in slot " + slot + ": "
				+ shadowOf(notifications).getNotification(slot).extras.getCharSequence(Notification.EXTRA_TITLE));

		FLAPSendEmail.sendMailto("mailto:support@game.example?subject=Hello");
		// The mail intent is started on the game's activity, so its shadow holds it.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		System.out.println("Mail: " + mail.getAction() + " " + mail.getDataString());
		// stop also clears the proxy properties, so later HTTP calls in the same JVM are not sent
		// to a closed port.
		server.stop();
	}
}
