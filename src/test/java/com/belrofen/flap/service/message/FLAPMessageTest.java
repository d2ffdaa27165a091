/*
 * Tests FLAPMessage, which turns a FLAPMessageData into an AlertDialog and reports views and
 * clicks as GET requests to its view and click addresses on a LocalServer. Each test shows the
 * dialog, drains the main looper and reads the latest dialog from ShadowAlertDialog. Delegate
 * calls are recorded in order in told, so the tests can check which callbacks ran and in what
 * order. Further tests cover the expiry line, the long-text and image bodies, and FLAPSendEmail's
 * mailto intent.
 */
package com.belrofen.flap.service.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrofen.LocalServer;
import com.belrofen.PluginHost;
import com.belrofen.flap.email.FLAPSendEmail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FLAPMessageTest {
	private Activity activity;
	private LocalServer server;
	private final List<String> told = new ArrayList<String>();

	/**
	 * handlesActionReporting returns false; with that, the tests expect the message to send its
	 * own view and click requests.
	 */
	private final FLAPMessageDelegate delegate = new FLAPMessageDelegate() {
		public void handleAction(String action) { told.add("action " + action); }
		public void messageConfirmed() { told.add("confirmed"); }
		public void messageCancelled() { told.add("cancelled"); }
		public boolean handlesActionReporting() { return false; }
	};

	@Before
	public void setUp() throws Exception {
		activity = PluginHost.startGame();
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private FLAPMessageData data(FLAPMessageActionType actionType, String action) {
		FLAPMessageData data = new FLAPMessageData();
		data.actionType = actionType;
		data.action = action;
		data.titleString = "News";
		data.textString = "A new level";
		data.confirmString = "Open";
		data.cancelString = "Later";
		// Both addresses point at the local server, and /message/view and /message/click are the
		// paths the tests expect to arrive.
		data.viewURI = server.url("/message/view?id=7");
		data.clickURI = server.url("/message/click?id=7");
		return data;
	}

	private AlertDialog show(FLAPMessageData data) {
		FLAPMessage message = new FLAPMessage(data);
		message.setMessageDelegate(delegate);
		message.show(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// Read after idling, because the dialog appears only once the main looper has run.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reports are sent from started services, so those are run and the test polls until at least
	 * count requests have arrived.
	 */
	private void awaitRequests(int count) throws Exception {
		PluginHost.runStartedServices();
		PluginHost.await(() -> server.requests.size() >= count);
	}

	/**
	 * The expiry text is the body layout's last child. Callers add 600 seconds beyond the boundary
	 * they target, so time spent in the test cannot push the count down a step.
	 */
	private String expiryLine(long secondsLeft) {
		FLAPMessageData data = data(FLAPMessageActionType.NONE, null);
		data.expiresUnixTimestamp = System.currentTimeMillis() / 1000 + secondsLeft;
		LinearLayout body = (LinearLayout) shadowOf(show(data)).getView();
		return ((TextView) body.getChildAt(body.getChildCount() - 1)).getText().toString();
	}

	@Test
	public void confirmingABrowserMessageOpensItsAddress() {
		AlertDialog dialog = show(data(FLAPMessageActionType.EXTERNAL_BROWSER, "http://game.example/offer"));
		assertEquals("News", shadowOf(dialog).getTitle());
		assertEquals("A new level", shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://game.example/offer", opened.getDataString());
		// A browser action opens a VIEW intent without calling handleAction; only "confirmed" is
		// recorded.
		assertEquals("[confirmed]", told.toString());
	}

	@Test
	public void appSpecificActionGoesToTheDelegateAndIsReportedAsAClick() throws Exception {
		click(show(data(FLAPMessageActionType.APP_SPECIFIC, "open:shop")), DialogInterface.BUTTON_POSITIVE);
		// An app-specific action reaches the delegate before "confirmed", and the click report
		// follows.
		assertEquals("[action open:shop, confirmed]", told.toString());
		awaitRequests(1);
		assertEquals("GET /message/click?id=7 ", server.requests.get(0));
	}

	@Test
	public void cancellingReportsAView() throws Exception {
		// Cancelling reports a view, not a click.
		click(show(data(FLAPMessageActionType.APP_SPECIFIC, "open:shop")), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[cancelled]", told.toString());
		awaitRequests(1);
		assertEquals("GET /message/view?id=7 ", server.requests.get(0));
	}

	@Test
	public void viewsAndClicksAreReported() throws Exception {
		FLAPMessage message = new FLAPMessage(data(FLAPMessageActionType.NONE, null));
		message.reportView();
		message.reportClick();
		awaitRequests(2);
		assertTrue(server.requests.contains("GET /message/view?id=7 "));
		assertTrue(server.requests.contains("GET /message/click?id=7 "));
	}

	@Test
	public void forcedActionRunsOnce() {
		FLAPMessageData data = data(FLAPMessageActionType.APP_SPECIFIC, "gift");
		data.forceAction = true;
		AlertDialog dialog = show(data);
		// A forced action runs as soon as the dialog shows, and confirming afterwards does not run
		// it again.
		assertEquals("[action gift]", told.toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("[action gift, confirmed]", told.toString());
	}

	@Test
	public void onlyLabelledButtonsShow() {
		FLAPMessageData data = data(FLAPMessageActionType.NONE, null);
		data.confirmString = null;
		AlertDialog dialog = show(data);
		// With confirmString null the positive button is hidden, while the labelled negative one
		// stays visible.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void expiryLineCountsDaysAndHours() {
		// 2 days, 3 hours and 10 minutes reads as "2 days, 3 hours", and one of each uses the
		// singular forms. Half an hour left gives "Expires soon!".
		assertEquals("Expires in 2 days, 3 hours!", expiryLine(2 * 86400 + 3 * 3600 + 600));
		assertEquals("Expires in 1 day, 1 hour!", expiryLine(86400 + 3600 + 600));
		assertEquals("Expires soon!", expiryLine(1800));
	}

	@Test
	public void longTextAndImagesAreTheBody() throws Exception {
		FLAPMessageData data = data(FLAPMessageActionType.NONE, null);
		data.style = FLAPMessageStyle.LONG;
		AlertDialog dialog = show(data);
		// In LONG style the text becomes the dialog's view instead of its message.
		assertEquals("A new level", ((TextView) shadowOf(dialog).getView()).getText().toString());

		data.style = FLAPMessageStyle.IMAGE;
		data.imageURI = server.url("/banner.png");
		// When the image fetch returns 404, the dialog still shows its title but has no body view.
		server.answer(404, "");
		assertEquals("News", shadowOf(show(data)).getTitle());
		assertNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
		// Serving a real PNG from the resources with status 200 makes the body an ImageView.
		server.body = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/notification_icon.png"));
		server.status = 200;
		assertTrue(shadowOf(show(data)).getView() instanceof ImageView);
	}

	@Test
	public void mailIsSentFromTheGamesActivity() {
		// sendMailto starts an ACTION_SENDTO intent from the game's activity, and a null address
		// starts nothing.
		FLAPSendEmail.sendMailto("mailto:support@game.example?subject=Hello");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@game.example?subject=Hello", mail.getDataString());
		FLAPSendEmail.sendMailto(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
