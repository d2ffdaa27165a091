/*
 * Parses an XML property list into Java objects: dict becomes a HashMap keyed by key text, array
 * an ArrayList, string a String, integer an Integer, real a Double, true/false a Boolean, date a
 * Date and data decoded bytes. Each parse builds a SAX handler from android.sax elements. Its
 * listeners push a container onto a shared stack at each start tag, file every value into the
 * container on top, and pop at end tags. The outermost container is popped last, so it is left in
 * lastContainer and returned cast to the type the caller asked for.
 */
package com.belrofen.flap.plist;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Base64;

import com.belrofen.flap.util.FLAPLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class FLAPXMLPListProcessor
{
	/**
	 * XMLReaderFactory.createXMLReader instantiates the class named by the org.xml.sax.driver
	 * property, so the property is set once when the class loads, before any parse.
	 */
	static
	{
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	}
	
	
	
	/**
	 * Text of the most recent key element. A dict value is stored under it, so each value must
	 * come after its key.
	 */
	private String currKey;
	/**
	 * Container popped most recently. After a full parse this is the root container, because its
	 * end tag comes last.
	 */
	private Object lastContainer;
	/**
	 * Open containers, with the innermost on top. These fields belong to the instance and carry
	 * over from one parse to the next.
	 */
	private Stack<Object> containerStack;
	
	public FLAPXMLPListProcessor()
	{
		containerStack = new Stack<Object>();
	}
	
	public ArrayList<Object> parseArray(InputStream is) throws SAXException, IOException
	{
		return parseArray(new InputSource(is));
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Object> parseArray(InputSource is) throws SAXException, IOException
	{
		FLAPLog.warn(this.getClass(), "parseArray new start");
		
		long start = System.currentTimeMillis();
		
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(createContentHandler());
        
        reader.parse(is);

        FLAPLog.warn(this.getClass(), "parseArray took " + (System.currentTimeMillis() - start) + "ms");
        
        // The caller must pick the method that matches the plist root: with a dict root, this cast
        // throws ClassCastException.
        return (ArrayList<Object>)lastContainer;
	}
	
	public Map<String, Object> parseDict(InputStream is) throws SAXException, IOException
	{
		return parseDict(new InputSource(is));
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> parseDict(InputSource is) throws SAXException, IOException
	{
		FLAPLog.warn(this.getClass(), "parseDict new start");
		
		long start = System.currentTimeMillis();
		
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(createContentHandler());
        reader.parse(is);
        
        FLAPLog.warn(this.getClass(), "parseDict took " + (System.currentTimeMillis() - start) + "ms");

        return (Map<String, Object>)lastContainer;
	}

	private ContentHandler createContentHandler()
	{
        // Each parse builds a new element tree, so listeners registered during one parse do not
        // carry into the next.
        RootElement rootElement = new RootElement("plist");
        addValueElements(rootElement);
        return rootElement.getContentHandler();
	}

	/**
	 * android.sax matches exact paths, so each array and dict adds the value elements below it when
	 * it starts: values at any depth reach the listeners.
	 */
	private void addValueElements(Element rootElement)
	{
        Element string = rootElement.getChild("string");
        string.setEndTextElementListener(new EndStringElement());
        
        Element real = rootElement.getChild("real");
        real.setEndTextElementListener(new EndRealElement());

        Element integer = rootElement.getChild("integer");
        integer.setEndTextElementListener(new EndIntegerElement());
        
        Element trueElement = rootElement.getChild("true");
        trueElement.setEndTextElementListener(new EndTrueElement());

        Element falseElement = rootElement.getChild("false");
        falseElement.setEndTextElementListener(new EndFalseElement());
        
        Element date = rootElement.getChild("date");
        date.setEndTextElementListener(new EndDateElement());
        
        Element data = rootElement.getChild("data");
        data.setEndTextElementListener(new EndDataElement());

        Element array = rootElement.getChild("array");
        array.setElementListener(new NestedValues(array, new ArrayElement()));

        Element dict = rootElement.getChild("dict");
        dict.setElementListener(new NestedValues(dict, new DictElement()));

        Element key = rootElement.getChild("key");
        key.setEndTextElementListener(new EndKeyElement());
	}
	
	private void handleParsedData(Object object)
	{
        // A container must already be open: the value goes into a map under currKey or is appended
        // to a list. Example: dict, key a, array, integer 1 first puts the new list under a, then
        // adds 1 to it, giving {a=[1]}.
        Object currContainer = containerStack.peek();
        if(currContainer instanceof Map)
        {
        	@SuppressWarnings("unchecked")
			Map<String, Object> currMap = (Map<String, Object>)currContainer;
        	// A repeated key overwrites the earlier value, as HashMap.put does.
        	currMap.put(currKey, object);
        }
        else if(currContainer instanceof ArrayList)
        {
        	@SuppressWarnings("unchecked")
        	ArrayList<Object> currList = (ArrayList<Object>)currContainer;
        	currList.add(object);
        }
	}
	

	/**
	 * Adds the value elements below a container as it starts, then hands on to its listener.
	 */
	private class NestedValues implements ElementListener
	{
		private final Element element;
		private final ElementListener container;

		NestedValues(Element element, ElementListener container)
		{
			this.element = element;
			this.container = container;
		}

		@Override
		public void start(Attributes attributes)
		{
			// Registers the value elements under this element each time it starts, so values one
			// level deeper are matched. Deeper containers do the same when they start, so nesting
			// depth is not fixed.
			addValueElements(element);
			container.start(attributes);
		}

		@Override
		public void end()
		{
			container.end();
		}
	}

	private class ArrayElement implements ElementListener
	{
		@Override
		public void start(Attributes attributes)
		{
			// Pushed at the start tag and popped at the end tag, so values land in the innermost
			// open container. A nested array joins its parent first, under the current key.
			ArrayList<Object> array = new ArrayList<Object>();
			// The root container has no parent, so it is only pushed.
			if (!containerStack.isEmpty()) handleParsedData(array);
			containerStack.push(array);
		}

		@Override
		public void end()
		{
			// Each end overwrites lastContainer, so after the outermost end tag it holds the root.
			lastContainer = containerStack.pop();
		}
	}

	private class DictElement implements ElementListener
	{
		@Override
		public void start(Attributes attributes)
		{
			HashMap<String, Object> dict = new HashMap<String, Object>();
			if (!containerStack.isEmpty()) handleParsedData(dict);
			containerStack.push(dict);
		}

		@Override
		public void end()
		{
			lastContainer = containerStack.pop();
		}
	}
	
	private class EndRealElement implements EndTextElementListener
	{
		@Override
		public void end(String body)
		{
			handleParsedData(Double.parseDouble(body));
		}
	}
	
	private class EndStringElement implements EndTextElementListener
	{
		@Override
		public void end(String body)
		{
			handleParsedData(body);
		}
	}
	
	private class EndIntegerElement implements EndTextElementListener
	{
		@Override
		public void end(String body)
		{
			// Integer.parseInt throws NumberFormatException for text that is not a number or lies
			// outside int range. Nothing catches it here, so it propagates out of this listener.
			handleParsedData(Integer.parseInt(body));
		}
	}
	
	private class EndTrueElement implements EndTextElementListener
	{
		@Override
		public void end(String body)
		{
			// The element name alone gives the value; any body text is ignored.
			handleParsedData(Boolean.TRUE);
		}
	}
	
	private class EndFalseElement implements EndTextElementListener
	{
		@Override
		public void end(String body)
		{
			handleParsedData(Boolean.FALSE);
		}
	}
	
	private class EndDateElement implements EndTextElementListener
	{
		@Override
		public void end(String body)
		{
			// The z pattern letter reads a zone written as GMT followed by an offset, so the body
			// is rewritten into that form first.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
			String s;
			
			if(body.endsWith("Z"))
			{
				// A trailing Z marks UTC and becomes GMT-00:00.
				s = body.substring(0, body.length()-1)+"GMT-00:00";
			}
			else
			{
				// Otherwise the last six characters are taken as an offset such as +05:30, and GMT
				// is put in front of them, giving ...GMT+05:30.
				s = body.substring(0, body.length()-6)+"GMT"+body.substring(body.length() - 6, body.length());
			}
			
			Date d;
			try
			{
				d = df.parse(s);
				handleParsedData(d);
			}
			catch (ParseException e)
			{
				// Date parsing failed; fall back to the current time
				e.printStackTrace();
				handleParsedData(new Date());
			}
		}
	}
	
	private class EndDataElement implements EndTextElementListener
	{
		@Override
		public void end(String body)
		{
			// Base64 text may be wrapped across lines and indented, so all whitespace is stripped
			// before decoding.
			body = body.replaceAll("\\s+", "");
			handleParsedData(Base64.decode(body.getBytes(), Base64.DEFAULT));
		}
	}

	private class EndKeyElement implements EndTextElementListener
	{
		@Override
		public void end(String body)
		{
			currKey = body;
		}
	}
	
	
}
