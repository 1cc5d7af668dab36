package org.lanvolor.community.data;

import org.lanvolor.xml.XMLBlock;
import org.w3c.dom.Node;

/**
 * Wrapper around a Project XML document, keyed by its "oid" attribute.
 */
public class Project extends org.lanvolor.xml.XMLObject {

	private static final long serialVersionUID = 2034562139846713920L;

	public Project(String projectID) {
		super((XMLBlock)XMLBlock.createXMLBlock("<Project></Project>"));
		setID(projectID);
	}

	public Project(Node node) {
		super(node);
	}

	public void setID(String ID) {
		setAttribute("oid",ID);
	}

	public String getID() {
		return getAttribute("oid");
	}
}
