package com.belrofen.flap.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodings and hashes of request values.
 */
public class DigestUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String asBase64(String text) {
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	/**
	 * DJB hash (h = h * 33 + c, from 5381) of the text's UTF-8 bytes, as an unsigned 32-bit decimal.
	 */
	public static String hashFromDJBBelrofenStyle(String text) {
		int hash = 5381;
		for (byte b : text.getBytes(UTF8)) {
			hash = hash * 33 + (b & 0xFF);
		}
		return Long.toString(hash & 0xFFFFFFFFL);
	}
}
