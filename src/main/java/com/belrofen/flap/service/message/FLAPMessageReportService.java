package com.belrofen.flap.service.message;

import android.net.Uri;

import com.belrofen.flap.service.FLAPClient;
import com.belrofen.flap.service.FLAPService;
import com.belrofen.flap.util.FLAPLog;

import java.net.HttpURLConnection;

/**
 * Reports a view or click of a message with a GET to the address the message gives.
 */
public class FLAPMessageReportService extends FLAPService {

	public void reportAtURI(String uri) {
		executeWithRequest(Uri.parse(uri), null);
	}

	@Override
	protected String getPath() {
		return "";
	}

	@Override
	protected void didFinishLoadingWithResult(FLAPClient client, HttpURLConnection conn) {
		FLAPLog.info(getClass(), "Reported " + conn.getURL());
	}

	@Override
	protected void didFailWithError(FLAPClient client, Exception error) {
		FLAPLog.warn(getClass(), "Report failed: " + error);
	}
}
