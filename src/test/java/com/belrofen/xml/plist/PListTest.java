/*
 * Feeds the same plist XML to PListParser and FLAPXMLPListProcessor and checks that each builds
 * the same Java structure. Each element type is expected to map to a matching Java value: strings,
 * Integer, Double, Boolean, Date, byte[], nested List and Map. Dict roots and array roots are both
 * covered, and XML that is not well formed must raise SAXException from each parser.
 */
package com.belrofen.xml.plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belrofen.flap.plist.FLAPXMLPListProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Both plist parsers: PListParser and FLAPXMLPListProcessor. */
@RunWith(RobolectricTestRunner.class)
public class PListTest {
	/**
	 * Covers every value type. It also repeats the key "name" to check which value wins, and
	 * splits the data value over indented lines.
	 */
	private static final String DICT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ "  <key>name</key><string>Level 1</string>\n"
			+ "  <key>count</key><integer>3</integer>\n"
			+ "  <key>ratio</key><real>0.5</real>\n"
			+ "  <key>on</key><true/><key>off</key><false/>\n"
			+ "  <key>utc</key><date>2013-04-01T10:00:00Z</date>\n"
			+ "  <key>local</key><date>2013-04-01T12:00:00+02:00</date>\n"
			+ "  <key>blob</key><data>\n  aGVs\n  bG8=\n  </data>\n"
			+ "  <key>levels</key><array><dict><key>stars</key><array><integer>1</integer><integer>2</integer></array></dict>"
			+ "<string>x</string></array>\n"
			+ "  <key>name</key><string>Level 2</string>\n"
			+ "</dict></plist>";
	private static final String ARRAY = "<plist><array><string>a</string><integer>3</integer></array></plist>";
	/**
	 * The dict is never closed, so the XML is not well formed.
	 */
	private static final String MALFORMED = "<plist><dict><key>a</key><string>b</string></plist>";

	private static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes());
	}

	private static void checkDict(Map<String, Object> dict) {
		// The second "name" replaces the first.
		assertEquals("Level 2", dict.get("name"));
		assertEquals(3, dict.get("count"));
		assertEquals(0.5, dict.get("ratio"));
		assertEquals(Boolean.TRUE, dict.get("on"));
		assertEquals(Boolean.FALSE, dict.get("off"));
		assertEquals(new Date(1364810400000L), dict.get("utc"));
		// The +02:00 date names the same instant as the UTC one, so both parse to the same Date.
		assertEquals(new Date(1364810400000L), dict.get("local"));
		// The line breaks and indentation inside data have to be skipped for the decoded bytes to
		// match.
		assertArrayEquals("hello".getBytes(), (byte[]) dict.get("blob"));
		Map<String, Object> stars = new HashMap<String, Object>();
		stars.put("stars", Arrays.asList(1, 2));
		assertEquals(Arrays.asList(stars, "x"), dict.get("levels"));
		// Ten keys with one repeated leave 9 entries.
		assertEquals(9, dict.size());
	}

	@Test
	public void plistParserGivesTheWholeStructure() throws Exception {
		checkDict(PListParser.parseDict(stream(DICT)));
		assertEquals(Arrays.asList("a", 3), PListParser.parseArray(stream(ARRAY)));
		// parse on an array root returns the same List as parseArray.
		assertEquals(Arrays.asList("a", 3), PListParser.parse(stream(ARRAY)));
	}

	@Test
	public void flapProcessorGivesTheWholeStructure() throws Exception {
		checkDict(new FLAPXMLPListProcessor().parseDict(stream(DICT)));
		List<Object> array = new FLAPXMLPListProcessor().parseArray(stream(ARRAY));
		assertEquals(Arrays.asList("a", 3), array);
	}

	@Test
	public void malformedXmlThrows() throws Exception {
		try {
			PListParser.parse(stream(MALFORMED));
			fail();
		} catch (SAXException expected) {
		}
		try {
			new FLAPXMLPListProcessor().parseDict(stream(MALFORMED));
			fail();
		} catch (SAXException expected) {
		}
	}
}
