/*
 * Exercises pages against the test database, with document 20001 created before each test. It
 * covers pages with their images, transcription entries and lectionary features; the verse index
 * kept as BIBLICALCONTENT rows and as text; reading an index from TEI transcriptions; and reading
 * transcriptions from a git repository whose folder comes from the system config. The write and
 * git helpers build that repository, and the config values it changes are restored afterwards.
 */
package org.lanvolor.community.projects.ntmss.data;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.lanvolor.data.DataObject;
import org.lanvolor.sword.keys.ListKey;
import org.lanvolor.sword.keys.VerseKey;
import org.lanvolor.utils.Utils;

/** Pages, their verse index and transcriptions. */
public class PageTest extends TestDB {

	@Before
	public void setUp() {
		TestDB.document(20001, "P1");
	}

	static Surrogate.SurrogateImage image(Page p, String url, int licence) {
		// The web URL is made by replacing ".jpg" with "_web.jpg"; the licence argument shows up
		// as the image's accessLevel in the XML (0 and 2 below).
		return new Surrogate.SurrogateImage(p, url, url.replace(".jpg", "_web.jpg"), licence, 0, "© Library", "alice");
	}

	@Test
	public void pages() {
		Page p10 = TestDB.page(20001, 10, "1r");
		Page p20 = TestDB.page(20001, 20, "1v");
		TestDB.page(20001, 30, "2r");
		// Sort order here is the page id padded to five digits: 10 becomes "00010".
		assertEquals("00010", p10.getSortOrder());
		// Giving page 20 "00005" puts it before page 10, which is why plain[0] is page 20.
		p20.setSortOrder("00005");
		p20.setFolioNumberAlt1("A");
		assertEquals(1, p20.save(null));

		p10.addSurrogateImage(image(p10, "http://localhost:8080/img/a.jpg", 0));
		p10.addSurrogateImage(image(p10, "file:///img/b.jpg", 2));
		// The {DOCUMENTID} and {PAGEID} placeholders are bound from this page's fields; the row
		// becomes the page's one surrogate transcription.
		p10.executeSQL("INSERT INTO TRANSCRIPTIONPAGE (DOCUMENTID, PAGEID, USERID) VALUES ({DOCUMENTID}, {PAGEID}, '')");
		p10.saveBiblicalContent("John 1:1-2", "alice");
		Feature f = new Feature();
		f.setDocumentID(20001);
		f.setPageID(10);
		f.setFeatureCode("LectionaryIndex");
		f.setStringVal1("e1");
		f.setStringVal2("Sa");
		f.saveNew();
		// Clearing FEATUREID makes the second saveNew add a second row. The reused object keeps
		// StringVal2 "Sa", so both features carry it in the lectionary text.
		f.setValue("FEATUREID", null);
		f.setFeatureCode("LectionIndex");
		f.setStringVal1("L2");
		f.saveNew();

		// Without images requested, page 10 (plain[1]) has no images; the call with true loads
		// them.
		Page[] plain = Page.getPages(20001, false);
		assertEquals(3, plain.length);
		assertEquals(20, plain[0].getPageID());
		assertEquals(0, plain[1].getSurrogateImages().length);
		Page[] pages = Page.getPages(20001, true);
		assertEquals(3, pages.length);
		// Row order is not assumed when images are loaded.
		Page read = pages[0].getPageID()==10 ? pages[0] : pages[1];
		assertEquals(10, read.getPageID());
		Surrogate.SurrogateImage[] images = read.getSurrogateImages();
		assertEquals(2, images.length);
		assertEquals("10", images[0].getSurrogateID());
		assertEquals("20", images[1].getSurrogateID());
		assertEquals(1, read.getSurrogateTranscriptions().length);
		assertTrue(read.getSurrogateTranscriptions()[0].getURL().endsWith("transcript/get/?docid=20001&pageID=10&format=xhtml"));
		assertEquals("John 1:1-2", read.getBiblicalContent());
		assertTrue(read.isLectionaryText());
		assertEquals("e1 Sa; L2 (Sa)", read.getLectionaryText());
		assertEquals("L2", read.getFeature("LectionIndex").getStringVal1());
		assertEquals(2, read.getFeatures().length);
		Page[] bcOnly = Page.getPagesBCOnly(20001);
		assertEquals(3, bcOnly.length);
		// Only page 10 is indexed, with two verses.
		for(Page b : bcOnly) assertEquals(b.getPageID()==10 ? 2 : 0, b.getVerses().length);

		// With content access level 1, the XML marks the level-2 image protected.
		read.setContentAccessLevel(1);
		String xml = read.toFormattedXML();
		assertTrue(xml, xml.startsWith("<page pageID=\"10\" shelfID=\"\" folio=\"1r\" biblicalContent=\"John 1:1-2\" indexContent=\"John 1:1-2\" indexedBy=\"alice\" sortOrder=\"00010\"><images>"));
		assertTrue(xml, xml.contains("<image thumbURL=\"\" webFriendlyURL=\"/img/a_web.jpg\" accessLevel=\"0\""));
		assertTrue(xml, xml.contains("protected=\"true\" accessLevel=\"2\""));
		assertTrue(xml, xml.contains("<transcriptions><transcription uri="));
		assertTrue(read.toFormattedXML(DataObject.DETAIL_HEADERONLY).endsWith("sortOrder=\"00010\"/>"));
		String json = read.toFormattedJSON();
		// The JSON form has no biblicalContent or sortOrder, which the XML form carries.
		assertTrue(json, json.startsWith("{\"pageID\":\"10\",\"shelfID\":\"\",\"folio\":\"1r\",\"indexContent\":\"John 1:1-2\",\"indexedBy\":\"alice\",\"images\":[{"));
		assertTrue(json, json.contains("\"protected\":\"true\"}]}"));

		Page single = Page.getPage(20001, 10);
		assertEquals(2, single.getSurrogateImages().length);
		assertNull(Page.getPage(20001, 99));
		// previous and next go by page id, not by sort order
		assertNull(single.getPreviousPage());
		assertEquals(20, single.getNextPage().getPageID());
		assertEquals(20, Page.getPage(20001, 30).getPreviousPage().getPageID());
		assertNull(Page.getPage(20001, 30).getNextPage());

		Institution inst = HoldingsTest.institution("Library A", "Münster", "DE");
		ShelfInstance shelf = HoldingsTest.shelf(inst.getInstitutionID(), "MS 1");
		shelf.linkPage(20001, 10);
		assertEquals(10, Page.getPagesAtInstitution(20001, inst.getInstitutionID())[0].getPageID());
		// Institution -1 selects pages on no shelf: 20 and 30.
		assertEquals(2, Page.getPagesAtInstitution(20001, -1).length);
		// Page 10 is second in sort order and reports its shelf id.
		assertEquals(Integer.toString(shelf.getShelfInstanceID()), Page.getPages(20001, false)[1].getShelfIDs());

		assertEquals(2, Page.getTotalSurrogateImages());
		read.removeSurrogateImage("10");
		assertEquals(1, Page.getTotalSurrogateImages());
		assertEquals(1, Page.deletePage(20001, 10));
		assertNull(Page.getPage(20001, 10));
		// Deleting the page also removes its remaining image.
		assertEquals(0, Page.getTotalSurrogateImages());
	}

	@Test
	public void verseIndex() throws Exception {
		Page p = TestDB.page(20001, 10, "1r");
		Page other = TestDB.page(20001, 20, "1v");
		// Saving normalises the text ("Mt" becomes "Matt") and stores one row per verse: 3 for
		// Matt 5:1-3 plus 1 for John 1:1 gives 4.
		assertEquals("Matt 5:1-3; John 1:1", p.saveBiblicalContent("Mt 5:1-3; John 1:1", "alice"));
		assertEquals(4, p.getDataSet("SELECT * FROM BIBLICALCONTENT WHERE PAGEID=10").size());
		Page read = Page.getPage(20001, 10);
		assertEquals("Matt 5:1-3; John 1:1", read.getIndexStringOrig());
		// Membership is by verse: 5:2 lies inside 5:1-3, while 5:4 does not.
		assertTrue(read.contains(new VerseKey("Mt 5:2")));
		assertFalse(read.contains(new VerseKey("Mt 5:4")));
		assertTrue(read.contains(p.parseIndexContent("John 1", null).getElement(0)));
		assertEquals(2, read.getIndexContent().getCount());

		// without INDEXSTRINGORIG the verse rows are folded into ranges
		p.executeSQL("UPDATE PAGE SET INDEXSTRINGORIG=NULL");
		// Verses added by hash number are folded with the stored ones: John 1:1 and 1:2 join into
		// 1:1-2, while 1:4 stays separate.
		p.addBiblicalContent(new VerseKey("John.1.2").getHashNumber(), "bob");
		p.addBiblicalContent(new VerseKey("John.1.4").getHashNumber(), "bob");
		assertEquals("Matt 5:1-3; John 1:1-2; John 1:4", Page.getPage(20001, 10).getBiblicalContent());
		// ranges across chapters stay one range (chapter 0 counts as a verse position)
		other.saveBiblicalContent("John 1:50-2:1", "alice");
		other.executeSQL("UPDATE PAGE SET INDEXSTRINGORIG=NULL");
		assertEquals("John 1:50-2:1", Page.getPage(20001, 20).getBiblicalContent());

		other.saveBiblicalContent("Luke 2:1", "alice");
		Document.SearchFilter filter = new Document.SearchFilter();
		filter.biblicalContent = "John 1";
		p.addSurrogateImage(image(p, "file:///img/a.jpg", 0));
		// Only page 10 still holds John 1, since page 20 was re-indexed to Luke; the hit comes
		// back with its image loaded.
		Page[] hits = Page.searchPages(filter);
		assertEquals(1, hits.length);
		assertEquals(10, hits[0].getPageID());
		assertEquals(1, hits[0].getSurrogateImages().length);

		// The single Luke 2:1 verse row is removed.
		assertEquals(1, other.deleteBiblicalContent());
		assertEquals("", Page.getPage(20001, 20).getBiblicalContent());
		assertFalse(Page.getPage(20001, 20).contains(new VerseKey("Luke 2:1")));
		// a text the parser rejects indexes nothing
		other.saveBiblicalContent("Luke 2:1", "alice");
		// Null text returns an empty string and clears the index.
		assertEquals("", other.saveBiblicalContent((String)null, "alice"));
		assertEquals("", Page.getPage(20001, 20).getBiblicalContent());
		// a page deleted and made again has no index
		Page.deletePage(20001, 10);
		TestDB.page(20001, 10, "1r");
		assertEquals("", Page.getPage(20001, 10).getBiblicalContent());
	}

	@Test
	public void indexFromTranscription() throws Exception {
		String t = "<TEI><pb/><ab n=\"B04K1V1\"><w>en</w></ab><ab n=\"B04K1V2\"/><ab n=\"B04K1V3\"><w>x</w></ab></TEI>";
		// With the last flag true, the verse whose element has no words is kept; with false it is
		// dropped.
		ListKey all = Page.getIndexContentFromTranscription(t, 2, null, null, true);
		assertEquals("John 1:1; John 1:2; John 1:3", all.getShortRangeText());
		assertEquals("John 1:1; John 1:3", Page.getIndexContentFromTranscription(t, 2, null, null, false).getShortRangeText());
		// the testament of an indexed verse of that book wins over the one given
		ListKey ot = new VerseKey().ParseVerseList("Num 1:1", "Gen.1.1", true);
		assertEquals("Num 1:1", Page.getIndexContentFromTranscription("<ab n=\"B04K1V1\"><w/></ab>", 2, null, ot, true).getShortRangeText());
		// An n value that cannot be parsed throws an exception whose message names that value.
		try {
			Page.getIndexContentFromTranscription("<ab n=\"Q1\"><w/></ab>", 2, null, null, true);
			fail();
		} catch(Exception e) {
			assertTrue(e.getMessage().contains("Q1"));
		}

		Page p = TestDB.page(20001, 10, "1r");
		// book numbers resolve against the testament of the page's indexed verses
		p.saveBiblicalContent("John 1:1", "alice");
		// Re-reading gives the page its stored index, which the transcription's book numbers are
		// resolved against.
		p = Page.getPage(20001, 10);
		assertEquals("John 1:1; John 1:3", p.saveBiblicalContentFromTranscription(t, "alice"));
		// A transcription with no verses returns null and leaves the stored index as it was.
		assertNull(p.saveBiblicalContentFromTranscription("<TEI/>", "alice"));
		assertEquals("John 1:1; John 1:3", Page.getPage(20001, 10).getBiblicalContent());
	}

	@Test
	public void transcriptions() throws Exception {
		// a repository folder of the test's own; the settings it changes are put back at the end
		Properties config = Utils.getSysConfig();
		String oldRoot = config.getProperty("VersionedRepoRoot"), oldProjects = config.getProperty("TranscriptionIncludeProjects");
		File root = Files.createTempDirectory("transcriptions").toFile();
		config.setProperty("VersionedRepoRoot", root.getPath());
		config.setProperty("TranscriptionIncludeProjects", "ECM|IGNTP");
		try {
			write(root, "20001/10.xml", "<TEI><pb/><ab n=\"B04K1V1\"><w>old</w></ab></TEI>");
			git(root, "init", "-q");
			git(root, "add", ".");
			git(root, "-c", "user.name=t", "-c", "user.email=t@example.org", "commit", "-qm", "first");
			// The first commit's hash is kept so the older revision can be read after the file
			// changes.
			Process rev = new ProcessBuilder("git", "-C", root.getPath(), "rev-parse", "HEAD").start();
			String hash = new String(rev.getInputStream().readAllBytes()).trim();
			write(root, "20001/10.xml", "<TEI><pb/><ab n=\"B04K1V1\"><w>new</w></ab></TEI>");
			write(root, "20001/initial/alice/10.xml", "<TEI><pb n=\"x\"/>alice</TEI>");
			write(root, "20001/initial/ECM/20.xml", "<TEI>endorsed</TEI>");

			Page p = TestDB.page(20001, 10, "1r");
			// The empty pb element gets the page's folio, "1r".
			assertEquals("<TEI><pb n=\"1r\"/><ab n=\"B04K1V1\"><w>new</w></ab></TEI>", p.getTranscription());
			assertTrue(p.getTranscription(null, hash).contains("old"));
			// A user's own transcription is read from that user's folder under initial; a user
			// without a folder gets null.
			assertEquals("<TEI><pb n=\"x\"/>alice</TEI>", p.getTranscription("alice"));
			assertNull(p.getTranscription("bob"));
			assertEquals("John 1:1", p.getIndexContentFromTranscription().getShortRangeText());
			Page p20 = TestDB.page(20001, 20, "1v");
			assertNull(p20.getTranscription("bob", null, false));
			// With the last argument true, a file from a project in TranscriptionIncludeProjects
			// is returned when the user has none.
			assertEquals("<TEI>endorsed</TEI>", p20.getTranscription("bob", null, true));
			// A page with no file in the repository gives null.
			assertNull(Page.getTranscription(20001, 30, null, null, true));
		} finally {
			config.setProperty("VersionedRepoRoot", oldRoot);
			config.setProperty("TranscriptionIncludeProjects", oldProjects);
		}
	}

	/**
	 * Creates missing parent folders and writes the text as UTF-8.
	 */
	static void write(File root, String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Runs git with -C on the root, sharing the test's output, and fails unless git exits with 0.
	 */
	static void git(File root, String... args) throws Exception {
		String[] cmd = new String[args.length+3];
		cmd[0] = "git";
		cmd[1] = "-C";
		cmd[2] = root.getPath();
		System.arraycopy(args, 0, cmd, 3, args.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}
}
