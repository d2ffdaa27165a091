/*
 * Turns a parameter map into a UTF-8 form body such as a=1&b=x%26y, with keys and values
 * URL-encoded.
 */
package com.belrofen.flap.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Request bodies.
 */
public class HTTPRequestData {
	/**
	 * The parameters as an application/x-www-form-urlencoded body.
	 */
	public static byte[] convertToBytes(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Pairs are joined with & in the map's iteration order; values pass through
			// String.valueOf, so a null value becomes the text null.
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return body.toString().getBytes("UTF-8");
	}
}
