package com.belrofen.flap.service.launch;

import android.net.Uri;
import android.util.Log;

import com.belrofen.flap.FLAPPersistence;
import com.belrofen.flap.service.FLAPClient;
import com.belrofen.flap.service.FLAPService;
import com.belrofen.flap.util.DigestUtil;
import com.belrofen.flap.util.FLAPLog;
import com.belrofen.flap.util.FLAPUtil;
import com.belrofen.flap.util.HTTPRequestData;
import com.belrofen.flap.util.UDIDUtil;
import com.belrofen.install.InstallReceiver;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A concrete FLAPService for reporting launches.  See the parent class for inputs/outputs and the base class for
 * some information about output.
 */
public class FLAPLaunchService extends FLAPService {

	/**
	 * The token is ignored.
	 * This method calls {@link FLAPLaunchService#reportLaunch(Map, FLAPLaunchClient)}, so it is the
	 * next variant of reportLaunch that you will need to use in your implementation.
	 * 
	 * @param belrofenAuthToken Unused.
	 * @param userInfo The User Info data collected by UserInfo collectors that you implement.
	 * @param client An optional FLAPLaunchClient {@link com.belrofen.flap.service.launch.FLAPLaunchClient} if you wanted to receive a callback.
	 */
	@Deprecated
	public void reportLaunch(String belrofenAuthToken, Map<String, ? extends Object> userInfo, FLAPLaunchClient client) 
	{
		// The token is discarded. Only userInfo and client are passed on.
		reportLaunch(userInfo, client);		
	}
	
	/**
	 * Reports a launch.
	 * 
	 * The following client methods get called on completion:
	 * 
	 * {@link FLAPLaunchClient#launchReportFailed(Exception)}
	 * or 
	 * {@link FLAPLaunchClient#launchReported()}
	 * 
	 * @param userInfo The User Info data collected by UserInfo collectors that you implement.
	 * @param client An optional FLAPLaunchClient {@link com.belrofen.flap.service.launch.FLAPLaunchClient} if you wanted to receive a callback.
	 */
	public void reportLaunch(Map<String, ? extends Object> userInfo, FLAPLaunchClient client)
	{
		// Read once so the same value goes into both the "udid" parameter and the key hash.
		String udid = FLAPUtil.getUDID();

		Uri.Builder builder = getStandardURIBuilder();
		builder.appendQueryParameter("appid", FLAPUtil.getAppID());
		builder.appendQueryParameter("app_version", FLAPUtil.getAppVersion());
		builder.appendQueryParameter("udid", udid);
		builder.appendQueryParameter("nid", FLAPUtil.getNID());
		builder.appendQueryParameter("timezone", FLAPUtil.getTimezone());
		builder.appendQueryParameter("type", FLAPUtil.getHardware());
		builder.appendQueryParameter("os", FLAPUtil.getOS());
		builder.appendQueryParameter("country", FLAPUtil.getCountry());

		// Add support for the "language" parameter
		builder.appendQueryParameter("language", FLAPUtil.getLanguage());

		// Add User Info data to HTTP GET query string
		// appendQueryParameter adds and never replaces, so a userInfo key equal to a standard name
		// appears twice in the query.
		for (Entry<String, ? extends Object> entry : userInfo.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
		}
		
		// The key is appended last. It depends on the "crashes" and "launches" entries of
		// userInfo, not on the other parameters.
		builder.appendQueryParameter("key", generateKey(udid, userInfo));

		Uri report = builder.build();
		// Without a client of the game's, one of its own carries the install report's state.
		executeWithRequest(report, null != client ? client : new FLAPLaunchClient());
	}
    


    /** {@inheritDoc} */
    @Override
    protected HttpURLConnection prepConnection(FLAPClient client, URI javaURI) throws IOException {
        // A stored INSTALL_REFERER switches this launch to a POST carrying install data. Without
        // one, the base class prepares the request.
        FLAPPersistence referer = InstallReceiver.getPersistence(FLAPUtil.getRootActivity(), FLAPUtil.getPackageName());
        HttpURLConnection conn;
        boolean attemptInstallationReport = referer.hasKey(InstallReceiver.INSTALL_REFERER);
        if (! attemptInstallationReport) {
            FLAPLog.info(getClass(), "INSTALL_REFERER was false");
            conn = super.prepConnection(client, javaURI);
        } else {
            ((FLAPLaunchClient)client).setAttemptingInstallationReport(true);
            FLAPLog.info(getClass(), "client notified it will attempt installation report was false");
            HashMap<String, Object> postParams = new HashMap<String, Object>();
            // If the stored value is absent, this fallback string is sent instead.
            postParams.put("ad_referer", referer.getValue(InstallReceiver.INSTALL_REFERER, "null_referrer_found"));
            postParams.put("ad_app", getPackageName());
            postParams.put("ad_udid", DigestUtil.asBase64(UDIDUtil.getDeviceId(getApplication())));
            postParams.put("ad_aid", DigestUtil.asBase64(UDIDUtil.getAndroidID(getApplication())));
            // Opens the same URL, so the launch query parameters still travel in the query string
            // alongside the POST body.
            conn = (HttpURLConnection) javaURI.toURL().openConnection();
            byte[] postMessage = HTTPRequestData.convertToBytes(postParams);
            FLAPLog.info(getClass(), "postMessage:" + new String(postMessage));
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Language", "en-US");
            // Output must be enabled before connect() and getOutputStream(), or writing the body
            // fails.
            conn.setDoOutput(true);
            // Zero selects the default chunk length, so no Content-Length is needed.
            conn.setChunkedStreamingMode(0);
            conn.connect();
            // The body is written and closed here, before the base class reads the response from
            // conn.
            BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(postMessage);
            out.close();
        }
        return conn;
    }
    
    
/**
 * Concatenation order forms one string before hashing. A missing "crashes" or "launches" entry
 * contributes the text "null".
 */
private String generateKey(String deviceKey, Map<String, ? extends Object> userInfo) {
    // key = DJB_Belrofen(
    // salt +
    // device_key +      
    // crash_ct +  
    // launch_ct )
	String clearText = "LAUNCH_KEY_SALT" +
			deviceKey +
			userInfo.get("crashes") +
			userInfo.get("launches");
	return DigestUtil.hashFromDJBBelrofenStyle(clearText);
}

	/**
	 * Parses the XML response and stores the user type and A/B tag.
	 */
	@Override
	protected void processResult(HttpURLConnection conn, int responseCode) throws SAXException, IOException {
			// After a non-success result, the stored user type becomes NONE and the stored A/B tag
			// becomes "".
			FLAPLaunchProcessor processor = new FLAPLaunchProcessor();  
			InputStream in = conn.getInputStream();
			processor.process(new InputSource(in));

            FLAPUserInfo.getInstance().setUserType(processor.getUserType());
            FLAPUserInfo.getInstance().setCurrentABTag(processor.getTag());
	}

	

	
	@Override
	protected String getPath() {
		return "stats/launch.php";
	}

	/**
	 * Callback on error.
	 * 
	 * @param client
	 * @param error the error that occurred
	 */
	@Override
	protected void didFailWithError(FLAPClient client, Exception error) {
		// client is optional. Without one, the failure is only logged.
		if (null != client) {
			Log.w("FLAPLaunchService.didFailWithError", "client.launchReportFailed();");
			FLAPLaunchClient launchClient = (FLAPLaunchClient)client;
			launchClient.launchReportFailed(error);
		} else {
			Log.w("FLAPLaunchService.didFailWithError", "client == null");
		}
	}

	@Override
	protected void didFinishLoadingWithResult(FLAPClient client, HttpURLConnection conn) {
		if (null != client) {

            FLAPLaunchClient launchClient = (FLAPLaunchClient)client;
            // The referrer is cleared only after a completed report. A failure keeps it, so the
            // next launch retries the POST. With a null client it is never cleared here.
            if (launchClient.isAttemptingInstallationReport()) {
                FLAPPersistence referer = InstallReceiver.getPersistence(FLAPUtil.getRootActivity(), FLAPUtil.getPackageName());
                referer.clear();
                referer.save();
            }

			launchClient.launchReported();
		} else {
			Log.w("FLAPLaunchService.didFinishLoadingWithResult", "client == null");
		}		
	}

}
