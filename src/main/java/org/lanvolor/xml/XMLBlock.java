/*
 * Wraps a single DOM element and gives name-based access to its attributes, its direct child
 * elements and their text, and creates, moves and removes children. Blocks made from the same node
 * share it, so a change made through one block shows through every other block and in the parsed
 * document. getBlocks builds typed wrappers by reflection, which is how subclasses such as
 * XMLObject come back from lookups. Text output comes from toXML.
 */
package org.lanvolor.xml;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A view on one DOM element: attributes, child values and child blocks.
 */
public class XMLBlock implements Serializable {

	private static final long serialVersionUID = 3310718874645935052L;

	/**
	 * Transient: Java serialization does not carry the DOM node, so a deserialized block has a
	 * null node.
	 */
	protected transient Node node;

	public XMLBlock(Node node) {
		this.node = node;
	}

	public XMLBlock(XMLBlock other) {
		// Shares the other block's node rather than copying it.
		this(other.getNode());
	}

	/**
	 * Parses the text into a new document and returns a block on its root element.
	 */
	public static XMLBlock createXMLBlock(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// The default factory is not namespace-aware, so element names are matched exactly as
			// written, prefix included.
			org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return new XMLBlock(doc.getDocumentElement());
		} catch(Exception e) {
			// Any parse failure surfaces as an unchecked exception that carries the input text.
			throw new IllegalArgumentException("Not well-formed XML: "+xml, e);
		}
	}

	public Node getNode() {
		return node;
	}

	public String getAttribute(String name) {
		// The node must be an Element, or the cast throws.
		Element e = (Element)node;
		// getAttribute gives "" for an absent attribute; checking first lets callers tell a
		// missing attribute (null) from an empty one.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public void setAttribute(String name, String value) {
		if(value==null) ((Element)node).removeAttribute(name);
		else ((Element)node).setAttribute(name, value);
	}

	public Element getElement(String name) {
		// Only direct children are searched, and the first with the name wins; deeper elements are
		// never reached.
		for(Node n = node.getFirstChild(); n!=null; n = n.getNextSibling()) {
			if(n.getNodeType()==Node.ELEMENT_NODE && name.equals(n.getNodeName())) return (Element)n;
		}
		return null;
	}

	public String getValue(String name) {
		Element e = getElement(name);
		// getTextContent joins the text of all descendants, so a child with markup inside yields
		// its flattened text.
		return e==null ? null : e.getTextContent();
	}

	public void setValue(String name, String value) {
		Element e = getElement(name);
		// A missing child is appended as the last child; setTextContent then replaces everything
		// inside it.
		if(e==null) e = (Element)createBlock(name).getNode();
		e.setTextContent(value);
	}

	public XMLBlock getBlock(String name) {
		Element e = getElement(name);
		return e==null ? null : new XMLBlock(e);
	}

	public XMLBlock getBlock(String name, String attr, String value) {
		XMLBlock[] blocks = getBlocks(name, attr, value, XMLBlock.class);
		return blocks.length>0 ? blocks[0] : null;
	}

	public XMLBlock[] getBlocks(String name) {
		return getBlocks(name, XMLBlock.class);
	}

	public XMLBlock[] getBlocks(String name, Class<? extends XMLBlock> blockClass) {
		return getBlocks(name, null, null, blockClass);
	}

	/**
	 * The child elements of that name (and, when attr is given, with that attribute value), in
	 * document order, each made through the class's (Node) constructor.
	 */
	public XMLBlock[] getBlocks(String name, String attr, String value, Class<? extends XMLBlock> blockClass) {
		Vector<Node> found = new Vector<Node>();
		for(Node n = node.getFirstChild(); n!=null; n = n.getNextSibling()) {
			if(n.getNodeType()!=Node.ELEMENT_NODE || !name.equals(n.getNodeName())) continue;
			// When attr is given, a child lacking the attribute is skipped, and a null value never
			// matches because equals(null) is false.
			if(attr!=null && !(((Element)n).hasAttribute(attr) && ((Element)n).getAttribute(attr).equals(value))) continue;
			found.add(n);
		}
		// Array.newInstance gives the array the runtime type of blockClass, so callers may cast it
		// to a subclass array such as XMLObject[].
		XMLBlock[] retVal = (XMLBlock[])Array.newInstance(blockClass, found.size());
		try {
			// blockClass must itself declare a constructor taking exactly a Node; setAccessible
			// lets a non-public one be used.
			Constructor<? extends XMLBlock> c = blockClass.getDeclaredConstructor(Node.class);
			c.setAccessible(true);
			for(int i=0; i<retVal.length; i++) retVal[i] = c.newInstance(found.get(i));
		} catch(Exception e) {
			// Any reflective failure, including a constructor that throws, is reported with this
			// message.
			throw new IllegalArgumentException(blockClass.getName()+" needs a (Node) constructor", e);
		}
		return retVal;
	}

	public XMLBlock createBlock(String name) {
		// The element is created in this node's owner document so that appending it is legal.
		Element e = node.getOwnerDocument().createElement(name);
		node.appendChild(e);
		return new XMLBlock(e);
	}

	public XMLBlock addBlock(XMLBlock block) {
		// adoptNode moves the block's node into this document and detaches it from any previous
		// parent; the block is then repointed at the adopted node.
		Node n = node.getOwnerDocument().adoptNode(block.getNode());
		node.appendChild(n);
		block.node = n;
		return block;
	}

	public void removeChild(XMLBlock block) {
		// The block must be a direct child of this node, or the DOM throws.
		node.removeChild(block.getNode());
	}

	public String toXML(int indentLevel) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// No XML declaration is written, so the output can be embedded inside other XML.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// A level of zero or less gives compact output; a positive level turns on indenting
			// with that many spaces per step.
			if(indentLevel>0) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indentLevel));
			}
			StringWriter w = new StringWriter();
			// Serializes only this element and its subtree, not the whole document.
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		// toString returns the compact form.
		return toXML(0);
	}
}
