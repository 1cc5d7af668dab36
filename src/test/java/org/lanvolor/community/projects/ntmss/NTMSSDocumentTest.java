/*
 * Unit tests for the manuscript document model. They cover part ids and lookup, pages and their
 * biblical coverage spans, parsing verse ranges into book, chapter and verse numbers, and the
 * formatted XML output.
 */
package org.lanvolor.community.projects.ntmss;

import static org.junit.Assert.*;

import org.junit.Test;
import org.lanvolor.community.projects.ntmss.INTF.NTMSSDocument;
import org.lanvolor.community.projects.ntmss.INTF.NTMSSDocument.DocPart;

public class NTMSSDocumentTest {

	@Test
	public void partsPagesAndSpans() {
		NTMSSDocument doc = new NTMSSDocument("20001");
		// A part added without an id gets one above the highest id held: "1" here, and "4" once
		// "3" has been added.
		DocPart a = doc.addDocPart();
		doc.addDocPart("3");
		assertEquals("1", a.getID());
		assertEquals("4", doc.addDocPart().getID());
		assertEquals("3", doc.getDocPart(3).getID());
		assertNull(doc.getDocPart(2));
		doc.removeDocPart(doc.getDocPart(4));
		assertEquals(2, doc.getDocParts().length);

		DocPart.Page p = a.addPage();
		p.setID(10);
		p.setFolio("1r");
		p.setThumbURL("t.jpg");
		// An unset image URL reads as "", not null.
		assertEquals("", p.getImageURL());
		assertEquals("t.jpg", p.getThumbURL());
		DocPart.Page.BiblicalCoverage bc = p.addBiblicalCoverage();
		// An address is the book, a two-digit chapter and a two-digit verse: Mt is book 1, so 5:1
		// gives 10501 and 5:23 gives 10523.
		bc.setFromRangeText("Mt 5:1-23");
		assertEquals(1, bc.getID());
		assertEquals("10501", bc.getBeginAddress());
		assertEquals("10523", bc.getEndAddress());
		assertEquals("Mt 5.1 - Mt 5.23", bc.getRangeText());
		DocPart.Page.BiblicalCoverage bc2 = p.addBiblicalCoverage();
		// With an end chapter given, 6:2 gives 10602.
		bc2.setFromRangeText("Mt 5:1-6:2");
		assertEquals(2, bc2.getID());
		assertEquals("10602", bc2.getEndAddress());
		// Removing a span does not renumber the rest: the remaining one is still found by id 2.
		p.removeBiblicalCoverage(bc);
		assertEquals(1, p.getBiblicalCoverages().length);
		assertEquals(6, a.getPages()[0].getBiblicalCoverage(2).getEndChapter());
		a.removePage(a.getPages()[0]);
		assertEquals(0, a.getPages().length);
	}

	@Test
	public void parseVerseRange() {
		// The array is begin book, chapter and verse, then end book, chapter and verse; an end
		// without a chapter reuses the begin book and chapter, and surrounding spaces are ignored.
		assertArrayEquals(new int[] {1, 5, 1, 1, 5, 23}, INTF.parseVerseRange("Mt 5:1-23"));
		assertArrayEquals(new int[] {27, 22, 1, 27, 22, 21}, INTF.parseVerseRange(" Rev 22:1-21 "));
		// an unknown book leaves the books at 0 but reads the numbers
		assertArrayEquals(new int[] {0, 5, 1, 0, 6, 2}, INTF.parseVerseRange("Xy 5:1-6:2"));
		// Text with no range gives all zeros.
		assertArrayEquals(new int[6], INTF.parseVerseRange("nonsense"));
	}

	@Test
	public void formattedXML() {
		NTMSSDocument doc = new NTMSSDocument("20001");
		DocPart a = doc.addDocPart("7");
		a.setGANumber("P1");
		DocPart.Page p = a.addPage();
		p.setID(3);
		p.setFolio("2v");
		p.setImageURL("http://intf.uni-muenster.de/vmr/NTVMR/images/noImage.png");
		// The span is created with id 5 but is serialized as contentSpan 1, numbered by position.
		p.addBiblicalCoverage(5).setFromRangeText("John 1:1-2:5");
		String one = doc.toFormattedXML();
		assertTrue(one, one.startsWith("<manuscript><ObjectID>20001</ObjectID><Instance id=\"1\"><GAnumber>P1</GAnumber>"));
		// The placeholder image URL is written as an empty URL element.
		assertTrue(one, one.contains("<page id=\"3\"><URL/><folio>2v</folio><noNT/> <contentSpan id=\"1\">  <beginBook>4</beginBook>"));
		assertTrue(one, one.contains("<endAddress>40205</endAddress>"));
		// Two more parts make three in all, which changes the instance numbering checked below.
		doc.addDocPart("8").setGANumber("P2");
		doc.addDocPart("9").setGANumber("P3");
		String several = doc.toFormattedXML();
		// with several parts the first is left out and the others are numbered by position
		assertFalse(several, several.contains("P1"));
		assertTrue(several, several.contains("<Instance id=\"1\"><GAnumber>P2</GAnumber>"));
		assertTrue(several, several.contains("<Instance id=\"2\"><GAnumber>P3</GAnumber>"));
	}
}
