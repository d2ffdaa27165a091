package com.belrofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, for the tests and the example: the activity the game runs
 * in, handed to the plugin as Unity hands it; started services run as Android runs them; waiting
 * for work on other threads.
 */
public final class PluginHost {
	public static final String ANDROID_ID = "a1b2c3d4e5f60718";

	public static Activity startGame() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		UnityPlayer.currentActivity = activity;
		UnityPlayer.sentMessages.clear();
		return activity;
	}

	/** Creates and starts each service that was asked for since the last call. */
	public static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		int startId = 0;
		while (null != (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
		}
	}

	/** Runs the main looper until done holds; fails after 15 s. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** The text of the last message sent to Unity, or null. */
	public static String lastUnityMessage() {
		int size = UnityPlayer.sentMessages.size();
		return 0 == size ? null : UnityPlayer.sentMessages.get(size - 1)[2];
	}
}
