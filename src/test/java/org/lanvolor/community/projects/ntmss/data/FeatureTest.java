/*
 * Exercises the feature data classes against the test database set up by TestDB. It covers
 * definitions scoped to a user or a group: how they are saved, looked up, listed and deleted, and
 * that the shared list stays correct while another thread loads a group. It also covers value
 * searches over saved features, the category listing that main prints, feature rows with their XML
 * forms and queries, and region boxes with the image clips and cache files made from them. Each
 * test first saves its own rows through the definition and feature helpers and then asserts on
 * what reads back.
 */
package org.lanvolor.community.projects.ntmss.data;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.lanvolor.community.projects.ntmss.data.Feature.FeatureDefinition;
import org.lanvolor.data.DataObject;
import org.lanvolor.utils.Utils;

/** Feature definitions and features. */
public class FeatureTest extends TestDB {

	/**
	 * Fills in a fixed description ("about " plus the code), the labels "Value;Count", notes and a
	 * dialog script, saves at once and returns the same object. Callers can therefore read the
	 * code that saving settles: a user's definition comes back with the user prefix, as the first
	 * test expects.
	 */
	static FeatureDefinition definition(String code, String category, String constraints, String user, String group, boolean page) {
		FeatureDefinition fd = new FeatureDefinition(code, category, "about "+code, "Value;Count", constraints, page, false, false, "notes", "js()", user, group);
		Feature.saveFeatureDefinition(fd);
		return fd;
	}

	/**
	 * Sets only document, code and first string value; a page of zero or below leaves the page
	 * unset, which is how the tests make features that belong to a whole manuscript (the features
	 * test passes -1).
	 */
	static Feature feature(int doc, int page, String code, String val) {
		Feature f = new Feature();
		f.setDocumentID(doc);
		if(page>0) f.setPageID(page);
		f.setFeatureCode(code);
		f.setStringVal1(val);
		return f.saveNew();
	}

	@Test
	public void definitions() {
		definition("Script", "Palaeography", "STRINGVAL1;INTVAL1", null, null, true);
		FeatureDefinition mine = definition("Note", "Other", "STRINGVAL1", "alice", null, true);
		assertEquals("alice-Note", mine.getFeatureCode());
		// Saving a user's definition whose code already carries the user prefix is expected
		// neither to prefix it twice nor to add a second row; the count query below expects
		// exactly one.
		definition("alice-Note", "Other", "STRINGVAL1", "alice", null, true);
		// A user id that is only a blank, given together with a group, is expected to be stored as
		// a NULL user, as the next query checks.
		definition("Hand", "", "STRINGVAL1", " ", "team", false);
		assertEquals(1, new Feature().getDataSet("SELECT * FROM FEATUREDEFINITION WHERE FEATURECODE='alice-Note'").size());
		assertEquals("a blank user is none", 1, new Feature().getDataSet("SELECT * FROM FEATUREDEFINITION WHERE FEATURECODE='Hand' AND USERID IS NULL").size());

		FeatureDefinition script = Feature.getFeatureDefinition("Script");
		assertEquals("Palaeography", script.getFeatureCategory());
		assertTrue(script.isPageFeature());
		// Labels pair by position with the constraint fields: INTVAL1 is second in
		// "STRINGVAL1;INTVAL1", so it takes the second label "Count"; DATEVAL1 is not among the
		// constraints, so the lookup gives null.
		assertEquals("Count", script.getLabelForField("INTVAL1"));
		assertNull(script.getLabelForField("DATEVAL1"));
		assertEquals("<featureDefinition featureCode=\"Script\" featureCategory=\"Palaeography\" userID=\"\" groupID=\"\" manuscriptFeature=\"false\" pageFeature=\"true\" surrogateFeature=\"false\"><description>about Script</description><labels>Value;Count</labels><constraints>STRINGVAL1;INTVAL1</constraints><notes>notes</notes><dialogJavaScript>js()</dialogJavaScript></featureDefinition>", script.toFormattedXML());

		assertEquals("Script", Feature.getFeatureDefinition("Script", true).getFeatureCode());
		assertEquals("alice-Note", Feature.getFeatureDefinition("alice-Note", true).getFeatureCode());
		// With the flag true, a code made of a group prefix and a definition code resolves to that
		// group's definition, while an unrelated user's prefix or an unknown code gives null.
		assertEquals("a group's definition by GROUP-code", "Hand", Feature.getFeatureDefinition("team-Hand", true).getFeatureCode());
		assertNull(Feature.getFeatureDefinition("bob-Hand", true));
		assertNull(Feature.getFeatureDefinition("Missing", true));

		assertEquals(2, Feature.getFeatureDefinitions().size());
		Map<String, FeatureDefinition> alice = Feature.getFeatureDefinitions("alice");
		assertEquals(3, alice.size());
		assertTrue(alice.containsKey("alice-Note"));
		assertEquals(2, Feature.getFeatureDefinitionsByGroup("team").size());
		assertEquals(3, Feature.getFeatureDefinitionsAll(false).size());

		assertEquals(1, Feature.deleteFeatureDefinition("alice-Note", "alice"));
		// Delete is scoped by owner: a definition with no user is not removed when asked under a
		// user id, so the count is 0.
		assertEquals(0, Feature.deleteFeatureDefinition("Script", "alice"));
		assertNull(Feature.getFeatureDefinition("alice-Note"));
	}

	@Test
	public void definitionsWhileAnotherThreadLoadsAGroup() throws Exception {
		definition("Script", "Palaeography", "STRINGVAL1", null, null, true);
		definition("Hand", "Palaeography", "STRINGVAL1", "bob", "team", true);
		// This thread loads the group's definitions, one of which belongs to another user, while
		// the main loop reads the unscoped set 500 times. Any read other than exactly {Script} is
		// recorded, so a group load leaking into the shared result fails the assertion.
		Thread group = new Thread() {
			public void run() {
				for(int i=0; i<500; i++) Feature.getFeatureDefinitionsByGroup("team");
			}
		};
		group.start();
		Vector<String> wrong = new Vector<String>();
		for(int i=0; i<500; i++) {
			Set<String> codes = Feature.getFeatureDefinitions().keySet();
			if(!codes.equals(Collections.singleton("Script"))) wrong.add(codes.toString());
		}
		// Joining before the comparison makes sure all 500 group loads ran alongside the reads.
		group.join();
		assertEquals(new Vector<String>(), wrong);
	}

	@Test
	public void values() {
		// The constraint list has a leading blank, lower case and a bracketed suffix on its first
		// field; values are still expected from STRINGVAL1. Distinct values are counted only over
		// rows with this code, so the "Other" row is ignored and "majuscule" scores 2 as the first
		// hit.
		FeatureDefinition fd = definition("Script", "Palaeography", " stringval1 [text];INTVAL1", null, null, true);
		feature(20001, 1, "Script", "majuscule");
		feature(20001, 2, "Script", "minuscule");
		feature(20001, 3, "Script", "majuscule");
		feature(20001, 4, "Other", "majuscule");
		Feature.FeatureDefinition.SearchHit[] hits = fd.getValues();
		assertEquals(2, hits.length);
		assertEquals("majuscule", hits[0].value);
		assertEquals(2, hits[0].score);
		// A limit of 1 keeps one hit, and the "min%" pattern narrows the hits to "minuscule".
		assertEquals(1, fd.getValues(1).length);
		assertEquals("minuscule", fd.getValues(-1, "min%")[0].value);
		// Constraints that are not a list of field names are expected to give no hits.
		assertEquals(0, new FeatureDefinition("Script", null, null, "", "1=1 OR X", true, false, false, null, null, null, null).getValues().length);
	}

	@Test
	public void categoryListing() {
		definition("Zeta", "Other", "STRINGVAL1", null, null, true);
		definition("Beta", "Palaeography", "STRINGVAL1", null, null, true);
		definition("Alpha", "Palaeography", "STRINGVAL1", null, null, true);
		// This definition is not a page feature, and the expected listing leaves it out.
		definition("Unused", "Codicology", "STRINGVAL1", null, null, false);
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			Feature.main(new String[0]);
		} finally {
			// Restoring System.out in finally keeps a failing main from leaving later output in
			// the buffer.
			System.setOut(out);
		}
		// Each definition element is cut down to its code, so the assertion checks only grouping
		// and order: Palaeography before Other, and codes in alphabetical order inside a category.
		String listing = buffer.toString().replaceAll("<featureDefinition featureCode=\"(\\w+)\"[^\\n]*", "$1");
		assertEquals("<FeatureCategory name=\"Palaeography\">\nAlpha\nBeta\n</FeatureCategory>\n<FeatureCategory name=\"Other\">\nZeta\n</FeatureCategory>\n", listing);
	}

	@Test
	public void features() throws Exception {
		Feature f = feature(20001, 10, "Script", "majuscule");
		Feature manuscript = feature(20001, -1, "Date", "IV");
		feature(20002, 10, "Script", "minuscule");
		assertNotNull(f.getCreateDate());
		// Zero is expected to read back as 0 after the save, not as an unset value.
		f.setIntVal1(0);
		f.setDateVal1(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2020-02-03"));
		f.setProse("a < b");
		assertEquals(1, f.save(null));
		Feature read = Feature.getFeature((long)f.getFeatureID());
		assertEquals(0, read.getIntVal1());
		String xml = read.toFormattedXML();
		assertTrue(xml, xml.startsWith("<feature featureID=\""+f.getFeatureID()+"\" docID=\"20001\" pageID=\"10\" featureCode=\"Script\" userID=\"\" createDate=\""));
		// Prose is escaped in the XML ("a < b" becomes "a &lt; b"), and the date is written as
		// yyyy-MM-dd.
		assertTrue(xml, xml.endsWith("><stringVal1>majuscule</stringVal1><dateVal1>2020-02-03</dateVal1><intVal1>0</intVal1><prose>a &lt; b</prose></feature>"));
		// The header-only form of a feature with no page omits the pageID attribute entirely.
		assertTrue(manuscript.toFormattedXML(DataObject.DETAIL_HEADERONLY).matches("<feature featureID=\"\\d+\" docID=\"20001\" featureCode=\"Date\" userID=\"\" createDate=\"[^\"]+\"/>"));

		assertEquals(2, Feature.getFeatures(20001).length);
		assertEquals(1, Feature.getFeatures(20001, 10).length);
		// With page -2 the first result is expected to be the feature that has no page; document
		// -1 with a page and a code matches across both documents.
		assertEquals("Date", Feature.getFeatures(20001, -2)[0].getFeatureCode());
		assertEquals(2, Feature.getFeatures(-1, 10, "Script").length);
		assertEquals(1, Feature.deleteFeature(manuscript.getFeatureID()));
		assertNull(Feature.getFeature(manuscript.getFeatureID()));
	}

	@Test
	public void regionsAndClips() throws Exception {
		Feature f = new Feature();
		// a base wider than 1073 px must not wrap the int products
		f.setRegionBox(new Rectangle(1500, 2000, 600, 900), new Rectangle(0, 0, 3000, 4000));
		assertEquals(new Rectangle(1000000, 1000000, 400000, 450000), f.getRegionBox());
		// Mapping back onto the same base returns the original pixel rectangle.
		assertEquals(new Rectangle(1500, 2000, 600, 900), f.getRegionBox(new Rectangle(0, 0, 3000, 4000)));
		f.setRegionBox(null);
		assertNull(f.getRegionBox());

		// a red page image with a blue square at 20,10
		BufferedImage page = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 200, 100);
		g.setColor(Color.BLUE);
		g.fillRect(20, 10, 40, 30);
		g.dispose();
		File imageFile = File.createTempFile("page", ".png");
		ImageIO.write(page, "png", imageFile);
		Page p = TestDB.page(20001, 10, "1r");
		Feature noImage = feature(20001, 10, "Script", "x");
		noImage.setRegionBox(new Rectangle(20, 10, 40, 30));
		// This feature has no surrogate image, so no clip can be made.
		assertNull(noImage.getClip());
		p.addSurrogateImage(new Surrogate.SurrogateImage(p, imageFile.toURI().toString(), imageFile.toURI().toString(), 5, 0, null, null));
		// The feature read back from the database never had its region saved, so even with an
		// image present it yields no clip.
		assertNull(Feature.getFeatures(20001, 10)[0].getClip());

		Feature clipped = feature(20001, 10, "Illumination", "x");
		Rectangle pageSize = new Rectangle(0, 0, 200, 100);
		clipped.setRegionBox(new Rectangle(20, 10, 40, 30), pageSize);
		// The region is saved before the clip is made, so the stored row can carry the cache
		// columns checked below.
		clipped.save(null);
		BufferedImage clip = clipped.getClip();
		assertEquals(40, clip.getWidth());
		assertEquals(30, clip.getHeight());
		assertEquals(Color.BLUE.getRGB(), clip.getRGB(0, 0));
		// Opposite corners of the 40×30 clip are both blue, so the clip matches the blue square
		// exactly.
		assertEquals(Color.BLUE.getRGB(), clip.getRGB(39, 29));

		String base = Utils.getSysConfig().getProperty("ImagesRootURL")+"/featureclips/";
		File folder = new File(Utils.getSysConfig().getProperty("ImagesRootFolder"), "featureclips");
		// Cache files sit under the document number, named by page and feature id.
		String name = "20001/10_"+clipped.getFeatureID();
		String thumbURL = clipped.getClipThumbURL();
		assertEquals(base+name+"_thumb.jpg", thumbURL);
		// The thumbnail is expected to be 240 px high, while the full clip keeps the region's 30
		// px.
		assertEquals(240, ImageIO.read(new File(folder, name+"_thumb.jpg")).getHeight());
		// the written clip files are closed
		for(File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).startsWith(folder.getCanonicalFile().toPath()));
			} catch(NoSuchFileException e) {}
		}
		assertEquals(30, ImageIO.read(new File(folder, name+".jpg")).getHeight());
		Feature stored = Feature.getFeature(clipped.getFeatureID());
		assertEquals(base+name+".jpg", stored.getStringValue("CLIPCACHEURL"));
		// The check string holds the stored region on the 200×100 page: 20/200 and 10/100 of
		// 2,000,000 give 200000 and 200000, and 40/200 and 30/100 give 400000 and 600000.
		assertEquals("200000x200000x400000x600000", stored.getStringValue("CLIPCACHEREGIONAREACHECK"));

		// an unchanged region reads the cache; a changed one regenerates
		new File(folder, name+".jpg").delete();
		// With the region unchanged, the cached URL is returned and the deleted file is not
		// written again.
		assertEquals(base+name+".jpg", stored.getClipURL());
		assertFalse(new File(folder, name+".jpg").exists());
		// A new region changes the check string, so the clip file is made again at the new 20 px
		// height.
		stored.setRegionBox(new Rectangle(0, 0, 10, 20), pageSize);
		assertEquals(base+name+".jpg", stored.getClipURL());
		assertEquals(20, ImageIO.read(new File(folder, name+".jpg")).getHeight());
		// The bounds are scaled edges: lower = (0+20)/100 × 2,000,000 = 400000 and right = 10/200
		// × 2,000,000 = 100000.
		assertTrue(stored.toFormattedXML().contains("<regionBox upper=\"0\" left=\"0\" lower=\"400000\" right=\"100000\" cacheThumbURL=\""+thumbURL+"\"/>"));
	}
}
