/*
 * Parses a launch response whose root element is "result", keeping its type and tag attributes
 * only when its success attribute is "true"; otherwise the defaults stay, so the getters give
 * meaningful values only after parsing.
 */
package com.belrofen.flap.service.launch;

import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;

import com.belrofen.xml.XMLProcessor;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Handles some of the response info from the LaunchService.
 */
public class FLAPLaunchProcessor extends XMLProcessor {
	
	
	public static final String NORMAL_USER_TYPE = FLAPUserType.NONE.toString();
	public static final String NO_TAG = "";
	
	
	String userType = NORMAL_USER_TYPE;
	String tag = NO_TAG;
	
	
	@Override
	protected ContentHandler createContentHandler() {
		RootElement root = new RootElement("result");
		
		root.setStartElementListener(new StartResultElement());
		return root.getContentHandler();
	}
	
	class StartResultElement implements StartElementListener {
		public void start(Attributes attributes) {
			String success = attributes.getValue("", "success");
			Log.v(getClass().getSimpleName(), "Server reports success:"+success);
			// The match is exact and case-sensitive: "TRUE" or a missing attribute keeps the
			// defaults.
			if(Boolean.TRUE.toString().equals(success))
			{
				userType = attributes.getValue("", "type");
				tag = attributes.getValue("", "tag");
			}
		}
	}
	
	public String getTag()
	{
		return tag;
	}

	
	//return the user type
	public FLAPUserType getUserType()
	{
		// Upper-cases the stored name to find the enum constant, so "none" gives NONE.
		return FLAPUserType.valueOf(userType.toUpperCase());
	}
}
