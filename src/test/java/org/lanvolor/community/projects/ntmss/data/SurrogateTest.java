/*
 * Tests surrogate images of manuscript pages using JPEG files in a temporary directory. It covers
 * thumbnails made from plain files and from an IIIF manifest, moving images between pages and how
 * they are then numbered, the placeholder shown for a licence-2 image until the page's access
 * level is set to 2, stitching deep-zoom tiles into one image, and the command-line download tool
 * in Surrogate.main. The write helper saves JPEGs and returns file URIs, which serve as surrogate
 * URLs. Pages are created through TestDB.page before images are attached to them.
 */
package org.lanvolor.community.projects.ntmss.data;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.lanvolor.utils.Utils;

/** Surrogate images. */
public class SurrogateTest extends TestDB {

	/**
	 * A new temporary directory is set up for each test by setUp.
	 */
	File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("surrogates").toFile();
	}

	static BufferedImage image(int width, int height, Color color) {
		BufferedImage i = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = i.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return i;
	}

	/**
	 * Creates the parent folders, writes the image as JPEG under dir and returns its file URI.
	 */
	String write(String path, BufferedImage image) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", f);
		return f.toURI().toString();
	}

	/**
	 * Adds one image to a new page of document 20001, then reads the page back so that the
	 * returned page carries the stored surrogate.
	 */
	static Page pageWithImage(int pageID, String url, int licence) {
		Page p = TestDB.page(20001, pageID, "f"+pageID);
		p.addSurrogateImage(new Surrogate.SurrogateImage(p, url, url, licence, 0, null, "alice"));
		return Page.getPage(20001, pageID);
	}

	@Test
	public void thumbnails() throws Exception {
		// A 300 x 400 image scaled to height 100 gives a 75 x 100 thumbnail (300 x 100 / 400 =
		// 75). The file goes into a folder named after the document id, and the stored thumb URL
		// joins the given base with that path.
		Page p = pageWithImage(10, write("page.jpg", image(300, 400, Color.GREEN)), 0);
		Surrogate.SurrogateImage i = p.getSurrogateImages()[0];
		File thumbs = new File(dir, "thumbs");
		assertTrue(i.generateThumbnail(thumbs.getPath(), "file:///thumbs", 100));
		BufferedImage t = ImageIO.read(new File(thumbs, "20001/10_49_10.jpg"));
		assertEquals(100, t.getHeight());
		assertEquals(75, t.getWidth());
		assertEquals("file:///thumbs/20001/10_49_10.jpg", Page.getPage(20001, 10).getSurrogateImages()[0].getThumbURL());

		// iiif://id|manifest|n: the n-th canvas's image service, full size
		String service = new File(dir, "iiif/b").toURI().toString().replaceAll("/$", "");
		write("iiif/b/full/full/0/default.jpg", image(50, 200, Color.RED));
		File manifest = new File(dir, "manifest.json");
		Files.write(manifest.toPath(), ("{\"sequences\":[{\"canvases\":[{\"images\":[{\"resource\":{\"service\":{\"@id\":\"file:///none\"}}}]},"
				+ "{\"images\":[{\"resource\":{\"service\":{\"@id\":\""+service+"\"}}}]}]}]}").getBytes());
		// Canvas index 1 picks the second canvas, whose service is the local iiif/b folder; the
		// first canvas points nowhere. Its 50 x 200 full image scaled to height 40 gives width 10.
		Page q = pageWithImage(20, "iiif://x|"+manifest.toURI()+"|1", 0);
		assertTrue(q.getSurrogateImages()[0].generateThumbnail(thumbs.getPath(), "file:///thumbs/", 40));
		assertEquals(10, ImageIO.read(new File(thumbs, "20001/20_49_10.jpg")).getWidth());

		// no row for that surrogate: the file is written but nothing is updated
		Surrogate.SurrogateImage unsaved = new Surrogate.SurrogateImage(p, i.getURL(), null, 0, 0, null, null);
		assertNull(unsaved.getThumbURL());
		assertFalse(unsaved.generateThumbnail(thumbs.getPath(), "file:///thumbs", 50));
		// A source file that does not exist also gives false.
		assertFalse(new Surrogate.SurrogateImage(p, "file:///missing.jpg", null, 0, 0, null, null).generateThumbnail(thumbs.getPath(), "x", 50));
	}

	@Test
	public void moveAndProtection() throws Exception {
		Page p = pageWithImage(10, "http://localhost:8080/images/a.jpg", 2);
		// Page 20 holds two images before the move, so page 10's image arrives as the third, with
		// id 30.
		pageWithImage(20, "file:///b.jpg", 0).addSurrogateImage(new Surrogate.SurrogateImage(p, "file:///c.jpg", null, 0, 0, null, null));
		TestDB.page(20001, 30, "f30");
		Surrogate.SurrogateImage i = p.getSurrogateImages()[0];
		assertTrue(i.move(20001, 20));
		assertEquals("30", Page.getPage(20001, 20).getSurrogateImages()[2].getSurrogateID());
		Surrogate.SurrogateImage moved = Page.getPage(20001, 20).getSurrogateImages()[2];
		assertTrue(moved.move(20001, 30));
		assertEquals("30", Page.getPage(20001, 30).getSurrogateImages()[0].getSurrogateID());
		// Moving an image onto the page it already sits on returns false.
		assertFalse(moved.move(20001, 30));

		Surrogate.SurrogateImage shown = Page.getPage(20001, 30).getSurrogateImages()[0];
		// On page 30 at the default access level, the licence-2 image gives the protected2.png
		// placeholder under VMRBaseURL for both URLs, and an empty thumb URL.
		String images = Utils.getSysConfig().getProperty("VMRBaseURL")+"images/";
		assertEquals(images+"protected2.png", shown.getURL());
		assertEquals(images+"protected2.png", shown.getWebFriendlyURL());
		assertEquals("", shown.getThumbURL());
		Page allowed = Page.getPage(20001, 30);
		// At access level 2 the real URL comes back as a host-relative path, unless getURL(true)
		// asks for the full one.
		allowed.setContentAccessLevel(2);
		assertEquals("/images/a.jpg", allowed.getSurrogateImages()[0].getURL());
		assertEquals("http://localhost:8080/images/a.jpg", allowed.getSurrogateImages()[0].getURL(true));
		assertEquals("/images/a.jpg", allowed.getSurrogateImages()[0].getWebFriendlyURL());

		// ids are numbers: ten images list as 10..100, and a move onto that page gives 110
		Page many = TestDB.page(20001, 40, "f40");
		for(int n=0; n<10; n++) many.addSurrogateImage(new Surrogate.SurrogateImage(many, "file:///m"+n+".jpg", null, 0, 0, null, null));
		assertTrue(Page.getPage(20001, 20).getSurrogateImages()[0].move(20001, 40));
		StringBuilder ids = new StringBuilder();
		for(Surrogate.SurrogateImage s : Page.getPage(20001, 40).getSurrogateImages()) ids.append(s.getSurrogateID()).append(' ');
		assertEquals("10 20 30 40 50 60 70 80 90 100 110 ", ids.toString());
	}

	/** Deep zoom tiles: levels 1 and 2 of one tile each, level 3 of 2 x 2 tiles. */
	String tiles(String name) throws Exception {
		// Level 3 is 50 x 46 in all (widths 30 + 20, heights 30 + 16), and each tile has its own
		// colour so that positions can be checked.
		write(name+"/1/0_0.jpg", image(10, 10, Color.BLACK));
		write(name+"/2/0_0.jpg", image(20, 20, Color.BLACK));
		write(name+"/3/0_0.jpg", image(30, 30, Color.RED));
		write(name+"/3/1_0.jpg", image(20, 30, Color.GREEN));
		write(name+"/3/0_1.jpg", image(30, 16, Color.BLUE));
		write(name+"/3/1_1.jpg", image(20, 16, Color.WHITE));
		return new File(dir, name).toURI().toString();
	}

	@Test
	public void seadragon() throws Exception {
		// Stitched from level 3: pixel (40,5) falls in the green tile 1_0, (5,40) in the blue tile
		// 0_1, and (45,40) in the white tile 1_1, the only tile where red and blue are both high.
		BufferedImage full = Surrogate.SurrogateImage.getSeadragonImage(tiles("deep"));
		assertEquals(50, full.getWidth());
		assertEquals(46, full.getHeight());
		assertTrue(new Color(full.getRGB(40, 5)).getGreen()>200);
		assertTrue(new Color(full.getRGB(5, 40)).getBlue()>200);
		assertTrue(new Color(full.getRGB(45, 40)).getRed()>200 && new Color(full.getRGB(45, 40)).getBlue()>200);
		// A null URL gives null.
		assertNull(Surrogate.SurrogateImage.getSeadragonImage(null));
	}

	@Test
	public void downloadTool() throws Exception {
		tiles("a_files");
		tiles("c_files");
		tiles("d_files");
		File viewer = new File(dir, "viewer.html");
		// The hidden PageList field on the viewer page names the tile folders, separated by ||.
		Files.write(viewer.toPath(), "<input type=\"hidden\" id=\"PageList\" value=\"a||##||c||d\" />".getBytes());
		String prefix = new File(dir, "out/ms").getPath();
		new File(dir, "out").mkdirs();
		// The arguments are the output prefix, the viewer page URL, the base URL of the tile
		// folders and 20. The test expects the files numbered 00020 and 00030 and no others, with
		// the first stitched to the full 50-pixel width.
		Surrogate.main(new String[] {prefix, viewer.toURI().toString(), dir.toURI().toString(), "20"});
		assertFalse(new File(prefix+"00010.jpg").exists());
		assertEquals(50, ImageIO.read(new File(prefix+"00020.jpg")).getWidth());
		assertTrue(new File(prefix+"00030.jpg").exists());
		assertFalse(new File(prefix+"00040.jpg").exists());
	}
}
