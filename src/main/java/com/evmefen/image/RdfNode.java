/*
 * Holds an RDF node: its type, its subject and a list of its properties.
 */
package com.evmefen.image;

import java.util.LinkedList;
import java.util.List;

public class RdfNode
	{
	public String type;
	public String subject;
	public List propertyList= new LinkedList ();

	public RdfNode (String type)
		{
		this.type= type;
		}
	}
