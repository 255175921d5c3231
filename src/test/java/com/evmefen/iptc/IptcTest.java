/*
 * Exercises the IPTC code: reading record 2 out of a buffer and encoding it back, data set names,
 * XML text of values, rejection of malformed input, and building and updating record 2 from a map
 * of names to string arrays.
 */
package com.evmefen.iptc;

import static com.evmefen.image.TestFiles.*;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IptcTest {

	/**
	 * Two keywords (25) and a caption (120) whose e acute is one Latin-1 byte.
	 */
	static final byte[] RECORD = concat(iptc(25, "one"), iptc(25, "two"), iptc(120, "caf\u00e9"));

	@Test
	public void applicationRecordAndDataSetNames() throws Exception {
		// The five appended bytes start record 3, so reading stops there: three data sets, and
		// encode gives back RECORD exactly.
		Record r = IptcUtil.getApplicationRecord(concat(RECORD, new byte[] {0x1c, 3, 0, 0, 0}), RECORD.length + 5);
		assertEquals(3, r.dataSets.length);
		assertEquals(25, r.dataSets[1].dataSetNumber);
		assertEquals("two", new String(r.dataSets[1].data, "ISO-8859-1"));
		assertArrayEquals(RECORD, r.encode());

		IIMBuffer b = new IIMBuffer(RECORD, RECORD.length);
		r = b.getApplicationRecord();
		assertEquals("keywords", IIMBuffer.getDataSetName(2, r.dataSets[0].dataSetNumber, true));
		assertEquals("caption", IIMBuffer.getDataSetName(2, 120, true));
		// The test expects null for 125 but the generated name r2_210 for 210.
		assertNull(IIMBuffer.getDataSetName(2, 125, true));
		assertEquals("r2_210", IIMBuffer.getDataSetName(2, 210, true));
		// Latin-1 bytes are not UTF-8, so they are read as Cp1252
		assertEquals("caf\u00e9", r.dataSets[2].dataToXMLString(b));
		// UTF-8 input is decoded as UTF-8 and the markup characters are escaped.
		assertEquals("a &lt;b&gt; &amp; \u00e9", new Record(2, new DataSet[] {new DataSet(2, 5, "a <b> & \u00e9".getBytes("UTF-8"))})
			.dataSets[0].dataToXMLString(b));
	}

	@Test
	public void badMarkerAndShortBuffer() {
		// Cases: a length of 9 with one byte left, a header cut short, and a first byte that is
		// not 0x1c.
		for (byte[] bad : new byte[][] {{0x1c, 2, 5, 0, 9, 'x'}, {0x1c, 2, 5}, {0x1d, 2, 5, 0, 0}}) {
			try {
				IptcUtil.getApplicationRecord(bad, bad.length);
				fail();
			} catch (IIMException expected) {
			}
		}
	}

	@Test
	public void buildAndUpdateRecord2() throws Exception {
		Map props = new HashMap();
		props.put("keywords", new String[] {"a", "b"});
		props.put("caption", new String[] {"c"});
		props.put("date_created", new String[] {"20240102"});
		byte[] rec = IIMBuffer.toRecord2(props);
		Record r = new IIMBuffer(rec, rec.length).getApplicationRecord();
		// Data set 0 comes first, then ascending numbers 25, 25, 55 and 120.
		assertEquals(0, r.dataSets[0].dataSetNumber);
		assertEquals(25, r.dataSets[1].dataSetNumber);
		assertEquals(25, r.dataSets[2].dataSetNumber);
		assertEquals(55, r.dataSets[3].dataSetNumber);
		assertEquals("20240102", new String(r.dataSets[3].data, "ISO-8859-1"));
		assertEquals("c", new String(r.dataSets[4].data, "ISO-8859-1"));

		props.clear();
		props.put("keywords", new String[] {"x"});
		props.put("city", new String[] {"Roma"});
		props.put("contact", new String[] {"no encoder"});
		// Keywords become the single "x", city (90) is added after the caption, and contact has no
		// encoder, so five data sets remain.
		IIMBuffer.updateRecord2(r, props);
		rec = r.encode();
		r = new IIMBuffer(rec, rec.length).getApplicationRecord();
		assertEquals(5, r.dataSets.length);
		assertEquals("x", new String(r.dataSets[1].data, "ISO-8859-1"));
		assertEquals(55, r.dataSets[2].dataSetNumber);
		assertEquals(90, r.dataSets[4].dataSetNumber);
	}
}
