package com.belrofen.flap.email;

import android.content.Intent;
import android.net.Uri;

import com.belrofen.flap.util.FLAPUtil;

public class FLAPSendEmail
{
	/**
	 * Used to send an email using the native Email client on an Android device
	 * @param mailTo	Must be a "mailto:" URI as described at http://tools.ietf.org/html/rfc2368
	 */
	public static void sendMailto(String mailTo) 
	{
	    // Any failure, such as no activity accepting ACTION_SENDTO for this URI, is only printed;
	    // the caller gets no signal.
	    try
	    {
	    	Uri mailToUri = Uri.parse(mailTo);
	    	Intent mailIntent = new Intent(Intent.ACTION_SENDTO, mailToUri);
	   		FLAPUtil.getRootActivity().startActivity(mailIntent);
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	    }
	}
}
