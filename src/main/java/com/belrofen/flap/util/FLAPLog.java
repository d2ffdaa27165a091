/*
 * Thin wrappers over android.util.Log at four levels, each tagged with the caller's simple class
 * name, so logs can be filtered by class.
 */
package com.belrofen.flap.util;

import android.util.Log;

/**
 * Logging with the calling class's name as the tag.
 */
public class FLAPLog {
	public static void err(Class<?> cls, String message) {
		Log.e(cls.getSimpleName(), message);
	}

	public static void warn(Class<?> cls, String message) {
		Log.w(cls.getSimpleName(), message);
	}

	public static void info(Class<?> cls, String message) {
		Log.i(cls.getSimpleName(), message);
	}

	public static void verbose(Class<?> cls, String message) {
		Log.v(cls.getSimpleName(), message);
	}
}
