package org.lanvolor.examples;

import java.sql.DriverManager;

import org.lanvolor.community.projects.ntmss.data.Page;
import org.lanvolor.data.DataObject;

/**
 * The data library as its callers use it: hand in a DBConnector, save a page, index it and print
 * its XML. Arguments: documentID pageID folio "verse list".
 */
public class PageExample {

	public static void main(String[] args) {
		DataObject.setDBConnector(new DataObject.DBConnector() {
			public java.sql.Connection getDBConnection(String connectionName) {
				try {
					return DriverManager.getConnection("jdbc:mysql://localhost/intf", "intf", "PASSWORD");
				} catch(Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		int docID = Integer.parseInt(args[0]), pageID = Integer.parseInt(args[1]);
		Page.deletePage(docID, pageID);
		Page page = new Page();
		page.setDocumentID(docID);
		page.setPageID(pageID);
		page.setFolioNumber(args[2]);
		page = page.saveNew();
		System.out.println("indexed: "+page.saveBiblicalContent(args[3], "example"));
		System.out.println(Page.getPage(docID, pageID).toFormattedXML());
	}
}
