/*
 * Each database test class extends this base and so shares one MySQL database, reached through the
 * DataObject connector that connect() installs and then emptied. The static page and document
 * helpers insert rows directly so that tests can build their own fixtures.
 */
package org.lanvolor.community.projects.ntmss.data;

import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.lanvolor.data.DataObject;

/**
 * Base of the database tests: hands the local test database to the data library, and empties its
 * tables before and after each test.
 */
public class TestDB {

	@Before
	public void connectDatabase() {
		connect();
	}

	@After
	public void emptyDatabase() {
		empty();
	}

	public static void connect() {
		// The connector ignores connectionName and asks DriverManager for a new connection on each
		// call; a failure to connect is thrown as IllegalStateException.
		DataObject.setDBConnector(new DataObject.DBConnector() {
			public java.sql.Connection getDBConnection(String connectionName) {
				try {
					return DriverManager.getConnection("jdbc:mysql://localhost/intf", "intf", "PASSWORD");
				} catch(Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		empty();
	}

	public static void empty() {
		for(String t : new String[] {"DOCUMENT", "PAGE", "SURROGATEIMAGE", "TRANSCRIPTIONPAGE", "BIBLICALCONTENT", "FEATURE", "FEATUREDEFINITION",
				"SHELFINSTANCE", "SHELFINSTANCEPAGES", "INSTITUTION", "DOCUMENTGROUP", "DOCUMENTGROUPDOCUMENT", "REGULARIZATIONRULE", "REGULARIZATIONRULEEXCEPTION"}) {
			// Only the tables listed here are wiped, so any other table keeps its rows between
			// tests.
			new Page().executeSQL("DELETE FROM "+t);
		}
	}

	public static Page page(int docID, int pageID, String folio) {
		Page p = new Page();
		p.setDocumentID(docID);
		p.setPageID(pageID);
		p.setFolioNumber(folio);
		return p.saveNew();
	}

	public static void document(int docID, String gaNumber) {
		Page d = new Page();
		d.setDocumentID(docID);
		d.setValue("GANUMBER", gaNumber);
		d.executeSQL("INSERT INTO DOCUMENT (DOCUMENTID, GANUMBER, V11N) VALUES ({DOCUMENTID}, {GANUMBER}, 'KJV')");
	}
}
