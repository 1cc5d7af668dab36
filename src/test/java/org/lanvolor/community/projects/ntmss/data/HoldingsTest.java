/*
 * Exercises institutions, shelf instances and document groups against the test database. It covers
 * saving, updating through a copied object, filtered lookups, the XML forms at each detail level,
 * linking and unlinking pages or documents, and deletes. The institution and shelf helpers return
 * the saved objects with their ids and are also used by PageTest.
 */
package org.lanvolor.community.projects.ntmss.data;

import static org.junit.Assert.*;

import org.junit.Test;
import org.lanvolor.data.DataObject;

/** Institutions, shelf instances and document groups. */
public class HoldingsTest extends TestDB {

	/**
	 * Returns the saved object, whose institution id is expected to be positive.
	 */
	static Institution institution(String name, String place, String country) {
		Institution i = new Institution();
		i.setInstitutionName(name);
		i.setPlace(place);
		i.setCountry(country);
		return i.saveNew();
	}

	static ShelfInstance shelf(int instID, String number) {
		ShelfInstance s = new ShelfInstance();
		s.setInstitutionID(instID);
		s.setShelfNumber(number);
		return s.saveNew();
	}

	@Test
	public void institutions() {
		Institution a = institution("Library A", "Münster", "DE");
		Institution b = institution("Abbey & Co", "Rome", "IT");
		assertTrue(a.getInstitutionID()>0);
		assertEquals("Library A", a.getInstitutionName());
		// Updates go through a copy: the changed object is saved with the original passed in, and
		// one updated row is expected.
		Institution changed = new Institution();
		changed.copyFrom(a);
		// The custom name is set through the generic column setter and read back through its own
		// getter.
		changed.setValue("CUSTOMINSTNAME", "ULB");
		changed.setContactEmail("a@example.org");
		assertEquals(1, changed.save(a));
		Institution read = Institution.getInstitution(a.getInstitutionID());
		assertEquals("ULB", read.getInstitutionNameCustom());
		assertEquals(2, Institution.getInstitutions().length);
		// A null country or place applies no filter; filters that match no row together give an
		// empty array.
		assertEquals(1, Institution.getInstitutions("IT", null).length);
		assertEquals(2, Institution.getInstitutions(null, null).length);
		assertEquals(0, Institution.getInstitutions("DE", "Rome").length);
		// With the third argument true, only institutions that have a custom name are returned, so
		// only the first one.
		Institution[] custom = Institution.getInstitutions(null, null, true);
		assertEquals(1, custom.length);
		assertEquals(a.getInstitutionID(), custom[0].getInstitutionID());

		// liste: only institutions with a shelf holding a document in 10000-49998, with the count
		ShelfInstance s = shelf(b.getInstitutionID(), "Vat. gr. 1");
		shelf(b.getInstitutionID(), "Vat. gr. 2");
		s.linkPage(20001, 10);
		// The second shelf holds no page, so the listing counts one shelf for the institution.
		Institution[] liste = Institution.getInstitutions(null, null, false, true);
		assertEquals(1, liste.length);
		assertTrue(liste[0].toFormattedXML(DataObject.DETAIL_HEADERONLY).contains("name=\"Abbey &amp; Co\" place=\"Rome\" country=\"IT\" shelfCount=\"1\"/>"));
		// Without the listing restriction, both shelves are counted in column C.
		assertEquals("shelves of all kinds are counted", 2, Institution.getInstitutions("IT", "Rome", false, false)[0].getIntValue("C"));

		TestDB.page(20001, 10, "1r");
		TestDB.page(20001, 20, "1v");
		// One row is expected per holding place, including pages on no shelf: page 10 is shelved
		// and page 20 is not. The row order is not assumed; the unshelved row is the one whose
		// INSTITUTIONIDORNULL is -1, and its NAME is null.
		Institution[] holding = Institution.getInstitutionsHoldingDocument(20001);
		assertEquals(2, holding.length);
		int unshelved = holding[0].getIntValue("INSTITUTIONIDORNULL")==-1 ? 0 : 1;
		assertEquals(1, holding[unshelved].getIntValue("PAGECOUNT"));
		assertNull(holding[unshelved].getValue("NAME"));
		assertEquals("Abbey & Co", holding[1-unshelved].getInstitutionName());

		String full = read.toFormattedXML();
		assertTrue(full, full.contains("nameCustom=\"ULB\""));
		// An empty phone still produces an empty element.
		assertTrue(full, full.contains("<contactEmail>a@example.org</contactEmail><contactPhone></contactPhone>"));
		assertFalse(full, full.contains("shelfCount"));
		assertEquals(1, Institution.deleteInstitution(a.getInstitutionID()));
		assertNull(Institution.getInstitution(a.getInstitutionID()));
	}

	@Test
	public void shelfInstances() {
		Institution inst = institution("Library A", "Münster", "DE");
		ShelfInstance s2 = shelf(inst.getInstitutionID(), "MS 2");
		// "MS 2" is saved first, yet the listing below expects "MS 1" first.
		ShelfInstance s1 = shelf(inst.getInstitutionID(), "MS 1");
		ShelfInstance changed = new ShelfInstance();
		changed.copyFrom(s1);
		changed.setLeavesDescription("12 leaves");
		changed.save(null);
		// Links are made before any PAGE rows exist; an optional third argument stores a folio
		// number on the link row, checked below.
		s1.linkPage(20001, 20);
		s1.linkPage(20001, 10, "f. 3");
		s1.linkPage(20002, 5);
		TestDB.page(20001, 10, "1r");
		TestDB.page(20001, 20, "1v");
		TestDB.page(20001, 30, "2r");

		ShelfInstance read = ShelfInstance.getShelfInstance(s1.getShelfInstanceID());
		// The description joins place, institution name, shelf number and leaves, separated by
		// commas.
		assertEquals("Münster, Library A, MS 1, 12 leaves", read.getShelfInstanceDescription());
		String extra = read.toFormattedXML(DataObject.DETAIL_EXTRA);
		// The extra form lists linked pages grouped by document, in link order (20 before 10); the
		// default form keeps only the count.
		assertTrue(extra, extra.contains("<pages count=\"3\"><manuscript docID=\"20001\"><page pageID=\"20\"/><page pageID=\"10\"/></manuscript><manuscript docID=\"20002\"><page pageID=\"5\"/></manuscript></pages>"));
		assertTrue(extra, extra.contains("<institution instID=\""+inst.getInstitutionID()+"\" name=\"Library A\""));
		assertTrue(read.toFormattedXML().contains("<pages count=\"3\"></pages>"));
		assertEquals("<shelfInstance shelfID=\""+s1.getShelfInstanceID()+"\" shelfNumber=\"MS 1\" instID=\""+inst.getInstitutionID()+"\"/>", read.toFormattedXML(DataObject.DETAIL_HEADERONLY));
		assertEquals("f. 3", new Page().getDataSet("SELECT FOLIONUMBER FROM SHELFINSTANCEPAGES WHERE PAGEID=10").get(0).getFolioNumber());

		ShelfInstance[] byInst = ShelfInstance.getShelfInstances(inst.getInstitutionID());
		assertEquals(2, byInst.length);
		assertEquals("MS 1", byInst[0].getShelfNumber());
		assertTrue(byInst[0].toFormattedXML().contains("count=\"0\""));
		// The plain listing reports a count of 0, while the form with true reports all 3 links.
		assertTrue(ShelfInstance.getShelfInstances(inst.getInstitutionID(), true)[0].toFormattedXML().contains("count=\"3\""));
		assertEquals(2, ShelfInstance.getShelfInstances().length);

		ShelfInstance[] holding = ShelfInstance.getShelfInstancesHoldingDocument(20001);
		assertEquals(1, holding.length);
		// PAGECOUNT counts only this document's two pages, yet the extra XML also lists the page
		// of document 20002.
		assertEquals(2, holding[0].getIntValue("PAGECOUNT"));
		// pages of another document are listed under their own document
		extra = holding[0].toFormattedXML(DataObject.DETAIL_EXTRA);
		assertTrue(extra, extra.contains("<manuscript docID=\"20001\"><page pageID=\"20\"/><page pageID=\"10\"/></manuscript><manuscript docID=\"20002\"><page pageID=\"5\"/></manuscript>"));

		assertEquals(1, read.unlinkPage(20001, 20));
		// Page -1 removes every link of that document.
		assertEquals(1, read.unlinkPage(20002, -1));
		read.linkPage(20003, 1);
		// Document -1 removes links regardless of page. The links left are 20001/10 and the new
		// 20003/1, so 2 rows go even though page 99 is linked nowhere.
		assertEquals(2, read.unlinkPage(-1, 99));
		assertEquals(0, ShelfInstance.getShelfInstancesHoldingDocument(20001).length);
		ShelfInstance.deleteShelfInstance(s2.getShelfInstanceID());
		assertNull(ShelfInstance.getShelfInstance(s2.getShelfInstanceID()));
	}

	@Test
	public void documentGroups() {
		TestDB.document(20001, "P1");
		TestDB.document(20002, "P2");
		TestDB.page(20001, 10, "1r");
		TestDB.page(20001, 20, "1v");
		DocumentGroup g = new DocumentGroup();
		g.setName("Papyri");
		g.setUserID("alice");
		g.setGroupID("team");
		// saveNew returns the saved object, reassigned so its id is known.
		g = g.saveNew();
		DocumentGroup empty = new DocumentGroup();
		empty.setName("Empty <set>");
		empty.setUserID("alice");
		empty = empty.saveNew();
		g.setDescription("early");
		assertEquals(1, g.save(null));
		g.linkDocument(20001);
		g.linkDocument(20002);

		DocumentGroup read = DocumentGroup.getDocumentGroup(g.getDocumentGroupID());
		assertEquals(2, read.getDocuments().length);
		assertEquals("P1", read.getDocuments()[0].getGANumber());
		assertEquals(2, read.getDocuments()[0].getPageCount());
		// The documents come back in the order P1, then 20002; 20002 has no pages, so its count is
		// 0.
		assertEquals(0, read.getDocuments()[1].getPageCount());
		assertTrue(read.toFormattedXML().contains("<description>early</description><documents count=\"2\"><document docID=\"20001\" gaNum=\"P1\""));
		// Angle brackets in the name are escaped, an unset group prints as an empty string, and
		// lookup by name finds the group.
		assertEquals("<documentGroup documentGroupID=\""+empty.getDocumentGroupID()+"\" name=\"Empty &lt;set&gt;\" userID=\"alice\" groupID=\"\"/>",
				DocumentGroup.getDocumentGroup("Empty <set>").toFormattedXML(DataObject.DETAIL_HEADERONLY));
		assertEquals(0, DocumentGroup.getDocumentGroup(empty.getDocumentGroupID()).getDocuments().length);
		assertEquals(2, DocumentGroup.getDocumentGroups("alice").length);
		// Only the first group was given a group id.
		assertEquals(1, DocumentGroup.getDocumentGroupsByGroup("team").length);
		DocumentGroup[] containing = DocumentGroup.getDocumentGroups(20002);
		assertEquals(1, containing.length);
		// A group found through one document still lists all of its documents.
		assertEquals(2, containing[0].getDocuments().length);

		// a document missing from DOCUMENT: the link's DOCUMENTID is kept over the join's NULL
		empty.linkDocument(20009);
		assertEquals(20009, DocumentGroup.getDocumentGroup(empty.getDocumentGroupID()).getDocuments()[0].getDocumentID());
		// an unset {GROUPID} is bound as NULL, which matches no row
		assertEquals(0, DocumentGroup.getDocumentGroupsByGroup(null).length);

		assertEquals(1, read.unlinkDocument(20002));
		// Document -1 removes the remaining link, to 20001, so afterwards no group contains 20001.
		assertEquals(1, read.unlinkDocument(-1));
		assertEquals(0, DocumentGroup.getDocumentGroups(20001).length);
		DocumentGroup.deleteDocumentGroup(g.getDocumentGroupID());
		assertNull(DocumentGroup.getDocumentGroup(g.getDocumentGroupID()));
		// An unknown name gives null.
		assertNull(DocumentGroup.getDocumentGroup("nobody"));
	}
}
