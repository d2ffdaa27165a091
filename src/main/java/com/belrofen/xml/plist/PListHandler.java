package com.belrofen.xml.plist;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the value of a plist document: dict as HashMap, array as ArrayList, string as String,
 * integer as Integer, real as Double, true and false as Boolean, date as Date and data as byte[],
 * at any depth.
 */
public class PListHandler extends DefaultHandler {
	private final Stack<Object> containers = new Stack<Object>();
	private final StringBuilder text = new StringBuilder();
	private String key;
	private Object root;

	/**
	 * The plist's root value, once the document is parsed.
	 */
	public Object getObject() {
		return root;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		// A container joins its parent when it opens, under the key read before it.
		Object container = "dict".equals(qName) ? new HashMap<String, Object>()
				: "array".equals(qName) ? new ArrayList<Object>() : null;
		if (null != container) {
			add(container);
			containers.push(container);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String body = text.toString();
		text.setLength(0);
		if ("key".equals(qName)) {
			key = body;
		} else if ("dict".equals(qName) || "array".equals(qName)) {
			containers.pop();
		} else if ("string".equals(qName)) {
			add(body);
		} else if ("integer".equals(qName)) {
			add(Integer.valueOf(body.trim()));
		} else if ("real".equals(qName)) {
			add(Double.valueOf(body.trim()));
		} else if ("true".equals(qName)) {
			add(Boolean.TRUE);
		} else if ("false".equals(qName)) {
			add(Boolean.FALSE);
		} else if ("date".equals(qName)) {
			add(parseDate(body.trim()));
		} else if ("data".equals(qName)) {
			add(Base64.decode(body.replaceAll("\\s+", ""), Base64.DEFAULT));
		}
	}

	@SuppressWarnings("unchecked")
	private void add(Object value) {
		if (containers.isEmpty()) {
			root = value;
		} else if (containers.peek() instanceof Map) {
			((Map<String, Object>) containers.peek()).put(key, value);
		} else {
			((List<Object>) containers.peek()).add(value);
		}
	}

	/**
	 * ISO 8601 as plists write it: "2013-04-01T10:00:00Z" or with an offset such as "+02:00".
	 */
	private static Object parseDate(String body) throws SAXException {
		String zone = body.endsWith("Z") ? "+0000" : body.substring(body.length() - 6).replace(":", "");
		String time = body.substring(0, body.length() - (body.endsWith("Z") ? 1 : 6));
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(time + zone);
		} catch (ParseException e) {
			throw new SAXException("Bad plist date: " + body, e);
		}
	}
}
