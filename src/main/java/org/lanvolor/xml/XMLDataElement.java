package org.lanvolor.xml;

/**
 * A block whose content is its text.
 */
public class XMLDataElement extends XMLBlock {

	private static final long serialVersionUID = 5069426511384316155L;

	public XMLDataElement(XMLBlock block) {
		super(block);
	}

	public String getText() {
		return getNode().getTextContent();
	}
}
