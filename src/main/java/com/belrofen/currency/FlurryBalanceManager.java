package com.belrofen.currency;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.belrofen.flurry.FlurryOfferWallActivity;
import com.belrofen.unityplugin.multiwall.WallAgents;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the Flurry rewards installs endpoint and credits the reward cookie of every install newer
 * than the stored timestamp.
 */
public class FlurryBalanceManager extends NetworkBalanceManagerBase {
	
	/**
	 * Preference key for the newest install timestamp already handled; a value of 0 or less means
	 * installs have never been processed.
	 */
	private static final String FLURRY_TIMESTAMP = "FlurryInstallTimestampReference";
	/**
	 * The rewards installs endpoint; the system property flurry.rewards.url points the check elsewhere.
	 */
	private static final String INSTALLS_URL_PROPERTY = "flurry.rewards.url";
	private static final String INSTALLS_URL = "https://api.flurry.com/rewards/Installs";
	private SharedPreferences _preferences	= null;
	private String _deviceId				= null;
	private String _apiKey					= null;

	public FlurryBalanceManager(SharedPreferences prefs, String devId, String apiKey) {
		_preferences	= prefs;
		_deviceId		= devId;
		_apiKey			= apiKey;
	}
	
	// NetworkBalanceManagerBase overrides
	
	@Override
	public void query() {
		super.query();

		//Start asyncTask to get installs
		(new FlurryAsyncTask()).execute((Void[]) null);
	}
	
	// Timestamp persistance
	
	public double getLastFlurryInstallTimestampCheck() {
		// Returns 0 when nothing has been stored yet, which processInstalls treats as the first
		// run. The millisecond timestamp is stored as a long; earlier versions stored a float.
		Object stored = _preferences.getAll().get(FLURRY_TIMESTAMP);
		return (stored instanceof Number) ? ((Number) stored).doubleValue() : 0;
	}
	
	public void setLastFlurryInstallTimestampCheck(Double value) {
		SharedPreferences.Editor prefsEditor = _preferences.edit();
		prefsEditor.putLong(FLURRY_TIMESTAMP, value.longValue());
		prefsEditor.commit();
	}
	
	private void trace(String message) {
	}
	
	
	// Nested internal class
	private class FlurryAsyncTask extends AsyncTask<Void, Void, String> {
		
		protected String doInBackground(Void... unused) {
			//Build the call
			DefaultHttpClient client = new DefaultHttpClient();
			// Each request returns every install for this device, so processInstalls relies on the
			// stored timestamp to avoid paying the same install twice.
			HttpGet get = new HttpGet(	System.getProperty(INSTALLS_URL_PROPERTY, INSTALLS_URL) + "?apiAccessCode=" +
										FlurryOfferWallActivity.kApiAccessKey +
										"&apiKey=" + _apiKey +
										"&UDID=" + _deviceId +
										"&phoneIdPrefix=AND");
			// onPostExecute parses the body with JSONObject, so JSON is requested explicitly.
			get.addHeader("Accept", "application/json");
			
			//Execute the call
			HttpResponse httpResponse = null;
			try {
				httpResponse = client.execute(get);
				if(httpResponse == null){
					//An error occurred
					return null;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}
			
			//Process result
			String ret = null;
			try {

				HttpEntity httpEntity = httpResponse.getEntity();
				ret = EntityUtils.toString(httpEntity);
				
				trace("Response: " + ret);
				
				// A blank body becomes null, so onPostExecute returns without parsing anything.
				if( ( ret == null ) || ( ret.trim().length() <= 0 ) ) {
					ret = null;
				}
			}
			catch (ParseException e) {
				e.printStackTrace();

				ret = null;
			} catch (IOException e) {
				e.printStackTrace();

				ret = null;
			}
			return ret;
		}
	
		protected void onPostExecute(String result) {
			
			// A null result covers both a failed request and an empty body; the stored timestamp
			// is left unchanged.
			if(result == null) {
				//Nothing found from server
				trace("result is null");
				return;
			} else {
				try {
					trace("result not null");
					//Parse data in json format
					JSONObject jsonObj = new JSONObject(result);
					
					//Check if we have any installs
					if(jsonObj.has("incentivizedInstall")) {
						JSONObject loneInstall = null;
						JSONArray multiInstalls = null;

						// "incentivizedInstall" is a single object for one install and an array
						// for several, so the object form is tried first and the array form
						// second.
						try {
							loneInstall = jsonObj.getJSONObject("incentivizedInstall");
							trace("1 install found");		
						}
						catch (JSONException e) {
							try {
								multiInstalls = jsonObj.getJSONArray("incentivizedInstall");
								trace("multiple installs found");
							}
							catch (JSONException ee) {
								trace("json parse error");
							}
						}
						
						//Create array of all new installs
						ArrayList<IncentivisedInstall> installs = new ArrayList<IncentivisedInstall>();
						// If neither form parsed, nothing is credited and the timestamp is not
						// moved.
						if(loneInstall != null) {
							installs.add(new IncentivisedInstall(loneInstall));
						} else if(multiInstalls != null) {
							for(int i = 0, count = multiInstalls.length(); i < count; i++) {
								// A non-object element throws to the outer catch, which drops the
								// whole batch.
								JSONObject tempObj = multiInstalls.getJSONObject(i);
								
								installs.add(new IncentivisedInstall(tempObj));
							}
						} else {
							//Something went wrong that we didnt cater for, abort
							return;
						}
						
						//Process the installs
						trace("about to process installs");
						processInstalls(installs);
					} else {
						trace("no installs found");
					}
				} catch (JSONException e) {
					trace("error parsing installs");
				}
			}
		}
		
		/**
		 * Example: stored 1000, installs at 900 (cookie 5) and 1200 (cookie 10) credit 10 and
		 * store 1200. With stored 0, nothing is credited and the newest timestamp is still stored.
		 */
		private void processInstalls(ArrayList<IncentivisedInstall> installs) {
			double currentLastFlurryInstallTimestampCheck	= getLastFlurryInstallTimestampCheck();
			float balanceToAdd								= 0;
			double newestTimestamp							= currentLastFlurryInstallTimestampCheck;
			
			//Loop through all installs and find the balance to add and the newest timestamp
			for(IncentivisedInstall install : installs) {
				trace("install: " + install.installTimestamp + ", referal: " + install.referralTimestamp + ", udid: " + install.UDID + ", cookies: " + install.cookies);
				
				// On the first run, existing installs become the baseline and are never paid out.
				if(currentLastFlurryInstallTimestampCheck > 0) {
					if(install.installTimestamp > currentLastFlurryInstallTimestampCheck) {
						//Install is newer than last timestamp, add to balance to add
						balanceToAdd += install.getCurrencyCookie();
					}
				} else {
					//First time so ignore previous balance
					if(install.installTimestamp > currentLastFlurryInstallTimestampCheck) {
						trace("HACKING Ignore Balance of: " + install.getCurrencyCookie());
					}
				}
				
				//Save the newest timestamp
				if(install.installTimestamp > newestTimestamp) {
					newestTimestamp = install.installTimestamp;
				}
			}
			
			//Add the balance
			if(balanceToAdd > 0) {
				trace("Flurry Adding Balance: " + balanceToAdd);
				addToBalance(WallAgents.FLURRY, balanceToAdd);
			}
			
			//If the newest timestamp has changed update it
			if(newestTimestamp > currentLastFlurryInstallTimestampCheck) {
				//If the timestamp was negative make it 1 so we know it doesn't need hacking
				if(newestTimestamp <= 0) {
					// Clamped to 1 so the next check is not treated as a first run again.
					newestTimestamp = 1;
				}
				
				trace("Flurry new timestamp: " + newestTimestamp);
				
				//Persist the timestamp to prefs
				setLastFlurryInstallTimestampCheck(newestTimestamp);
			}
		}
		
		/**
		 * Fields missing from the JSON keep their defaults of 0 or null.
		 */
		private class IncentivisedInstall {
			private double installTimestamp				= 0;
			private float referralTimestamp				= 0;
			private String UDID							= null;
			private ArrayList<BasicNameValuePair> cookies	= null;
			
			public IncentivisedInstall(JSONObject obj) {
				trace("Flurry Install: " + obj.toString());
				
				// Install Timestamp
				
				try {
					String installTimestampString = obj.getString("installTimestamp");
					
					// The timestamp arrives as a string; a missing key leaves it at 0.
					installTimestamp = Double.parseDouble(installTimestampString);
				} catch (JSONException e) {
				}
				
				// Referral Timestamp
				
				try {
					String referralTimestampString = obj.getString("referralTimestamp");
					
					referralTimestamp = Float.parseFloat(referralTimestampString);
				} catch (JSONException e) {
				}

				// Get UDID
				
				try {
					UDID = obj.getString("udid");
				} catch (JSONException e) {
					
					// Invalid UDID
					
				}
				
				//Get the cookies
				if(obj.has("cookie")) {
					// "cookie" uses the same object-or-array shape, with the keys "@name" and
					// "@value".
					JSONObject loneCookie  = null;
					JSONArray multiCookie = null;

					try {
						loneCookie = obj.getJSONObject("cookie");
					} catch (JSONException e) {
						try {
							multiCookie = obj.getJSONArray("cookie");
						}
						catch (JSONException e1) {
							//Nothing to worry about, can have no cookies
						}
					}
					
					if(loneCookie != null) {
						cookies = new ArrayList<BasicNameValuePair>();
						
						try {
							cookies.add(new BasicNameValuePair(	loneCookie.getString("@name"),
																loneCookie.getString("@value")));
						} catch (JSONException e) {
						}
					} else if(multiCookie != null) {
						cookies = new ArrayList<BasicNameValuePair>();
						
						for(int i = 0, count = multiCookie.length(); i < count; i++) {
							try {
								// Fetch the cookie
								JSONObject tempObj = multiCookie.getJSONObject(i);
								
								// Add the cookie
								cookies.add(new BasicNameValuePair(	tempObj.getString("@name"),
																	tempObj.getString("@value")));
								
							} catch (JSONException e) {
								// A malformed cookie entry is skipped and the remaining entries
								// are kept.
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			/**
			 * Returns the integer value of the reward cookie, or 0 when there are no cookies, no
			 * match, or a non-integer value.
			 */
			public int getCurrencyCookie() {
				int coins = 0;
				if(cookies == null) {
					return coins;
				}
				for(BasicNameValuePair bnvp : cookies) {
					if(bnvp.getName().equals(FlurryOfferWallActivity.kRewardCookieName)) {
						// Reset for each match, so when there are duplicates the last match wins,
						// even if its value does not parse.
						coins = 0;
						
						try {
							coins = Integer.parseInt(bnvp.getValue());
						}
						catch (Exception e) {
							
						}
					}
				}
				
				return coins;
			}
		}
	}
}
