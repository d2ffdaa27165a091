/*
 * Tests the Flurry incentivized-install check in CurrencyManager against a LocalServer whose
 * address is passed in through a system property. Each check queues one answer, starts the balance
 * check and drains the main looper so the result has landed before any assertion. The shared state
 * is the reference timestamp in the "currencyState" preferences. The first answer only sets it,
 * installs newer than it are credited and move it forward, and blank or failed answers leave it as
 * it was. PluginHost.lastUnityMessage shows what, if anything, was sent on.
 */
package com.belrofen.currency;

import static com.belrofen.PluginHost.lastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.belrofen.LocalServer;
import com.belrofen.PluginHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FlurryBalanceManagerTest {
	private LocalServer flurry;
	private SharedPreferences state;
	private CurrencyManager wallet;

	@Before
	public void setUp() throws Exception {
		Activity activity = PluginHost.startGame();
		flurry = new LocalServer();
		// Points the rewards request at the local server; tearDown clears the property again so it
		// does not leak into other tests.
		System.setProperty("flurry.rewards.url", flurry.url("/rewards/Installs"));
		// the install check runs on the calling thread, its result on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		state = activity.getSharedPreferences("currencyState", Context.MODE_PRIVATE);
		// "flurry-key" is the only provider key given here, and it is the value the first test
		// expects as apiKey in the request.
		wallet = new CurrencyManager(activity, "Wallet", "OnBalance", true, false, false, false,
				null, "flurry-key", null, null, null, null);
	}

	@After
	public void tearDown() {
		flurry.stop();
		System.clearProperty("flurry.rewards.url");
	}

	/**
	 * The timestamp is written as a quoted string, and the cookie is inserted as raw JSON, so a
	 * caller can pass one reward object or an array of them.
	 */
	private static String install(long timestamp, String cookie) {
		return "{\"installTimestamp\":\"" + timestamp + "\",\"udid\":\"u\",\"cookie\":" + cookie + "}";
	}

	private static String reward(String value) {
		return "{\"@name\":\"reward\",\"@value\":\"" + value + "\"}";
	}

	/**
	 * The answer must be queued before the check starts, and idling the main looper runs the
	 * posted result so the assertions see it.
	 */
	private void check(String answer) {
		flurry.answer(200, answer);
		wallet.startCheckingForBalanceUpdate();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private double timestamp() {
		// Read through getAll as a Number, so the assertion holds whatever numeric type the
		// preference was stored as, including the float that some tests seed.
		return ((Number) state.getAll().get("FlurryInstallTimestampReference")).doubleValue();
	}

	@Test
	public void firstCheckSetsTheBaselineAndLaterInstallsAreCredited() {
		// An install at 1000 with reward 5 on the first check only becomes the baseline: nothing
		// is credited and nothing reaches Unity.
		check("{\"incentivizedInstall\":" + install(1000, reward("5")) + "}");
		assertEquals(1000f, timestamp(), 0f);
		assertNull(lastUnityMessage());
		assertTrue(flurry.requests.get(0).startsWith("GET /rewards/Installs?apiAccessCode="));
		assertTrue(flurry.requests.get(0).contains("&apiKey=flurry-key&UDID=" + PluginHost.ANDROID_ID + "&phoneIdPrefix=AND"));

		// Against baseline 1000, the install at 900 is skipped. The one at 1200 carries two cookie
		// entries, and only the one named "reward" counts, so the balance is 10 rather than 13 or
		// 15, and the baseline moves to 1200.
		check("{\"incentivizedInstall\":[" + install(900, reward("5")) + ","
				+ install(1200, "[{\"@name\":\"other\",\"@value\":\"3\"}," + reward("10") + "]") + "]}");
		assertEquals(10f, wallet.requestCurrentBalance(), 0f);
		assertEquals("10.0", lastUnityMessage());
		assertEquals(1200f, timestamp(), 0f);
	}

	@Test
	public void anInstallOneSecondAfterAMillisecondBaselineIsCredited() {
		// Millisecond timestamps near 1.3e12 sit where a float's step is 131072, so the 1000 ms
		// gap would vanish. The credit of 7 and the exact 1300000001000 therefore need double
		// precision throughout.
		check("{\"incentivizedInstall\":" + install(1300000000000L, reward("5")) + "}");
		check("{\"incentivizedInstall\":[" + install(1300000000000L, reward("5")) + ","
				+ install(1300000001000L, reward("7")) + "]}");
		assertEquals(7f, wallet.requestCurrentBalance(), 0f);
		assertEquals(1300000001000d, timestamp(), 0d);
	}

	@Test
	public void aCookieThatDoesNotParseCreditsNothing() {
		state.edit().putFloat("FlurryInstallTimestampReference", 1000f).commit();
		// The reward "ten" is not a number: nothing is credited, yet the baseline still moves to
		// 1100.
		check("{\"incentivizedInstall\":" + install(1100, reward("ten")) + "}");
		assertEquals(0f, wallet.requestCurrentBalance(), 0f);
		assertEquals(1100f, timestamp(), 0f);
	}

	@Test
	public void blankOrFailedAnswersLeaveTheTimestamp() {
		state.edit().putFloat("FlurryInstallTimestampReference", 1000f).commit();
		// A blank body first, then a stopped server so the next request fails; neither one credits
		// anything or moves the baseline off 1000.
		check("  ");
		flurry.stop();
		check("{\"incentivizedInstall\":" + install(1100, reward("5")) + "}");
		assertEquals(1000f, timestamp(), 0f);
		assertEquals(0f, wallet.requestCurrentBalance(), 0f);
	}
}
