package org.lanvolor.xml;

import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * A block that is a stored document, with the parts of its storage key.
 */
public class XMLObject extends XMLBlock {

	private static final long serialVersionUID = -1459206880829707815L;

	private TreeMap<Integer, String> keys = new TreeMap<Integer, String>();

	public XMLObject(XMLBlock block) {
		super(block);
	}

	public XMLObject(Node node) {
		super(node);
	}

	public void setKey(int index, String value) {
		keys.put(index, value);
	}
}
