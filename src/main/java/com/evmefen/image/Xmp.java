/*
 * Parses an XMP packet (RDF/XML) into a map from each rdf:about subject to a node whose properties
 * hold either text or a nested node of type Description, Alt, Bag or Seq. The constructor runs the
 * SAX handler once and, on a parse or UTF encoding error, clears the state and retries on repaired
 * bytes. Once parsing is done, getConvertedXml renders a simplified XML grouped by namespace with
 * dates normalised, serialise writes an XMP packet again, getIptcCompatibleMap maps selected
 * properties to IPTC-style field names, and merge overlays another instance. Many string tests use
 * ==, so namespaces and names must be interned, either by the parser or by the code here.
 */
package com.evmefen.image;

import com.evmefen.wa.util.Utf8;
import com.evmefen.wa.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/* XMP formatted metadata */

public class Xmp
{
	public static final String XMP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private static final Logger log = Logger.getLogger("xmp");

	/**
	 * Not final, so it can be switched on to get debug logging from date conversion and from the
	 * parser.
	 */
	private static boolean TRACE = false;

	// static metadata
	static final String NS_META = "adobe:ns:meta/";
	/**
	 * These constants are compared with == against parsed names; as compile-time constants they
	 * are interned and match interned parser strings.
	 */
	static final String NS_XML = "http://www.w3.org/XML/1998/namespace";
	static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	static final String NS_DC = "http://purl.org/dc/elements/1.1/";
	static final String NS_XMP_BASIC = "http://ns.adobe.com/xap/1.0/";
	static final String NS_XMP_RIGHTS = "http://ns.adobe.com/xap/1.0/rights/";
	static final String NS_XMP_MM = "http://ns.adobe.com/xap/1.0/mm/";
	static final String NS_XMP_BJ = "http://ns.adobe.com/xap/1.0/bj/";
	static final String NS_XMP_TPG = "http://ns.adobe.com/xap/1.0/t/pg/";
	static final String NS_XMP_PDF = "http://ns.adobe.com/pdf/1.3/";
	static final String NS_XMP_PDFX = "http://ns.adobe.com/pdfx/1.3/";
	static final String NS_XMP_STREF = "http://ns.adobe.com/xap/1.0/sType/ResourceRef#";
	static final String NS_PHOTOSHOP = "http://ns.adobe.com/photoshop/1.0/";
	static final String NS_TIFF = "http://ns.adobe.com/tiff/1.0/";
	static final String NS_EXIF = "http://ns.adobe.com/exif/1.0/";
	static final String XML_LANG = NS_XML + "lang";

	static final String N_MARKED = "Marked";
	static final String N_WEB_STATEMENT = "WebStatement";
	static final String N_DESCRIPTION = "description";

	/**
	 * A null result means the value is dropped: processProp emits nothing for it and
	 * getIptcPropValues does not add it.
	 */
	interface Converter
	{
		String convert(String val);
	}

	final static Map converters = new HashMap();

	/**
	 * Maps a namespace URI to a map from local name to Converter. It is used by getConvertedXml
	 * and getIptcCompatibleMap, where an ExcludeConverter leaves the property out entirely
	 * (xmp:Thumbnails).
	 */
	final static Map namespaces;

	static
	{
		converters.put("date_created", new DateConverter());

		namespaces = new HashMap();

		// DateConverter has no fields and builds its SimpleDateFormat on each call, so one
		// instance can serve every entry.
		Converter dateconv = new DateConverter();
		Converter excludeconv = new ExcludeConverter();

		Map m = new HashMap();
		m.put("date", dateconv);
		namespaces.put(NS_DC, m);

		m = new HashMap();
		m.put("CreateDate", dateconv);
		m.put("MetadataDate", dateconv);
		m.put("ModifyDate", dateconv);
		m.put("Thumbnails", excludeconv);
		namespaces.put(NS_XMP_BASIC, m);

		m = new HashMap();
		m.put("DateCreated", dateconv);
		namespaces.put(NS_PHOTOSHOP, m);

		m = new HashMap();
		m.put("DateTimeOriginal", dateconv);
		m.put("DateTimeDigitized", dateconv);
		m.put("GPSTimeStamp", dateconv);
		namespaces.put(NS_EXIF, m);

		m = new HashMap();
		m.put("DateTime", dateconv);
		namespaces.put(NS_TIFF, m);
	}

	/**
	 * Fixed prefixes for well-known namespaces; they take precedence over prefixes declared in the
	 * parsed document.
	 */
	final static Map staticPrefixes = new HashMap();

	static
	{
		staticPrefixes.put(NS_DC, "dc");
		staticPrefixes.put(NS_XMP_BASIC, "xmp");
		staticPrefixes.put(NS_XMP_RIGHTS, "xmpRights");
		staticPrefixes.put(NS_XMP_MM, "xmpMM");
		staticPrefixes.put(NS_XMP_BJ, "xmpBJ");
		staticPrefixes.put(NS_XMP_TPG, "xmpTPg");
		staticPrefixes.put(NS_XMP_PDF, "pdf");
		staticPrefixes.put(NS_XMP_PDFX, "pdfx");
		staticPrefixes.put(NS_PHOTOSHOP, "photoshop");
		staticPrefixes.put(NS_TIFF, "tiff");
		staticPrefixes.put(NS_EXIF, "exif");
		staticPrefixes.put(NS_XMP_STREF, "stRef");
	}

	/**
	 * A value is either one IPTC name or an array of {name, Converter} pairs, so one XMP property
	 * can fill several fields. For example, photoshop:DateCreated "2002-10-18T18:59:51-08:00"
	 * yields date_created "20021019" and time_created "025951".
	 */
	final static Map iptcNamespaces;
	static
	{
		iptcNamespaces = new HashMap();

		Map m = new HashMap();
		m.put("Headline", "headline");
		m.put("Instructions", "special_instructions");
		m.put("AuthorsPosition", "by-line_title");
		m.put("CaptionWriter", "writer");
		m.put("Credit", "credit");
		m.put("Source", "source");
		m.put("City", "city");
		m.put("Country", "country_name");
		m.put("TransmissionReference", "original_transmission_reference");
		m.put("Category", "category");
		m.put("DateCreated", new Object[] { 
				new Object[] { "date_created", new DateOnlyConverter() },
				new Object[] { "time_created", new TimeOnlyConverter() } });
		m.put("Urgency", "urgency");
		m.put("State", "province");
		m.put("SupplementalCategories", "supplemental_category");
		iptcNamespaces.put(NS_PHOTOSHOP, m);

		m = new HashMap();
		m.put("description", "caption");
		m.put("creator", "by-line");
		m.put("title", "object_name");
		m.put("rights", "copyright_notice");
		m.put("subject", "keywords");
		iptcNamespaces.put(NS_DC, m);

		m = new HashMap();
		m.put("CreateDate", new Object[] { 
				new Object[] { "date_created", new DateOnlyConverter() },
				new Object[] { "time_created", new TimeOnlyConverter() } });
		iptcNamespaces.put(NS_XMP_BASIC, m);
	}

	/**
	 * Namespace URI to prefix, taken from the document's xmlns declarations; the first declaration
	 * seen for a URI wins.
	 */
	Map prefixes = new HashMap();

	/**
	 * rdf:about value to its node; being a HashMap, the order in which subjects are iterated is
	 * unspecified.
	 */
	Map nodeMap = new HashMap();

	static volatile SAXParserFactory fact;

	public Xmp(byte[] buf)
	{
		try
		{
			// The field is volatile and re-checked under the lock, so concurrent first callers
			// build only one factory and never see it half configured.
			if(fact == null)
			{
				synchronized(Xmp.class)
				{
					if(fact == null)
					{
						// The factory is created once, configured, and only then shared by all
						// instances. A parser that rejects one of these features keeps its defaults.
						SAXParserFactory f = SAXParserFactory.newInstance();
						f.setNamespaceAware(true);

						// no external entities or DTDs in embedded metadata
						try
						{
							f.setFeature("http://xml.org/sax/features/external-general-entities", false);
							f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						}
						catch(Exception ign)
						{
						}
						fact = f;
					}
				}
			}

			try
			{
				// The handler does all its work inside its constructor, filling prefixes and
				// nodeMap; the handler object itself is not kept.
				new XmpParser(new ByteArrayInputStream(buf));
			}
			catch(SAXParseException exx)
			{
				// could be caused by UTF-8 encoding error(i.e. bad '\' sequence), retry
				log.error("parse error: ", exx);

				// The failed attempt may already have stored prefixes and nodes; without clearing,
				// the retry would merge into them and duplicate properties.
				prefixes.clear();
				nodeMap.clear();

				log.debug("UTF8 repair, retry ...");
				new XmpParser(new ByteArrayInputStream(Utf8.repair(buf)));
			}
			catch(UTFDataFormatException exx)
			{
				// could be caused by UTF-8 encoding error(i.e. bad '\' sequence), retry
				log.error("parse error: ", exx);

				prefixes.clear();
				nodeMap.clear();

				log.debug("UTF8 repair, retry ...");
				new XmpParser(new ByteArrayInputStream(Utf8.repair(buf)));
			}
		}
		catch(Exception ex)
		{
			log.error("parse: ", ex);
			try
			{
				log.debug(new String(buf, "UTF-8"));
			}
			catch(Exception ign)
			{
			}
		}
	}

	/**
	 * Appends one property as simplified XML. A Description value becomes a wrapper element around
	 * its children. A container (Alt/Bag/Seq) has no element of its own; each item is written
	 * under the outer name, tagged with the container type. For example, a Bag "a","b" under
	 * dc:subject gives <subject arrayType='Bag'>a</subject><subject arrayType='Bag'>b</subject>.
	 * The converter passed in is applied to every leaf below the property.
	 */
	void processProp(RdfProperty prop, String name, String arrayType, Converter conv, StringBuffer sb)
	{
		if(name == null)
		{
			name = prop.name;
		}

		if(prop.value != null)
		{
			if(prop.value instanceof RdfNode)
			{
				RdfNode n = (RdfNode) prop.value;

				if(n.type == "Description")
				{
					sb.append("\n<");
					sb.append(name);

					if(arrayType != null)
					{
						sb.append(" arrayType='");
						sb.append(arrayType);
						sb.append('\'');
					}

					String lang = (String) prop.attributeMap.get(XML_LANG);

					if(lang != null)
					{
						sb.append(" xml:lang='");
						Xml.appendXmlAttributeValue(sb, lang, '\'');
						sb.append('\'');
					}

					sb.append('>');

					Iterator it = n.propertyList.iterator();

					while(it.hasNext())
					{
						prop = (RdfProperty) it.next();
						processProp(prop, null, null, conv, sb);
					}

					sb.append("\n</");
					sb.append(name);
					sb.append('>');
				}
				else
				{
					Iterator it = n.propertyList.iterator();

					while(it.hasNext())
					{
						RdfProperty liprop = (RdfProperty) it.next();
						processProp(liprop, name, n.type, conv, sb);
					}
				}
			}
			else
			{
				String v = (String) prop.value;

				// If the converter returns null, as ExcludeConverter does, nothing at all is
				// written for this leaf.
				if(conv != null)
				{
					v = conv.convert(v);
				}

				if(v != null)
				{
					sb.append("\n<");
					sb.append(name);

					if(arrayType != null)
					{
						sb.append(" arrayType='");
						sb.append(arrayType);
						sb.append('\'');
					}

					String lang = (String) prop.attributeMap.get(XML_LANG);

					if(lang != null)
					{
						sb.append(" xml:lang='");
						Xml.appendXmlAttributeValue(sb, lang, '\'');
						sb.append('\'');
					}

					// Whenever a converter was applied, the unconverted text is kept in _rawval,
					// even if the converted value is the same.
					if(conv != null)
					{
						sb.append(" _rawval='");
						Xml.appendXmlAttributeValue(sb, prop.value.toString(), '\'');
						sb.append('\'');
					}

					sb.append('>');
					Xml.appendXmlText(sb, v);
					sb.append("</");
					sb.append(name);
					sb.append('>');
				}
			}
		}
	}

	/*
	 * Groups the properties of each resource by namespace; a warning is logged when the metadata
	 * is about more than one resource.
	 */

	public String getConvertedXml()
	{
		// Returns null when parsing stored no subject, including after a failed parse.
		if(nodeMap.size() == 0)
		{
			return null;
		}

		StringBuffer sb = new StringBuffer();
		// Holds one buffer per namespace for the current subject, so properties are grouped by
		// namespace whatever their order in the document; the groups come out in HashMap order.
		Map activesb = new HashMap();
		Iterator it = nodeMap.entrySet().iterator();
		int count = 0;

		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			String uriref = (String) e.getKey();
			RdfNode node = (RdfNode) e.getValue();

			sb.append("\n<xmpMeta about='");
			Xml.appendXmlAttributeValue(sb, uriref, '\'');
			sb.append("'>\n");

			Iterator itp = node.propertyList.iterator();

			while(itp.hasNext())
			{
				RdfProperty prop = (RdfProperty) itp.next();
				StringBuffer nssb = (StringBuffer) activesb.get(prop.namespace);

				if(nssb == null)
				{
					// The buffer is created before the exclusion check, so a namespace whose
					// properties are all excluded still produces an empty element.
					activesb.put(prop.namespace, nssb = new StringBuffer());
				}

				Converter c = null;
				Map m;

				if((m = (Map) namespaces.get(prop.namespace)) != null)
				{
					c = (Converter) m.get(prop.name);
				}

				if(c != null && c instanceof ExcludeConverter)
				{
					continue;
				}

				processProp(prop, null, null, c, nssb);
			}

			Iterator ita = activesb.entrySet().iterator();

			while(ita.hasNext())
			{
				Map.Entry ea = (Map.Entry) ita.next();
				String ns = (String) ea.getKey();
				Object o = ea.getValue();
				String pre = (String) prefixes.get(ns);
				String staticpre = (String) staticPrefixes.get(ns);

				if(staticpre != null)
				{
					pre = staticpre;
				}

				sb.append("\n<");
				sb.append(pre);

				// Only namespaces without a fixed prefix need their URI spelled out, as a default
				// xmlns on the group element.
				if(staticpre == null)
				{
					sb.append(" xmlns='");
					Xml.appendXmlAttributeValue(sb, ns, '\'');
					sb.append('\'');
				}

				sb.append(">");
				sb.append(o);
				sb.append("\n</");
				sb.append(pre);
				sb.append(">\n");
			}

			sb.append("\n</xmpMeta>");

			activesb.clear();
			count++;
		}

		if(count > 1)
		{
			log.warn("xmp metadata about multiple resources");
		}

		return sb.toString();
	}

	public byte[] serialise()
	{
		if(nodeMap.size() == 0)
		{
			return null;
		}

		// Keyed by identity, which works because every namespace string here is interned. It
		// records the prefixes declared in the current scope; NS_RDF is preset, so parsed rdf:li
		// items come out as rdf:li.
		Map nspre = new IdentityHashMap();

		nspre.put(NS_RDF, "rdf");

		StringBuffer sb = new StringBuffer();

		sb.append("<?xpacket begin='\uFEFF' id='W5M0MpCehiHzreSzNTczkc9d'?>\n");
		sb.append("<x:xmpmeta xmlns:x='");
		sb.append(NS_META);
		sb.append("'>");
		sb.append("\n<rdf:RDF xmlns:rdf='");
		sb.append(NS_RDF);
		sb.append("'>");

		Map activesb = new HashMap();
		Iterator it = nodeMap.entrySet().iterator();
		int count = 0;

		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			String uriref = (String) e.getKey();
			RdfNode node = (RdfNode) e.getValue();
			Iterator itp = node.propertyList.iterator();

			while(itp.hasNext())
			{
				RdfProperty prop = (RdfProperty) itp.next();
				String pre;

				// The first prefix chosen for a namespace is reused for the rest of the packet.
				if(nspre.containsKey(prop.namespace))
				{
					pre = (String) nspre.get(prop.namespace);
				}
				else
				{
					pre = (String) prefixes.get(prop.namespace);

					String staticpre = (String) staticPrefixes.get(prop.namespace);

					if(staticpre != null)
					{
						pre = staticpre;
					}

					// Stored even when pre is null, so serialiseProp treats the namespace as
					// declared and writes unprefixed names that inherit the Description's default
					// xmlns.
					nspre.put(prop.namespace, pre);
				}

				StringBuffer nssb = (StringBuffer) activesb.get(prop.namespace);

				if(nssb == null)
				{
					activesb.put(prop.namespace, nssb = new StringBuffer());
					// Each namespace of a subject gets its own rdf:Description declaring that
					// namespace, so one subject can appear in several Descriptions with the same
					// rdf:about.
					nssb.append("\n<rdf:Description rdf:about='");
					Xml.appendXmlAttributeValue(nssb, uriref, '\'');
					nssb.append("' xmlns");

					if(pre != null)
					{
						nssb.append(':');
						nssb.append(pre);
					}

					nssb.append("='");
					Xml.appendXmlAttributeValue(nssb, prop.namespace, '\'');
					nssb.append("'>");
				}

				serialiseProp(prop, nspre, nssb);
			}

			Iterator ita = activesb.entrySet().iterator();

			while(ita.hasNext())
			{
				Map.Entry ea = (Map.Entry) ita.next();
				Object o = ea.getValue();

				sb.append(o);
				sb.append("\n</rdf:Description>");
			}

			activesb.clear();
			count++;
		}

		if(count > 1)
		{
			log.warn("xmp metadata about multiple resources");
		}

		sb.append("\n</rdf:RDF>");
		sb.append("\n</x:xmpmeta>");
		sb.append("\n<?xpacket end='w'?>");

		try
		{
			// UTF-8 is a charset every Java platform must support, so the null return below is not
			// expected in practice.
			return sb.toString().getBytes("UTF-8");
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Writes one property element and, recursively, its value. If the namespace is already in
	 * nspre, the known prefix is used with no declaration. Otherwise only the fixed prefix (or
	 * none) is used: it is declared on this element, registered for its descendants, and removed
	 * again at the close, so a sibling declares it anew.
	 */
	protected void serialiseProp(RdfProperty prop, Map nspre, StringBuffer sb)
	{
		String pre;
		boolean keeppre;

		if(nspre.containsKey(prop.namespace))
		{
			pre = (String) nspre.get(prop.namespace);
			keeppre = true;
		}
		else
		{
			pre = (String) staticPrefixes.get(prop.namespace);
			nspre.put(prop.namespace, pre);
			keeppre = false;
		}

		sb.append("\n<");

		if(pre != null)
		{
			sb.append(pre);
			sb.append(':');
		}

		sb.append(prop.name);

		if(!keeppre)
		{
			sb.append(" xmlns");

			if(pre != null)
			{
				sb.append(':');
				sb.append(pre);
			}

			sb.append("='");
			Xml.appendXmlAttributeValue(sb, prop.namespace, '\'');
			sb.append('\'');
		}

		RdfNode n = null;
		String lang = (String) prop.attributeMap.get(XML_LANG);

		if(lang != null)
		{
			sb.append(" xml:lang='");
			Xml.appendXmlAttributeValue(sb, lang, '\'');
			sb.append('\'');
		}

		boolean valueisbn;

		// A Description with no subject (it had no rdf:about) is written inline using
		// parseType='Resource'. A Description that has a subject falls into the last branch, is
		// logged and leaves the element empty.
		if(valueisbn = (prop.value instanceof RdfNode && (n = (RdfNode) prop.value).type == "Description" && n.subject == null))
		{
			sb.append(" rdf:parseType='Resource'");
		}

		sb.append('>');

		if(n == null && prop.value instanceof String)
		{
			Xml.appendXmlText(sb, (String) prop.value);
		}
		else if(n == null && prop.value != null)
		{
			log.error("unexpected property value: " + prop.value);
		}
		else if(valueisbn)
		{
			Iterator itp = n.propertyList.iterator();

			while(itp.hasNext())
			{
				RdfProperty nprop = (RdfProperty) itp.next();
				serialiseProp(nprop, nspre, sb);
			}
		}
		else if(n != null)
		{
			String s = null;

			// The three container types are written as rdf:Alt, rdf:Bag or rdf:Seq around their
			// items, and the items are serialised recursively.
			if(n.type == "Alt")
			{
				s = n.type;
			}
			else if(n.type == "Bag")
			{
				s = n.type;
			}
			else if(n.type == "Seq")
			{
				s = n.type;
			}
			else
			{
				log.error(n.type + " unespected, about: " + n.subject);
			}

			if(s != null)
			{
				sb.append("\n<rdf:");
				sb.append(s);
				sb.append(">");

				Iterator itp = n.propertyList.iterator();

				while(itp.hasNext())
				{
					RdfProperty nprop = (RdfProperty) itp.next();
					serialiseProp(nprop, nspre, sb);
				}

				sb.append("\n</rdf:");
				sb.append(s);
				sb.append(">");
			}
		}

		sb.append("</");

		if(pre != null)
		{
			sb.append(pre);
			sb.append(':');
		}

		sb.append(prop.name);
		sb.append('>');

		if(!keeppre)
		{
			nspre.remove(prop.namespace);
		}
	}

	// API

	public RdfProperty getProperty(String namespace, String localName)
	{
		namespace = namespace.intern();
		localName = localName.intern();

		// The parser interns namespaces and names, so after interning both arguments == finds
		// them. A null argument throws on intern(). With several subjects, the first match in
		// HashMap order is returned, and null when nothing matches.
		Iterator it = nodeMap.entrySet().iterator();

		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			RdfNode node = (RdfNode) e.getValue();
			Iterator itp = node.propertyList.iterator();

			while(itp.hasNext())
			{
				RdfProperty prop = (RdfProperty) itp.next();

				if(prop.namespace == namespace && prop.name == localName)
				{
					return prop;
				}
			}
		}

		return null;
	}

	// converted extract

	public Map getIptcCompatibleMap()
	{
		// Maps an IPTC field name to its String[] values. Properties that are excluded, or that
		// have no entry in iptcNamespaces, are skipped.
		Map propMap = new HashMap();
		Iterator it = nodeMap.entrySet().iterator();

		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			RdfNode node = (RdfNode) e.getValue();
			Iterator itp = node.propertyList.iterator();

			while(itp.hasNext())
			{
				RdfProperty prop = (RdfProperty) itp.next();
				Converter c = null;
				Map m;

				if((m = (Map) namespaces.get(prop.namespace)) != null)
				{
					c = (Converter) m.get(prop.name);
				}

				if(c != null && c instanceof ExcludeConverter)
				{
					continue;
				}

				Map iptcm;

				if((iptcm = (Map) iptcNamespaces.get(prop.namespace)) == null)
				{
					continue;
				}

				Object o = iptcm.get(prop.name);

				if(o != null && o instanceof String)
				{
					String iptcname = (String) o;
					List valueList = new LinkedList();

					getIptcPropValues(prop, null, c, valueList);
					addIptcProp(propMap, iptcname, valueList);
				}
				else if(o != null && o instanceof Object[])
				{
					Object[] oa = (Object[])o;
					
					for(int j = 0; j < oa.length; j++)
					{						
						Object nca[] = (Object[])oa[j];
						
						String iptcname = (String) nca[0];
						// For a multi-field mapping, each pair's own converter replaces the one
						// looked up in namespaces.
						c = (Converter) nca[1];
						
						List valueList = new LinkedList();
	
						getIptcPropValues(prop, null, c, valueList);
						addIptcProp(propMap, iptcname, valueList);
					}
				}
			}
		}

		return propMap;
	}

	/**
	 * Several XMP properties can map to one field (photoshop:DateCreated and xmp:CreateDate both
	 * feed date_created). The first non-empty list is kept unless a later one has strictly more
	 * values; an empty list is never stored.
	 */
	private void addIptcProp(Map<String, String[]> propMap, String name, List<String> valueList)
	{
		String[] curra = propMap.get(name);
		String[] newa = valueList.toArray(new String[valueList.size()]);

		if(curra == null && newa.length > 0 || curra != null && curra.length < newa.length)
		{
			propMap.put(name, newa);
		}
	}

	/**
	 * Collects a property's values into valueList. Non-empty converted leaves are added; Bag and
	 * Seq give all their items, but Alt gives only its first, so for a dc:title Alt the first
	 * language entry wins. A Description adds one string of simplified XML built from its
	 * children.
	 */
	private void getIptcPropValues(RdfProperty prop, String name, Converter conv, List valueList)
	{
		if(name == null)
		{
			name = prop.name;
		}

		if(prop.value != null)
		{
			if(prop.value instanceof RdfNode)
			{
				RdfNode n = (RdfNode) prop.value;

				if(n.type == "Description")
				{
					StringBuffer sb = new StringBuffer();
					Iterator it = n.propertyList.iterator();

					while(it.hasNext())
					{
						RdfProperty cprop = (RdfProperty) it.next();
						processProp(cprop, null, null, conv, sb);
					}

					if(sb.length() > 0)
					{
						valueList.add(sb.toString());
					}
				}
				else
				{
					Iterator it = n.propertyList.iterator();

					while(it.hasNext())
					{
						RdfProperty liprop = (RdfProperty) it.next();
						getIptcPropValues(liprop, null, conv, valueList);

						if(n.type == "Alt")
						{
							break;
						}
					}
				}
			}
			else
			{
				String v = (String) prop.value;

				if(conv != null)
				{
					v = conv.convert(v);
				}

				if(v != null && v.length() > 0)
				{
					valueList.add(v);
				}
			}
		}
	}

	// merging

	public void merge(Xmp other)
	{
		// For a namespace known to both, the other instance's prefix replaces ours.
		prefixes.putAll(other.prefixes);

		Set current = new HashSet();
		Iterator it = other.nodeMap.entrySet().iterator();

		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			RdfNode node = (RdfNode) e.getValue();
			Iterator itp = node.propertyList.iterator();

			while(itp.hasNext())
			{
				RdfProperty prop = (RdfProperty) itp.next();
				current.add(prop.namespace + ':' + prop.name);
			}
		}

		// Drop from original all keys that are to be overriden.

		int ncount = 0;
		RdfNode lastRdfNode = null;

		it = nodeMap.entrySet().iterator();

		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			RdfNode node = (RdfNode) e.getValue();

			lastRdfNode = node;
			ncount++;

			Iterator itp = node.propertyList.iterator();

			while(itp.hasNext())
			{
				RdfProperty prop = (RdfProperty) itp.next();

				if(current.contains(prop.namespace + ':' + prop.name))
				{
					itp.remove();
				}
			}
		}

		// Add
		it = other.nodeMap.entrySet().iterator();

		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			String uriref = (String) e.getKey();
			RdfNode node = (RdfNode) e.getValue();
			RdfNode old = (RdfNode) nodeMap.get(uriref);

			if(old != null)
			{
				old.propertyList.addAll(node.propertyList);
			}
			else
			{
				// With exactly one existing subject, properties about a differently named subject
				// are folded into it rather than creating a second subject. With zero subjects,
				// lastRdfNode is null and this branch is not taken.
				if(ncount == 1)
				{
					lastRdfNode.propertyList.addAll(node.propertyList);
					continue;
				}

				nodeMap.put(uriref, node);
			}
		}
	}

	static class ExcludeConverter implements Converter
	{
		public String convert(String s)
		{
			return null;
		}
	}

	/**
	 * pos points just past the sign and the digits are read as HH:MM without checking. For
	 * example, "-08:00" gives (8*60+0)*60*1000 = 28,800,000, returned as -28,800,000.
	 */
	static int getTimeZoneOffset(String s, int pos, char sign)
	{
		// -08:00
		int h = (s.charAt(pos++) - '0') * 10;

		h += s.charAt(pos++) - '0';

		pos++; // skip ':'

		int m = (s.charAt(pos++) - '0') * 10;

		m += s.charAt(pos) - '0';

		int v = (h * 60 + m) * 60 * 1000;

		if(TRACE)
		{
			log.debug("tz: h: " + h + ", m: " + m);
		}

		return sign == '+' ? v : -v;
	}

	/**
	 * Normalises XMP date strings to yyyyMMdd or yyyyMMddHHmmss in UTC. Lengths 4 and 7 are only
	 * checked by parsing and returned unchanged; length 10 becomes yyyyMMdd. Longer than 17 is
	 * read as a date-time with an optional zone, and any other length is returned as is. On a
	 * parse error the input is returned unchanged.
	 */
	static class DateConverter implements Converter
	{
		public String convert(String s)
		{
			if(TRACE)
			{
				log.debug("date: " + s);
			}

			StringBuffer patt = new StringBuffer();
			String opatt = null;
			int n = s.length();
			int timeZoneOffset = 0;

			switch(n)
			{
				case 4:
					patt.append("yyyy");
					break;
				case 7:
					patt.append("yyyy-MM");
					break;
				case 10:
					patt.append("yyyy-MM-dd");
					opatt = "yyyyMMdd";
					break;
				default:
					if(n > 17)
					{
						// 0123456789012345678
						// 2002-10-18T18:59:51-08:00

						patt.append("yyyy-MM-dd'T'HH:mm");

						int pos = 0;
						char c;

						// In each branch, pos ends just past the character held in c, so when c is
						// a sign it points at the zone's hour digits. With a fraction, the digit
						// loop has already consumed the sign.
						if((c = s.charAt(16)) == ':')
						{
							patt.append(":ss");

							if(n > 20 && (c = s.charAt(19)) == '.')
							{
								// 1234567890123456789012
								// 2002-10-18T18:59:51.53
								// 2002-10-18T18:59:51.5-08:00

								patt.append(".S");

								pos = 20;

								while(pos < n && (c = s.charAt(pos++)) >= '0' && c <= '9')
									;
							}
							else
							{
								// 1234567890123456789012
								// 2002-10-18T18:59:51-08:00

								pos = 20;
							}
						}
						else
						{
							// 01234567890123456
							// 2002-11-01T11:13Z
							pos = 17;
						}

						// A 'Z' or a missing zone leaves the offset at 0, so the time is taken as
						// UTC.
						if(pos + 5 <= n && (c == '+' || c == '-'))
						{
							timeZoneOffset = getTimeZoneOffset(s, pos, c);
						}
					}
					break;
			}

			if(TRACE)
			{
				log.debug("pattern: " + patt + ", tz offset: " + timeZoneOffset);
			}

			if(patt.length() > 0)
			{
				try
				{
					SimpleDateFormat df = new SimpleDateFormat(patt.toString(), Locale.US);

					// Parsing in UTC means only the explicit offset shifts the result. Subtracting
					// it converts local time to UTC: 18:59:51 at -08:00 becomes 02:59:51 the next
					// day, giving 20021019025951.
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date d = df.parse(s);
					if(timeZoneOffset != 0)
					{
						d.setTime(d.getTime() - timeZoneOffset);
					}
					if(n > 10)
					{
						opatt = "yyyyMMddHHmmss";
					}

					if(opatt != null)
					{
						df.applyPattern(opatt);
						s = df.format(d);
	
						if(TRACE)
						{
							log.debug("converted date: " + s);
						}
					}
				}
				catch(Exception ex)
				{
					log.error("parse date: \"" + s + "\" : " + ex);
				}
			}

			return s;
		}
	}

	/**
	 * Gives the date part: a 14-character result gives its first 8 digits, and an 8-character
	 * value passes through. Anything else, such as a bare year, gives null, so no date_created is
	 * stored.
	 */
	static class DateOnlyConverter extends DateConverter
	{
		public String convert(String s)
		{
			String dt = super.convert(s);
			int len = 0;

			if(dt != null && (len = dt.length()) == 14)
			{
				// yyyyMMddHHmmss
				return dt.substring(0, 8);
			}
			else if(dt != null && len == 8)
			{
				// yyyyMMdd
				return dt;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Gives the time part: characters 8 to 14 of a full date-time, or a 6-character value that
	 * DateConverter left unchanged. A date-only input gives null.
	 */
	static class TimeOnlyConverter extends DateConverter
	{
		public String convert(String s)
		{
			String dt = super.convert(s);
			int len = 0;

			if(dt != null && (len = dt.length()) == 14)
			{
				// yyyyMMddHHmmss
				return dt.substring(8, 14);
			}
			else if(dt != null && len == 6)
			{
				// HHmmss
				return dt;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * A SAX handler that fills nodeMap and prefixes of the enclosing Xmp. currentNode receives
	 * child properties and currentProperty receives text or a nested node. Each start element
	 * pushes what it replaces, and endElement pops it back.
	 */
	class XmpParser extends DefaultHandler implements ErrorHandler
	{
		boolean parserInterning;

		/**
		 * Text since the last tag boundary; for a leaf property this is its whole content.
		 */
		StringBuffer sb = new StringBuffer();
		RdfProperty rootProperty;
		/**
		 * Elements outside rdf:RDF, such as the x:xmpmeta wrapper, are ignored.
		 */
		boolean inrdf;

		/**
		 * A linked stack whose isnode flag tells whether the saved object is an RdfNode or an
		 * RdfProperty. ispropertyandnode marks the extra frame pushed for parseType='Resource', so
		 * that endElement pops two frames there.
		 */
		class Stack
		{
			Object suspended;
			boolean isnode;
			boolean ispropertyandnode; // parseType="Resource"
			Stack next;

			Stack(Object suspended, boolean isnode, Stack next)
			{
				this.suspended = suspended;
				this.isnode = isnode;
				this.next = next;
			}
		}

		Stack stack;
		RdfNode currentNode;
		RdfProperty currentProperty;
		boolean currentIsNode;

		public XmpParser(InputStream is) throws Exception
		{
			SAXParser saxp = fact.newSAXParser();
			XMLReader r = saxp.getXMLReader();

			// Makes the parser report xmlns attributes, which processAttributes turns into entries
			// in prefixes.
			r.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			// When the parser already interns names, the intern() calls below are skipped.
			parserInterning = r.getFeature("http://xml.org/sax/features/string-interning");

			if(TRACE)
			{
				log.debug("interning: " + parserInterning);
			}

			saxp.parse(is, this);
		}

		/**
		 * Attributes with an empty local name are treated as namespace declarations: the part
		 * after the colon of a name like xmlns:dc is stored as the prefix of the declared URI.
		 * rdf:about (or a plain about) selects the subject. If that subject is already known, the
		 * properties gathered so far are moved to the existing node, which is returned so later
		 * children join it. Every other attribute becomes a text property.
		 */
		RdfNode processAttributes(Attributes atts, RdfNode node)
		{
			int count = atts.getLength();

			for(int j = 0; j < count; j++)
			{
				String uri = atts.getURI(j);
				String name = atts.getLocalName(j);
				String value = atts.getValue(j);

				if(!parserInterning)
				{
					uri = uri.intern();
					name = name.intern();
				}

				if(name == "")
				{
					String qn = atts.getQName(j);
					String[] splits = qn.split(":");

					if(splits.length == 2 && prefixes.get(value) == null)
					{
						prefixes.put(value, splits[1]);
					}
				}
				else
				{
					if(uri == "" || uri == NS_RDF)
					{
						if(name == "about")
						{
							RdfNode old = (RdfNode) nodeMap.get(value);

							if(old != null)
							{
								old.propertyList.addAll(node.propertyList);
								node = old;
							}
							else
							{
								nodeMap.put(value, node);
								node.subject = value;
							}
						}
						else
						{
							node.propertyList.add(new RdfProperty(uri, name, value));
						}
					}
					else
					{
						node.propertyList.add(new RdfProperty(uri, name, value));
					}
				}
			}

			return node;
		}

		void processAttributes(Attributes atts, RdfProperty prop)
		{
			int count = atts.getLength();

			for(int j = 0; j < count; j++)
			{
				String uri = atts.getURI(j);
				String name = atts.getLocalName(j);
				String value = atts.getValue(j);

				if(TRACE)
				{
					log.debug("prop att: " + uri + name + " : " + value);
				}

				// The key is URI plus local name, so xml:lang is stored under XML_LANG.
				prop.attributeMap.put(uri + name, value);
			}
		}

		/**
		 * True when an attribute is in a namespace other than none, xml or rdf, meaning the
		 * property element carries property attributes and so stands for a resource.
		 */
		boolean areThereProperyAttributes(Attributes atts)
		{
			int count = atts.getLength();

			for(int j = 0; j < count; j++)
			{
				String uri = atts.getURI(j);

				if(!parserInterning)
				{
					uri = uri.intern();
				}

				if(uri != null && uri != "" && uri != NS_XML && uri != NS_RDF)
				{
					return true;
				}
			}

			return false;
		}

		// SAX

		@Override
		public void characters(char[] ch, int start, int length)
		{
			sb.append(ch, start, length);
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		{
			// Cleared so that whitespace before a child element is not taken as a value.
			sb.setLength(0);

			if(!parserInterning)
			{
				namespaceURI = namespaceURI.intern();
				localName = localName.intern();
			}

			if(namespaceURI == NS_RDF)
			{
				// A node element becomes the value of currentProperty. The property is pushed so
				// endElement can restore it, and later child elements attach to the node.
				if(inrdf && (localName == "Description" || localName == "Alt" || localName == "Seq" || localName == "Bag"))
				{
					RdfNode node = new RdfNode(localName);
					node = processAttributes(atts, node);

					currentProperty.value = node;
					stack = new Stack(currentProperty, false, stack);
					currentNode = node;
					currentIsNode = true;

					return;
				}
				else if(localName == "RDF")
				{
					// rootProperty is a synthetic parent for top-level Descriptions. A top-level
					// Description without rdf:about is reachable only through it, not through
					// nodeMap.
					inrdf = true;
					currentProperty = rootProperty = new RdfProperty(namespaceURI, localName);
					currentIsNode = false;

					return;
				}
			}

			// Every other element inside rdf:RDF is a property of currentNode; rdf:li items land
			// here as properties named li.
			if(inrdf)
			{
				RdfProperty prop = new RdfProperty(namespaceURI, localName);

				if(areThereProperyAttributes(atts))
				{
					currentNode.propertyList.add(prop);

					RdfNode node = new RdfNode("Description");

					prop.value = node;

					node = processAttributes(atts, node);
					stack = new Stack(currentNode, true, stack);

					currentProperty = prop;
					currentIsNode = false;
				}
				else
				{
					String parseType;
					boolean isPropertyAndNode;

					// parseType='Resource' pushes two frames: the enclosing node, and the new node
					// flagged ispropertyandnode. Children then attach to the new node.
					if(isPropertyAndNode = ((parseType = atts.getValue(NS_RDF, "parseType")) != null && parseType.equals("Resource")))
					{
						currentNode.propertyList.add(prop);
						stack = new Stack(currentNode, true, stack);

						RdfNode node = new RdfNode("Description");

						prop.value = node;

						stack = new Stack(node, true, stack);
						stack.ispropertyandnode = true;
						currentIsNode = true;
						currentNode = node;
					}
					else
					{
						// Ordinary property: its attributes (e.g. xml:lang) are kept on it, and
						// its value comes either from text at endElement or from a nested node
						// element.
						processAttributes(atts, prop);
						currentNode.propertyList.add(prop);
						stack = new Stack(currentNode, true, stack);
						currentProperty = prop;
						currentIsNode = false;
					}
				}
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
		{
			if(!parserInterning)
			{
				namespaceURI = namespaceURI.intern();
				localName = localName.intern();
			}

			// Text is stored only for a property still without a value. After a nested node
			// closes, the restored property already holds that node, so trailing whitespace is
			// ignored.
			if(inrdf && stack != null && !currentIsNode && currentProperty != null && currentProperty.value == null)
			{
				currentProperty.value = sb.toString();
			}

			sb.setLength(0);

			if(inrdf)
			{
				// Closing rdf:RDF only ends RDF mode; the stack is left as it is.
				if(localName == "RDF")
				{
					inrdf = false;
					return;
				}

				if(stack != null)
				{
					// The end of a property element restores the enclosing node, and the end of a
					// node element restores the enclosing property. For parseType='Resource' the
					// flagged frame is skipped first, so currentNode returns to the node that owns
					// the property.
					if(stack.isnode)
					{
						if(stack.ispropertyandnode)
						{
							stack = stack.next;
						}

						currentNode = (RdfNode) stack.suspended;
						currentIsNode = true;
					}
					else
					{
						currentProperty = (RdfProperty) stack.suspended;
						currentIsNode = false;
					}

					stack = stack.next;
				}
			}
		}

		// ErrorHandler

		public void warning(SAXParseException ex) throws SAXException
		{
			// These callbacks only log and do not throw. Whether parsing goes on is left to the
			// parser, and a fatal error it raises reaches the Xmp constructor as the
			// SAXParseException that triggers the retry.
			log.warn("line: " + ex.getLineNumber(), ex);
		}

		public void error(SAXParseException ex) throws SAXException
		{
			log.error("line: " + ex.getLineNumber(), ex);

		}

		public void fatalError(SAXParseException ex) throws SAXException
		{
			log.fatal("line: " + ex.getLineNumber(), ex);
		}
	}
}
