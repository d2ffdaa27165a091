/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine provides on a device and
 * which cannot run here. Only the members the plugin calls: the game's activity, and UnitySendMessage,
 * which prints each message and keeps it for a test to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	/** The activity the game runs in; the host sets it. */
	public static Activity currentActivity;

	/** Every message sent, as { object, method, message }, oldest first. */
	public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
		sentMessages.add(new String[] { gameObject, method, message });
	}
}
