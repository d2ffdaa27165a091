/*
 * Downloads an image from an address and decodes it; a failed decode becomes an IOException, and
 * the stream is closed on every path.
 */
package com.belrofen.flap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Images read from an address.
 */
public class BitmapUtil {
	public static Bitmap loadBitmapFromURL(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (null == bitmap) throw new IOException("Not an image: " + url);
			return bitmap;
		} finally {
			in.close();
		}
	}
}
