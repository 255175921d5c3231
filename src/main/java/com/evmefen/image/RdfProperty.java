/*
 * Holds one named RDF property in a namespace, with a value and a map of attributes.
 */
package com.evmefen.image;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RdfProperty
	{
	public String namespace;
	public String name;
	public Object value;
	public Map attributeMap= new HashMap ();

	public RdfProperty (String namespace, String name)
		{
		this.namespace = namespace;
		this.name = name;
		}

	public RdfProperty (String namespace, String name, Object value)
		{
		this.namespace = namespace;
		this.name = name;
		this.value = value;
		}

	/**
	 * Searches depth first: a String value is returned as is; for a node, each property is
	 * searched in list order and the first non-null result wins; any other value gives null.
	 */
	public String getFirstStringValue ()
		{
		if (value instanceof String)
			{
			return (String) value;
			}
		else if (value instanceof RdfNode)
			{
			RdfNode n= (RdfNode) value;
			for (Iterator itp= n.propertyList.iterator(); itp.hasNext(); )
				{
				RdfProperty prop= (RdfProperty) itp.next();
				String s= prop.getFirstStringValue();
				if (s != null)
					return s;
				}
			}
		return null;
		}
	}
