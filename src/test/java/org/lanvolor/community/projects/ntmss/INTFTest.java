/*
 * Tests the INTF manuscript list and detail readers against a local HTTP server that serves a JSON
 * data file. It checks the parsing of documents, parts and pages, reuse of the on-disk list cache
 * once the server is gone, an empty list, UTF-8 text split across read chunks, and details with
 * fields missing.
 */
package org.lanvolor.community.projects.ntmss;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.json.JSONArray;
import org.junit.Test;
import org.lanvolor.community.projects.ntmss.INTF.NTMSSDocument;
import org.lanvolor.community.projects.ntmss.INTF.NTMSSDocument.DocPart;
import org.lanvolor.stubs.intf.IntfSite;

import com.sun.net.httpserver.HttpServer;

/** The INTF manuscript list and details, read from the site stand-in. */
public class INTFTest {

	HttpServer site;
	File cache;

	void start(String dataFile) throws Exception {
		// Port 0 lets the server take any free port.
		site = IntfSite.start(0, dataFile);
		// The JVM-wide HTTP proxy settings route plain http requests to the local server, so the
		// readers fetch their usual host address unchanged; these settings stay in place for later
		// tests.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(site.getAddress().getPort()));
	}

	@Before
	public void setUp() throws Exception {
		// Each test gets a new, empty cache directory.
		cache = Files.createTempDirectory("intfcache").toFile();
		start("stubs/org/lanvolor/stubs/intf/manuscripts.json");
	}

	@After
	public void tearDown() {
		// Guarded because a test may already have stopped the server and cleared the field.
		if(site!=null) site.stop(0);
	}

	@Test
	public void listWithItsCache() {
		// The list is read through the given cache directory, and the first call fetches it from
		// the server.
		Vector<NTMSSDocument> list = INTF.retrieveListe(cache.getPath());
		assertEquals(3, list.size());
		assertEquals("10045", list.get(0).getObjectID());
		DocPart[] p45 = list.get(0).getDocParts();
		assertEquals(2, p45.length);
		// Parts come back in order; the second has id "1".
		assertEquals("1", p45[1].getID());
		assertEquals("III", p45[1].getCentury());
		assertEquals("2", p45[1].getLeaves());
		assertEquals("01", list.get(1).getDocParts()[0].getGANumber());
		// parts without an instance 0 gather under one document
		assertEquals(2, list.get(2).getDocParts().length);
		assertEquals("L3b", list.get(2).getDocPart(2).getGANumber());

		// Stopping the server and clearing the field makes tearDown skip it.
		site.stop(0);
		site = null;
		// With no server, the same cache directory still yields the three documents, while a new
		// directory yields none.
		assertEquals("read from the cache", 3, INTF.retrieveListe(cache.getPath()).size());
		assertEquals("a failed fetch gives no documents", 0, INTF.retrieveListe(new File(cache, "other").getPath()).size());
	}

	@Test
	public void emptyList() throws Exception {
		// Replaces the default server with one that serves an empty JSON array.
		site.stop(0);
		File empty = File.createTempFile("manuscripts", ".json");
		Files.write(empty.toPath(), "[]".getBytes());
		start(empty.getPath());
		// Empty data gives an empty list, not null or an exception.
		assertEquals(0, INTF.retrieveListe(cache.getPath()).size());
	}

	@Test
	public void textAcrossReadsStaysUTF8() throws Exception {
		// a cached list page whose "Ö" straddles the reader's 2048-byte chunks
		String row = "<table><tr><td>1</td><td>0</td><td>P1</td><td>IV</td><td>";
		StringBuffer padding = new StringBuffer();
		while(row.length()+padding.length()<2047) padding.append('x');
		String page = row+padding+"Ö</td></tr></table>";
		// The cache file name is the decimal hashCode of the list URL joined to its form
		// parameters, so the reader finds this page instead of fetching.
		Files.write(new File(cache, Integer.toString(("http://intf.uni-muenster.de/vmr/NTVMR/ListeHandschriften.php"+"load_ms=go&go_ObjID=all").hashCode())).toPath(), page.getBytes("UTF-8"));
		// The fifth cell is read as the leaves; wrong decoding at the chunk boundary would garble
		// the "Ö".
		assertEquals(padding+"Ö", INTF.retrieveListe(cache.getPath()).get(0).getDocParts()[0].getLeaves());
	}

	/**
	 * The timeout fails the test if reading the altered data hangs.
	 */
	@Test(timeout=20000)
	public void detailsWithoutAField() throws Exception {
		site.stop(0);
		// The data file is loaded and altered: the second part loses its columns field and the
		// fifth page its ownerRef.
		JSONArray manuscripts = new JSONArray(new String(Files.readAllBytes(new File("stubs/org/lanvolor/stubs/intf/manuscripts.json").toPath()), "UTF-8"));
		manuscripts.getJSONObject(0).getJSONArray("parts").getJSONObject(1).remove("columns");
		manuscripts.getJSONObject(0).getJSONArray("pages").getJSONObject(4).remove("ownerRef");
		File data = File.createTempFile("manuscripts", ".json");
		Files.write(data.toPath(), manuscripts.toString().getBytes("UTF-8"));
		start(data.getPath());
		// Details for one document id are read into the document object.
		NTMSSDocument doc = new NTMSSDocument("10045");
		INTF.retrieveDocDetails(doc);
		DocPart[] parts = doc.getDocParts();
		assertEquals(2, parts.length);
		// The part with a missing field still gets its other fields, such as the language.
		assertEquals("Greek", parts[1].getLanguage());
		// The first part still has both of its pages even though one page lacks a field.
		assertEquals(2, parts[0].getPages().length);
	}

	@Test
	public void details() {
		NTMSSDocument doc = new NTMSSDocument("10045");
		INTF.retrieveDocDetails(doc);
		DocPart[] parts = doc.getDocParts();
		assertEquals(2, parts.length);
		DocPart a = parts[0];
		assertEquals("0", a.getID());
		assertEquals("green", a.getImagesAvailable());
		assertEquals("P45", a.getGANumber());
		assertEquals("e Mt 20:24-32", a.getContentOverview());
		assertEquals("Papyrus", a.getMaterial());
		assertEquals("20", a.getWidth());
		assertEquals("61710", a.getLDABRef());
		assertEquals("LDAB 2980", a.getLDAB());
		assertEquals("30105", a.getAddressRef());
		assertEquals("Dublin, Chester Beatty Library", a.getAddress());
		assertEquals("P. Chester Beatty I", a.getShelfNum());
		assertNull(parts[1].getLDAB());
		assertEquals("red", parts[1].getTranscriptionsAvailable());

		DocPart.Page[] pages = a.getPages();
		assertEquals(2, pages.length);
		// Page ids are ints, unlike part ids.
		assertEquals(10, pages[0].getID());
		assertEquals("1r", pages[0].getFolio());
		assertEquals("http://intf.uni-muenster.de/vmr/NTVMR/images/10045_10.jpg", pages[0].getImageURL());
		assertEquals("http://intf.uni-muenster.de/vmr/NTVMR/images/thumbs/10045_10.jpg", pages[0].getThumbURL());
		// The query separator in the transcription URL is kept escaped as &amp;.
		assertEquals("http://intf.uni-muenster.de/vmr/NTVMR/transcript.php?docID=10045&amp;pageID=10", pages[0].getTranscriptionURL());
		assertEquals("12024", pages[0].getBiblicalCoverage(1).getBeginAddress());
		assertEquals("12032", pages[0].getBiblicalCoverage(1).getEndAddress());
		// a second span of a page already held is added to it
		assertEquals(2, pages[1].getBiblicalCoverages().length);
		assertEquals("12606", pages[1].getBiblicalCoverage(2).getEndAddress());
		assertEquals(30, parts[1].getPages()[0].getID());
		assertEquals("John 4.51 - John 5.2", parts[1].getPages()[0].getBiblicalCoverages()[0].getRangeText());

		String xml = doc.toFormattedXML();
		// Part 0 is absent from the output; it opens with the second part as instance 1, holding
		// page 30.
		assertTrue(xml, xml.startsWith("<manuscript><ObjectID>10045</ObjectID><Instance id=\"1\"><GAnumber>P45</GAnumber><content><page id=\"30\">"));
	}
}
