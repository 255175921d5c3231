/*
 * Checks that Xmp parses packets built by TestFiles.xmp: property lookup, the map of IPTC names,
 * merging with a second packet, serialising and re-parsing, the converted XML form, escaping of
 * xml:lang values and repair of stray Latin-1 bytes.
 */
package com.evmefen.image;

import static com.evmefen.image.TestFiles.*;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

public class XmpTest {

	static final String DC = "http://purl.org/dc/elements/1.1/";
	static final String PS = "http://ns.adobe.com/photoshop/1.0/";

	/**
	 * The packet has an escaped ampersand, a two-item Bag, a date with a -08:00 offset and a
	 * Rating.
	 */
	static final byte[] PACKET = xmp(caption("A &amp; B") + "<dc:subject><rdf:Bag><rdf:li>one</rdf:li><rdf:li>two</rdf:li></rdf:Bag></dc:subject>"
		+ "<photoshop:DateCreated>2002-10-18T18:59:51-08:00</photoshop:DateCreated><xmp:Rating>3</xmp:Rating>");

	@Test
	public void propertiesAndIptcCompatibleMap() throws Exception {
		Xmp x = new Xmp(PACKET);
		assertEquals("A & B", x.getProperty(DC, "description").getFirstStringValue());
		assertNull(x.getProperty(DC, "title"));
		Map m = x.getIptcCompatibleMap();
		assertArrayEquals(new String[] {"A & B"}, (String[])m.get("caption"));
		assertArrayEquals(new String[] {"one", "two"}, (String[])m.get("keywords"));
		// The date moves to UTC: 18:59:51 at -08:00 is 02:59:51 the next day, hence 20021019 and
		// 025951.
		assertArrayEquals(new String[] {"20021019"}, (String[])m.get("date_created"));
		assertArrayEquals(new String[] {"025951"}, (String[])m.get("time_created"));
		// Rating does not show up in the map, so exactly four keys remain.
		assertEquals(4, m.size());
	}

	@Test
	public void mergeSerialiseAndConvertedXml() throws Exception {
		Xmp x = new Xmp(PACKET);
		// The incoming caption replaces "A & B" and City is added, while the subject Bag survives,
		// as checked after the serialise round trip.
		x.merge(new Xmp(xmp(caption("New") + "<photoshop:City>Roma</photoshop:City>")));
		Xmp y = new Xmp(x.serialise());
		assertEquals("New", y.getProperty(DC, "description").getFirstStringValue());
		assertEquals("Roma", y.getProperty(PS, "City").getFirstStringValue());
		// Each Bag item is an RdfProperty in the propertyList of the RdfNode that holds the
		// subject value.
		assertEquals("two", ((RdfProperty)((RdfNode)y.getProperty(DC, "subject").value).propertyList.get(1)).value);

		String c = y.getConvertedXml();
		// The converted date keeps the original text in _rawval and gives the UTC digits as
		// content.
		assertTrue(c, c.contains("<DateCreated _rawval='2002-10-18T18:59:51-08:00'>20021019025951</DateCreated>"));
		assertTrue(c, c.contains("<subject arrayType='Bag'>one</subject>\n<subject arrayType='Bag'>two</subject>"));
		assertTrue(c, c.contains("<Rating>3</Rating>"));
	}

	@Test
	public void languageIsEscapedInPacketAndConvertedXml() throws Exception {
		// A language value holding quotes and one holding an escaped less-than sign must both come
		// out escaped in the converted XML, directly and after serialising.
		Xmp x = new Xmp(xmp("<dc:title><rdf:Alt><rdf:li xml:lang=\"en-'a'\">T</rdf:li></rdf:Alt></dc:title>"
			+ "<dc:creator xml:lang='x&lt;y'><rdf:Description><dc:x>v</dc:x></rdf:Description></dc:creator>"));
		String c = x.getConvertedXml();
		assertTrue(c, c.contains("<creator xml:lang='x&lt;y'>\n<x>v</x>"));
		c = new Xmp(x.serialise()).getConvertedXml();
		assertTrue(c, c.contains("<title arrayType='Alt' xml:lang='en-&apos;a&apos;'>T</title>"));
	}

	@Test
	public void strayLatin1BytesAreRepaired() throws Exception {
		// xmp() writes ISO-8859-1, so the e acute is a byte that is not UTF-8
		Xmp x = new Xmp(xmp(caption("caf\u00e9")));
		assertEquals("caf\u00e9", x.getProperty(DC, "description").getFirstStringValue());
		// Input that is not XML yields a null converted XML rather than an exception.
		assertNull(new Xmp(ascii("<not xml")).getConvertedXml());
	}
}
