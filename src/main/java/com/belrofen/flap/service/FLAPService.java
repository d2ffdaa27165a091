/*
 * Base for background HTTP requests run as an IntentService. executeWithRequest packs a URI and a
 * numeric FLAPClient lookup into an intent. onHandleIntent runs on the service's worker thread: it
 * resolves the client, opens the connection through prepConnection and lets processResult inspect
 * it. It then calls didFinishLoadingWithResult for HTTP 200 or didFailWithError otherwise, and
 * releases the lookup with FLAPClient.clean. Subclasses supply the path and both callbacks;
 * getStandardURIBuilder builds request URIs from the path, API revision and A/B tag.
 */
package com.belrofen.flap.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.belrofen.flap.service.launch.FLAPUserInfo;
import com.belrofen.flap.util.FLAPLog;
import com.belrofen.flap.util.FLAPUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;

public abstract class FLAPService extends IntentService
{
	private final static String EXTRA_CLIENT = "extra_client";
	
	/**
	 * Retries used so far for the current intent. It is reset once a response arrives or after the
	 * last retry.
	 */
	private int attempts = 0;
	
	public FLAPService()
	{
		super("FLAPService");
	}

	/**
	 * Will be run on a background thread
	 */
	@Override
	protected void onHandleIntent(Intent params)
	{
		Uri androidUri = params.getData();
		long clientLookup = params.getLongExtra(EXTRA_CLIENT, 0);
		
		FLAPClient client = null;
		// A lookup of 0 means no client was given, and the callbacks then receive null.
		if (0 != clientLookup)
		{
			client = FLAPClient.doLookup(clientLookup);
			if (null == client)
			{
				FLAPLog.warn(this.getClass(), "Make sure NEW client is provided to FLAPService every time intent is called.");
			}
		}

		FLAPLog.verbose(this.getClass(), "Handling intent for " + androidUri ); 

		try
		{
			// Short delay before each request
			Thread.sleep(1000);
			
			HttpURLConnection conn = prepConnection(client, new URI(androidUri.toString()));
			// processResult runs before the status check. If it throws, the catch below retries
			// the whole request.
			processResult(conn, conn.getResponseCode());
			// A response came back, so the next intent starts with the full set of retries.
			attempts = 0;
			
			int responseCode = conn.getResponseCode();
			if (HttpURLConnection.HTTP_OK != responseCode) 
			{
				errorOut(client, new Exception("HTTP Reponse Code: " + responseCode));
				FLAPClient.clean(clientLookup);
				return;
			}
			
			didFinishLoadingWithResult(client, conn);			
			// With no client lookup, the request ends here without calling FLAPClient.clean.
			if (0 == clientLookup) return; 

		}
		catch (Exception e)
		{
			// Up to three retries follow the first try. Each retry waits 500 ms here plus the 1000
			// ms sleep at the top, so a request that keeps failing runs four times before errorOut
			// reports the last exception.
			if (attempts < 3)
			{
				attempts++;
				try
				{
					e.printStackTrace();
					Thread.sleep(500);
				}
				catch (InterruptedException ie) {}
				onHandleIntent(params);
				return;
			}
			attempts = 0;
			errorOut(client, e);
			FLAPClient.clean(clientLookup);
			return;
		}

		FLAPClient.clean(clientLookup);
	}

	void errorOut(FLAPClient client, Exception error)
	{
		String errorMessage = "";
		if (null != error) errorMessage = error.getLocalizedMessage();
		FLAPLog.err(this.getClass(), error.getClass().getSimpleName() + " : " + errorMessage);
		didFailWithError(client, error);
	}
	
	/**
	 * Ensure this method is called to ensure any special AB tagging is observed.
	 * If this is not done, the entire purpose of the A/B test system is defeated.
	 */
	protected Uri.Builder getStandardURIBuilder()
	{
		String root = "http://services.example/";
		Uri.Builder builder = Uri.parse(root).buildUpon();
		builder.appendEncodedPath(getPath());
		String api = getAPIRevision(); 
		// The default empty revision adds no api parameter. Example: getPath() of scores with
		// revision 2 gives the root followed by scores?api=2.
		if (api.length() > 0) builder.appendQueryParameter("api", api);
		
		// Tag requests from users taking part in an A/B test
		if(FLAPUserInfo.getInstance().isInTest()) builder.appendQueryParameter("tag", FLAPUserInfo.getInstance().getCurrentABTag());
		
		return builder;
	}

	protected String getAPIRevision()
	{
		return "";
	}

	protected abstract String getPath();

	protected abstract void didFinishLoadingWithResult(FLAPClient client, HttpURLConnection conn);

	protected abstract void didFailWithError(FLAPClient client, Exception error);

	
	public void executeWithRequest(Uri uri, FLAPClient client)
	{
		FLAPLog.info(this.getClass(), "Preparing intent for "+ uri.toString());
		Intent i = new Intent(FLAPUtil.getRootActivity(), this.getClass());
		i.setPackage(FLAPUtil.getPackageName());
		i.setData(uri);

		long clientLookup = 0;
		// With no client, 0 is sent, which onHandleIntent reads as no client.
		if (null != client) { clientLookup = client.getLookupValue(); }
		else FLAPLog.warn(this.getClass(), "executeWithRequest has null client");
		
		i.putExtra(EXTRA_CLIENT, clientLookup);

		FLAPUtil.getRootActivity().startService(i);
	}

	/**
	 * The following General Helpers should only be used when treating all arguments as strings. 
	 */
	protected String first6(String str)
	{
		// Example: abcdefgh gives abcdef from first6 and cdefgh from last6. Strings shorter than
		// six characters come back whole.
		return str.length() >= 6 ? str.substring(0, 6) : str;
	}

	protected String last6(String str)
	{
		return str.length() >= 6 ? str.substring(str.length() - 6) : str;
	}

	protected void processResult(HttpURLConnection conn, int responseCode) throws Exception {}

	protected HttpURLConnection prepConnection(FLAPClient client, URI javaURI) throws MalformedURLException, IOException
	{
		// For an http URL, openConnection returns an HttpURLConnection. connect() opens it before
		// the caller reads the response code.
		HttpURLConnection conn = (HttpURLConnection) javaURI.toURL().openConnection();
		conn.connect();
		return conn;
	}
}
