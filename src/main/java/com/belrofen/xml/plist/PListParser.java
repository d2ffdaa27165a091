package com.belrofen.xml.plist;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class PListParser {

	private static final String[] EXTERNAL_ENTITY_FEATURES = {
		"http://xml.org/sax/features/external-general-entities",
		"http://xml.org/sax/features/external-parameter-entities",
		"http://apache.org/xml/features/nonvalidating/load-external-dtd"
	};

	/**
	 * Turns off resolving of external entities where the parser supports it.
	 * Unsupported features are skipped so parsing still works.
	 */
	private static void disableExternalEntities(SAXParserFactory factory)
	{
		for (String feature : EXTERNAL_ENTITY_FEATURES) {
			try {
				factory.setFeature(feature, false);
			} catch (Exception e) {
				// feature not supported by this parser implementation
			}
		}
	}
	
	/**
	 * Parse a PList file into a given class depending on the input received
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Object parse(InputStream is) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Features must be set before newSAXParser, because only parsers created after that take
		// them up.
		disableExternalEntities(factory);
		// A new handler is made per call, so no parse state is shared between calls.
		PListHandler handler = new PListHandler();
		SAXParser parser = factory.newSAXParser();
		parser.parse(is, handler);
		
		// Only reached when parse returns normally, since malformed XML makes it throw, so no
		// partial result is returned.
		return handler.getObject();
	}
	
	/**
	 * Parse PList data specifically pointing towards an array
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> parseArray(InputStream is) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		disableExternalEntities(factory);
		PListHandler handler = new PListHandler();
		SAXParser parser = factory.newSAXParser();
		parser.parse(is, handler);
		
		// If the root value is not an ArrayList this throws ClassCastException, and a null result
		// is returned as null.
		return (ArrayList<Object>) handler.getObject();
	}
	
	/**
	 * Parse PList data specifically pointing towards a dictionary (mapping keys to values)
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,Object> parseDict(InputStream is) throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		disableExternalEntities(factory);
		PListHandler handler = new PListHandler();
		SAXParser parser = factory.newSAXParser();
		parser.parse(is, handler);
		
		// If the root value is not a Map this throws ClassCastException, and a null result is
		// returned as null.
		return (Map<String,Object>) handler.getObject();
	}
}
