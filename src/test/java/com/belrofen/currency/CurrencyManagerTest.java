/*
 * Tests the currency wallet under Robolectric against one offer-wall network at a time. The setup
 * empties every network account, so each test sees only what it credits itself. Balances are
 * seeded in the preferences the wallet loads, and checks are driven by running the main looper.
 * Where a test changes an account while a withdrawal is pending, it runs the looper one task at a
 * time. UnityPlayer.sentMessages shows whether a credit was pushed to Unity.
 */
package com.belrofen.currency;

import static com.belrofen.PluginHost.lastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.aarki.AarkiUserBalance;
import com.belrofen.PluginHost;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyManagerTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = PluginHost.startGame();
		AarkiUserBalance.setAccount(0);
		TapjoyConnect.setAccount(0);
		// Earning the negative of the unpaid coins brings them to zero.
		SponsorPayPublisher.earnCoins(-SponsorPayPublisher.getUnpaidCoins());
	}

	private CurrencyManager manager(boolean tapjoy, boolean aarki, boolean sponsorPay, String key) {
		// The key goes in as each network's app id and as the SponsorPay token, so tests pass an
		// empty key to make those calls fail; the first flag is always false.
		return new CurrencyManager(activity, "Wallet", "OnBalance", false, tapjoy, aarki, sponsorPay,
				key, "flurry-key", key, "aarki-secret", key, "tapjoy-secret");
	}

	private void storeBalance(float balance) {
		// Written under the file and key the wallet loads from, before the wallet is built.
		activity.getSharedPreferences("currencyState", Context.MODE_PRIVATE).edit().putFloat("currencyBalance", balance).commit();
	}

	private void checkNetworks(CurrencyManager manager) {
		manager.startCheckingForBalanceUpdate();
		// Runs every queued looper task, so the networks' answers arrive and are credited.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void walletGivesTheStoredBalanceAndPushesItToUnity() {
		storeBalance(12.5f);
		CurrencyManager wallet = manager(false, false, false, "key");
		assertEquals(12.5f, wallet.requestCurrentBalance(), 0f);
		wallet.testCallback();
		assertEquals(1, UnityPlayer.sentMessages.size());
		String[] sent = UnityPlayer.sentMessages.get(0);
		assertEquals("Wallet", sent[0]);
		assertEquals("OnBalance", sent[1]);
		// The balance is sent as float text: 12.5 becomes "12.5".
		assertEquals("12.5", sent[2]);
	}

	@Test
	public void spendingLowersTheBalanceWithinItsBounds() {
		storeBalance(10f);
		CurrencyManager wallet = manager(false, false, false, "key");
		assertTrue(wallet.consumeCurrency(4f));
		// 10 - 4 = 6, pushed as "6.0".
		assertEquals("6.0", lastUnityMessage());
		// Zero, a negative amount and more than the 6 left are each refused and push nothing, so
		// only one message is sent.
		assertFalse(wallet.consumeCurrency(0f));
		assertFalse(wallet.consumeCurrency(-1f));
		assertFalse(wallet.consumeCurrency(6.5f));
		assertEquals(1, UnityPlayer.sentMessages.size());
		assertEquals(6f, wallet.requestCurrentBalance(), 0f);
		// Spending exactly the balance is allowed and leaves 0.
		assertTrue(wallet.consumeCurrency(6f));
		assertEquals(0f, wallet.requestCurrentBalance(), 0f);
	}

	@Test
	public void aarkiBalanceIsWithdrawnAndCredited() {
		AarkiUserBalance.setAccount(40);
		CurrencyManager wallet = manager(false, true, false, "aarki-app");
		checkNetworks(wallet);
		assertEquals(40f, wallet.requestCurrentBalance(), 0f);
		assertEquals("40.0", lastUnityMessage());
		// Crediting withdraws the whole 40, leaving the account at 0.
		assertEquals(0, AarkiUserBalance.getAccount());
	}

	@Test
	public void aarkiErrorsCreditNothing() {
		AarkiUserBalance.setAccount(40);
		// With an empty key the check fails, and the account keeps its 40.
		checkNetworks(manager(false, true, false, ""));
		assertEquals(40, AarkiUserBalance.getAccount());

		CurrencyManager wallet = manager(false, true, false, "aarki-app");
		wallet.startCheckingForBalanceUpdate();
		// registration, query, the check's answer: the withdrawal of 40 is pending
		for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		// Lowering the account to 10 before the pending withdrawal of 40 runs makes it fail, so
		// nothing is credited and nothing is pushed.
		AarkiUserBalance.setAccount(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, wallet.requestCurrentBalance(), 0f);
		assertEquals(10, AarkiUserBalance.getAccount());
		assertNull(lastUnityMessage());
	}

	@Test
	public void tapjoyPointsAreSpentAndCredited() {
		TapjoyConnect.setAccount(25);
		CurrencyManager wallet = manager(true, false, false, "tapjoy-app");
		checkNetworks(wallet);
		assertEquals(25f, wallet.requestCurrentBalance(), 0f);
		assertEquals("25.0", lastUnityMessage());
		assertEquals(0, TapjoyConnect.getAccount());
	}

	@Test
	public void tapjoyFailedSpendCreditsNothing() {
		TapjoyConnect.setAccount(25);
		CurrencyManager wallet = manager(true, false, false, "tapjoy-app");
		wallet.startCheckingForBalanceUpdate();
		// query, the points' answer: the spend of 25 is pending
		for (int i = 0; i < 2; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		// As with Aarki, lowering the points to 5 makes the pending spend of 25 fail and credit
		// nothing.
		TapjoyConnect.setAccount(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, wallet.requestCurrentBalance(), 0f);
		assertEquals(5, TapjoyConnect.getAccount());
	}

	@Test
	public void tapjoyQueriesThatOverlapASpendCreditOnlyWhatWasSpent() {
		TapjoyConnect.setAccount(100);
		CurrencyManager wallet = manager(true, false, false, "tapjoy-app");
		wallet.startCheckingForBalanceUpdate();
		// Both checks start before either one spends.
		wallet.startCheckingForBalanceUpdate();
		// two checks, the first points' answer: the spend of 100 is pending when 50 more arrive
		for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		// Only the 100 actually spent is credited, and only once, although both checks saw points;
		// the 50 that came later stay in the account.
		TapjoyConnect.setAccount(150);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100f, wallet.requestCurrentBalance(), 0f);
		assertEquals(50, TapjoyConnect.getAccount());
	}

	@Test
	public void sponsorPayDeltaIsCredited() {
		SponsorPayPublisher.earnCoins(7.5);
		CurrencyManager wallet = manager(false, false, true, "sp-token");
		checkNetworks(wallet);
		assertEquals(7.5f, wallet.requestCurrentBalance(), 0f);
		assertEquals("7.5", lastUnityMessage());
	}

	@Test
	public void sponsorPayZeroDeltaAndServerErrorCreditNothing() {
		// The first check finds no coins, so a zero delta credits nothing.
		checkNetworks(manager(false, false, true, "sp-token"));
		SponsorPayPublisher.earnCoins(3);
		// With an empty token the server call fails, so the 3 new coins stay unpaid and nothing
		// reaches Unity.
		checkNetworks(manager(false, false, true, ""));
		assertNull(lastUnityMessage());
		assertEquals(3, SponsorPayPublisher.getUnpaidCoins(), 0);
	}
}
