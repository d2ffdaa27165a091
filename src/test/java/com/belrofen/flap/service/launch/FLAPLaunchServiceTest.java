/*
 * Tests FLAPLaunchService.reportLaunch against a LocalServer that serves the game server's
 * endpoints. Each report gets a fresh FLAPLaunchClient that stores either "reported" or the
 * exception it was handed. The test then runs PluginHost's started services and polls until an
 * outcome appears. The tests check the launch query and its key, and how the result element sets
 * FLAPUserInfo's test flag, user type and AB tag, with the tag carried on later requests. They
 * also cover the install referrer being posted once and then cleared, and a server error being
 * retried before the report fails.
 */
package com.belrofen.flap.service.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belrofen.LocalServer;
import com.belrofen.PluginHost;
import com.belrofen.flap.util.DigestUtil;
import com.belrofen.install.InstallReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FLAPLaunchServiceTest {
	private Activity activity;
	private LocalServer server;
	private final Map<String, Object> userInfo = new HashMap<String, Object>();
	/** "reported", or the failure the client was given. */
	private final AtomicReference<Object> outcome = new AtomicReference<Object>();

	@Before
	public void setUp() throws Exception {
		activity = PluginHost.startGame();
		server = new LocalServer();
		server.serveGameServer();
		// FLAPUserInfo is a singleton that outlives each test, so its tag and user type are reset
		// first.
		FLAPUserInfo.getInstance().setCurrentABTag("");
		FLAPUserInfo.getInstance().setUserType(FLAPUserType.NONE);
		userInfo.put("launches", 3);
		userInfo.put("crashes", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private FLAPLaunchClient client() {
		// Cleared so that awaitOutcome waits for this report's callback and not a value left over
		// from an earlier report.
		outcome.set(null);
		return new FLAPLaunchClient() {
			@Override
			public void launchReported() {
				outcome.set("reported");
			}

			@Override
			public void launchReportFailed(Exception e) {
				outcome.set(e);
			}
		};
	}

	private Object report() throws Exception {
		new FLAPLaunchService().reportLaunch(userInfo, client());
		return awaitOutcome();
	}

	private Object awaitOutcome() throws Exception {
		PluginHost.runStartedServices();
		PluginHost.await(() -> null != outcome.get());
		return outcome.get();
	}

	@Test
	public void launchIsReportedAndTheABTagRidesOnLaterRequests() throws Exception {
		server.answer(200, "<result success=\"true\" type=\"none\" tag=\"B\"/>");
		assertEquals("reported", report());
		String request = server.lastRequest();
		// The recorded request is the method and full URL with a trailing space, which is why the
		// endsWith check below also ends in a space.
		assertTrue(request, request.startsWith("GET http://services.example/stats/launch.php?appid=com.belrofen.FLIP&app_version=1.0&udid="
				+ PluginHost.ANDROID_ID + "&nid="));
		assertTrue(request, request.contains("&language=en&"));
		assertTrue(request, request.contains("launches=3"));
		// The key is a DJB-style hash of a salt, the device id and a suffix, appended as the last
		// parameter.
		assertTrue(request, request.endsWith("&key=" + DigestUtil.hashFromDJBBelrofenStyle("LAUNCH_KEY_SALT" + PluginHost.ANDROID_ID + "03") + " "));
		// success="true" with tag B puts the user in the test group, and type "none" keeps
		// FLAPUserType.NONE.
		assertTrue(FLAPUserInfo.getInstance().isInTest());
		assertEquals(FLAPUserType.NONE, FLAPUserInfo.getInstance().getUserType());

		new FLAPLaunchService().reportLaunch("token", userInfo, client());
		assertEquals("reported", awaitOutcome());
		// On the following report, made through the overload that takes a token, the stored tag B
		// leads the query.
		assertTrue(server.lastRequest(), server.lastRequest().startsWith("GET http://services.example/stats/launch.php?tag=B&appid="));
	}

	@Test
	public void installReferrerIsPostedWithTheNextReportAndThenCleared() throws Exception {
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
		// The referrer broadcast is handled on the main looper, so it must be drained before
		// reporting.
		shadowOf(Looper.getMainLooper()).idle();
		server.answer(200, "<result success=\"true\" type=\"none\"/>");
		assertEquals("reported", report());
		String request = server.lastRequest();
		assertTrue(request, request.startsWith("POST http://services.example/stats/launch.php?"));
		assertTrue(request, request.contains("ad_referer=utm_source%3Dads"));
		assertTrue(request, request.contains("ad_app=com.belrofen.FLIP"));
		// Both ad_udid and ad_aid carry the Base64 of the device id, with '=' URL-encoded as %3D.
		String id = DigestUtil.asBase64(PluginHost.ANDROID_ID).replace("=", "%3D");
		assertTrue(request, request.contains("ad_udid=" + id) && request.contains("ad_aid=" + id));
		// After a successful post the stored referrer is gone, so the next report below is a plain
		// GET.
		assertFalse(InstallReceiver.getPersistence(activity, activity.getPackageName()).hasKey(InstallReceiver.INSTALL_REFERER));

		assertEquals("reported", report());
		assertTrue(server.lastRequest().startsWith("GET "));
	}

	@Test
	public void installReferrerIsPostedAndClearedWithoutAClient() throws Exception {
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
		shadowOf(Looper.getMainLooper()).idle();
		server.answer(200, "<result success=\"true\" type=\"none\"/>");
		// With a null client there is no callback to wait on, so the test waits for the stored
		// referrer to be removed instead.
		new FLAPLaunchService().reportLaunch(userInfo, null);
		PluginHost.runStartedServices();
		PluginHost.await(() -> !InstallReceiver.getPersistence(activity, activity.getPackageName()).hasKey(InstallReceiver.INSTALL_REFERER));
		assertTrue(server.lastRequest(), server.lastRequest().startsWith("POST ") && server.lastRequest().contains("ad_referer=utm_source%3Dads"));
	}

	@Test
	public void resultWithoutSuccessKeepsNoneAndNoTag() throws Exception {
		// success="false": the client is still told "reported", but the test flag stays off and
		// the type stays NONE.
		server.answer(200, "<result success=\"false\" type=\"none\" tag=\"C\"/>");
		assertEquals("reported", report());
		assertFalse(FLAPUserInfo.getInstance().isInTest());
		assertEquals(FLAPUserType.NONE, FLAPUserInfo.getInstance().getUserType());
	}

	@Test
	public void serverErrorFailsTheReportAfterTheRetries() throws Exception {
		server.answer(500, "");
		assertTrue(report() instanceof Exception);
		// Four requests on a 500: the first try and three more before the failure reaches the
		// client.
		assertEquals(4, server.requests.size());
	}
}
