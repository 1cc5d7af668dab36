package org.lanvolor.community.projects.ntmss.data;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.lanvolor.utils.HTTPUtils;
import org.lanvolor.utils.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Surrogate {

	/**
	 * Placeholder images resolve under this base, so licence 2 gives the VMRBaseURL value plus
	 * "images/protected2.png".
	 */
	private static String imagesURL = Utils.getSysConfig().getProperty("VMRBaseURL", "http://ntvmr.uni-muenster.de/") + "images/";
	private static Logger logger = Logger.getLogger(Surrogate.class);

	private static String oldServer = "http://localhost:8080";
	private static String newServer = "";
	
	/**
	 * Braced names are filled from the values set on the Page passed to executeSQL, whose result
	 * is compared with 1 as a row count.
	 */
	private static String UPDATE_SURROGATE_THUMBNAILURI = 
		"UPDATE SURROGATEIMAGE SET THUMBNAILURI={THUMBNAILURI} WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID} AND INSTITUTIONID={INSTITUTIONID} AND SURROGATEID={SURROGATEID}";
	
	/**
	 * The new SURROGATEID is 10 above the highest one already on the target page, or the current
	 * ID if the target has none; with IDs 10 and 20 there, the moved row gets 30.
	 */
	private static String MOVE_SURROGATE_IMAGE = 
		"UPDATE SURROGATEIMAGE SET DOCUMENTID={TODOCUMENTID}, PAGEID={TOPAGEID}, SURROGATEID=(SELECT COALESCE(MAX(SURROGATEID)+10,{SURROGATEID}) FROM SURROGATEIMAGE WHERE DOCUMENTID={TODOCUMENTID} AND PAGEID={TOPAGEID}) WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID} AND SURROGATEID={SURROGATEID}";
	
	
	int institutionID;
	String surrogateID;
	String url;
	String userID;
	Page page;
	
	
	/**
	 * The url is trimmed here, so a null url throws NullPointerException and no surrogate is
	 * built.
	 */
	Surrogate(int institutionID, String surrogateID, Page page, String url, String userID) {
		this.institutionID = institutionID;
		this.surrogateID = surrogateID;
		this.url = url.trim();
		this.userID = userID;
		this.page = page;
	}
	
	public String getURL() {
		return url;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public int getInstitutionID() {
		return institutionID;
	}
	
	public void setInstitutionID(int institutionID) {
		this.institutionID = institutionID;
	}
	
	public String getSurrogateID()
	{
		return surrogateID;
	}
	
	public void setSurrogateID(String surrogateID)
	{
		this.surrogateID = surrogateID;
	}
	
	public String getUserID() {
		return userID;
	}
	
	public void setUserID(String userID) {
		this.userID =  userID;
	}
	
	/**
	 * Document and page IDs are not stored; they follow the page, so a moved or changed page
	 * changes them.
	 */
	public int getDocumentID() {
		return page.getDocumentID();
	}
	
	public int getPageID() {
		return page.getPageID();
	}
	
	public static class SurrogateImage extends Surrogate {
		String thumbURL;
		String webFriendlyURL;
		int distributionLicenseID;
		int shelfID;
		String shelfNumberPartID;
		int protectLevel = 0;
		String attribution;
		
		public SurrogateImage(Page page, String url, String webFriendlyURL, int distributionLicenseID, int protectLevel, String attribution, String userID) {
			// Uses the fixed institution ID 49, no surrogate ID and no thumbnail.
			this(49, null, page, url, webFriendlyURL, null, distributionLicenseID, protectLevel, attribution, userID);
		}
		
		public SurrogateImage(int institutionID, String surrogateID, Page page, String url, String webFriendlyURL, String thumbURL, int distributionLicenseID, int protectLevel, String attribution, String userID) {
			this(institutionID, surrogateID, page, url, webFriendlyURL, thumbURL, distributionLicenseID, protectLevel, attribution, userID, 0, null);
		}
		
		public SurrogateImage(int institutionID, String surrogateID, Page page, String url, String webFriendlyURL, String thumbURL, int distributionLicenseID, int protectLevel, String attribution, String userID, int shelfID, String shelfNumberPartID) {
			super(institutionID, surrogateID, page, url, userID);
			// Only non-null URLs are trimmed, since null means the image has none.
			this.webFriendlyURL = webFriendlyURL != null ? webFriendlyURL.trim() : null;
			this.thumbURL = thumbURL != null ? thumbURL.trim() : null;
			this.distributionLicenseID = distributionLicenseID;
			this.protectLevel = protectLevel;
			this.attribution = attribution;
			this.shelfID = shelfID;
			this.shelfNumberPartID = shelfNumberPartID;
		}
		
		/**
		 * A fresh Page only carries the query values; the current document, page and surrogate ID
		 * select the row. This object's own page is left unchanged, and true means exactly one row
		 * moved.
		 */
		public boolean move(int docID, int pageID) {
			Page filter = new Page();
			filter.setDocumentID(getDocumentID());
			filter.setPageID(getPageID());
			filter.setValue("SURROGATEID", getSurrogateID());
			filter.setValue("TODOCUMENTID", docID);
			filter.setValue("TOPAGEID", pageID);
			return filter.executeSQL(MOVE_SURROGATE_IMAGE) == 1;
		}
		
		public int getShelfID() {
			return shelfID;
		}
		
		public String getShelfNumberPartID() {
			return shelfNumberPartID;
		}
		
		public String getAttribution() {
			return attribution;
		}
		
		public void setAttribution(String attribution) {
			this.attribution = attribution;
		}
		
		public String getThumbURL()	{
			// A null thumbnail stays null instead of being rewritten.
			return thumbURL != null && thumbURL.startsWith(oldServer) ? (newServer + thumbURL.substring(oldServer.length())) : thumbURL;
		}
		
		public void setThumbURL(String thumbURL) {
			this.thumbURL = thumbURL;
		}
		
		public String getURL() {
			return getURL(false);
		}
		
		public String getURL(boolean byPassRewrite) {
			// Access level 1 with licence 2 gives the placeholder whatever byPassRewrite says; at
			// level 2 or more, true returns the stored URL without the prefix rewrite.
			if(page.getContentAccessLevel() >= getDistributionLicenseID()) {
				return !byPassRewrite && url.startsWith(oldServer) ? (newServer + url.substring(oldServer.length())) : url;
			} else {
				return imagesURL + "protected" + getDistributionLicenseID() + ".png";
			}
		}
		
		public String getWebFriendlyURL() {
			// Same access check and prefix rewrite as getURL, with no option to skip the rewrite.
			if(page.getContentAccessLevel() >= getDistributionLicenseID()) {
				return webFriendlyURL.startsWith(oldServer) ? (newServer + webFriendlyURL.substring(oldServer.length())) : webFriendlyURL;
			} else {
				return imagesURL + "protected" + getDistributionLicenseID() + ".png";
			}
		}

		public int getDistributionLicenseID() {
			return distributionLicenseID;
		}
		
		public void setDistributionLicenseID(int distributionLicenseID) {
			this.distributionLicenseID = distributionLicenseID;
		}
		
		public int getProtectLevel() {
			return protectLevel;
		}
		
		public void setProtectLevel(int protectLevel) {
			this.protectLevel = protectLevel;
		}
		
		/**
		 * Keyed by manifest URL and static, so every image shares it and each manifest is
		 * downloaded at most once per entry added here.
		 */
		static Map<String, JSONArray> cachedIIIFManifestCanvases = new HashMap<>();
		
		public boolean generateThumbnail(String baseLocation, String baseURL, int height) {
			try {
				if(!baseURL.endsWith("/")) {
					baseURL += "/";
				}
				
				// Document 10001, page 50, institution 49 and surrogate "3" give
				// "10001/50_49_3.jpg", used both under baseLocation and after baseURL.
				String thumbName = getDocumentID() + "/" + getPageID() + "_" + institutionID + "_" + surrogateID + ".jpg";
				String target = url;
				// The part after the first '|' is the manifest, the next part is a zero-based
				// canvas index.
				if(target.startsWith("iiif://")) {
					// format: iiif://<id>|<manifestURL>|<canvasIndex>
					String manifestURL = target.split("\\|")[1];
					JSONArray canvases = cachedIIIFManifestCanvases.get(manifestURL);
					if(canvases == null) {
						URI uri = new URI(manifestURL);
						JSONObject root;
						try(InputStream in = uri.toURL().openStream()) {
							root = new JSONObject(new JSONTokener(in));
						}
						// Only the first sequence is read, and from the chosen canvas only the
						// first image; its service @id becomes an IIIF Image API request for the
						// full region at full size, no rotation, default quality.
						JSONArray sequences = root.getJSONArray("sequences");
						JSONObject sequence = sequences.getJSONObject(0);
						canvases = sequence.getJSONArray("canvases");
						cachedIIIFManifestCanvases.put(manifestURL, canvases);
					}
					int imageNumber = Integer.parseInt(target.split("\\|")[2]);
					JSONObject canvas = canvases.getJSONObject(imageNumber);
					JSONArray images = canvas.getJSONArray("images");
					JSONObject image = images.getJSONObject(0);
					JSONObject resource = image.getJSONObject("resource");
					JSONObject service = resource.getJSONObject("service");
					String serviceURL = service.getString("@id");
					target = serviceURL + "/full/full/0/default.jpg";
				}
				File thumbFile = new File(baseLocation, thumbName);
				// Creates the document folder on first use so the write below has a place to go.
				if(!thumbFile.getParentFile().exists()) {
					thumbFile.getParentFile().mkdirs();
				}
				 
				// ImageIO.read returns null when no reader fits; the resize then throws, and the
				// catch returns false without updating the row.
				BufferedImage image = ImageIO.read(new URL(target));
				logger.debug("Opening Image: " + target);
				if(thumbFile.exists()) {
					thumbFile.delete();
				}
				BufferedImage zimage = generateThumbnail(image, height);
				ImageIO.write(zimage, "jpg", thumbFile);


				// INSTITUTIONID is set as an int while SURROGATEID stays a string, matching how
				// the row is keyed.
				Page filter = new Page();
				filter.setDocumentID(getDocumentID());
				filter.setPageID(getPageID());
				filter.setIntValue("INSTITUTIONID", institutionID);
				filter.setValue("SURROGATEID", surrogateID);
				filter.setValue("THUMBNAILURI", baseURL + thumbName);
				return filter.executeSQL(UPDATE_SURROGATE_THUMBNAILURI) == 1;
			} catch (Exception e) {
				// Every failure, from manifest parse to SQL, ends here, so false means either an
				// exception or an update that did not hit one row.
				e.printStackTrace();
				return false;
			}
		}
		
		
		/**
		 * Both sides scale by height over image height: a 3000x4000 image to height 200 uses 0.05
		 * and gives 150x200, with fractions cut off. The RGB target drops any alpha.
		 */
		static BufferedImage generateThumbnail(BufferedImage image, int height) {
			int thumbWidth = 0; 
			int thumbHeight = height;
			int imageWidth  = image.getWidth();
			int imageHeight = image.getHeight();
			float scaleFactor = ((float)thumbHeight/(float)imageHeight);
			thumbWidth =  (int)((float)imageWidth*scaleFactor);
			thumbHeight = (int)((float)imageHeight*scaleFactor);
			BufferedImage zimage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = zimage.createGraphics();
			g.drawImage(image, 0, 0, thumbWidth, thumbHeight, null);
			g.dispose();
			return zimage;
		}


		
		public static BufferedImage getSeadragonImage(String baseURL) {
			// Zoom 0 asks the other overload to find the highest level itself.
			return getSeadragonImage(baseURL, 0);
		}

		/**
		 * Tiles are read from tilePath + zoom + "/" + column + "_" + row + ".jpg", both
		 * zero-based; a null base gives null.
		 */
		public static BufferedImage getSeadragonImage(String baseURL, int zoom) {
			int xStart = 0;
			int yStart = 0;
			String tilePath = baseURL;
			if(tilePath == null) {
				return null;
			}
			if(!tilePath.endsWith("/")) {
				tilePath += "/";
			}
			try {
				BufferedImage tile   = null;
				BufferedImage fullImage = null;
				Graphics2D g         = null;
				int imageWidth  = 0;
				int imageHeight = 0;
				Vector<BufferedImage> xBorder = new Vector<BufferedImage>();
				Vector<BufferedImage> yBorder = new Vector<BufferedImage>();

				//1. scan for the maximal size of image (and save the edge images)
				int xMax = 0;
				int yMax = 0;

				int posX;
				int posY;
				// Levels 1, 2, ... are probed via tile 0_0; a failed or narrower read steps back
				// one, so if levels 1 to 12 exist the read of 13 fails and zoom becomes 12.
				if(zoom == 0)
				{
					// find the highest zoom level by probing the first tile of each level
					int lastWidth = 0;
					int zoom2 = 1;
					try
					{
						while(true)
						{
							String imageURL = tilePath + Integer.toString(zoom2) + "/0_0.jpg";
							tile = ImageIO.read(new URL(imageURL));
							if(tile.getWidth() < lastWidth)
							{
								zoom2--;
								break;
							}

							lastWidth = tile.getWidth();
							zoom2++;
						}
					}
					catch(Exception e)
					{
						zoom2--;
					}
					zoom = zoom2;
				}

				// Row 0 is read left to right into yBorder, summing widths; firstWidth starts at
				// 0, so the first tile is always taken. A tile smaller than the first in both
				// sides, or a failed read, ends the row, and xMax keeps the last good column.
				posX = xStart;
				int firstWidth = 0;
				int firstHeight = 0;
				// scan first line
				while(true) {
					String imageURL = tilePath + Integer.toString(zoom) + "/" + Integer.toString(posX) + "_" + Integer.toString(yStart) + ".jpg"; //first scan all pictures in a row
					try {
						tile = ImageIO.read( new URL(imageURL));
						if(!(tile.getWidth() < firstWidth && tile.getHeight() < firstHeight))
						{
							yBorder.add(tile);
							imageWidth += tile.getWidth();
							imageHeight = tile.getHeight();
							if(posX == xStart)
							{
								firstWidth = tile.getWidth();
								firstHeight = tile.getHeight();
							}
						}
						else
						{
							xMax = posX - 1; //decrement past end of loop because it's bogus.
							break;
						}


					} catch (Exception e) {
						xMax = posX - 1; // no tile here: the row ended with the one before
						break;
					}
					posX++;
				}
				// Column 0 is read from row 1 down into xBorder, adding each height; yMax ends on
				// the last good row, or 0 if row 1 is missing.
				posY = yStart + 1;
				while(true) {
					String imageURL = tilePath + Integer.toString(zoom) + "/" + Integer.toString(xStart) + "_" + Integer.toString(posY) + ".jpg"; //then scan the first column
					try {
						tile = ImageIO.read( new URL(imageURL));
						if(!(tile.getWidth() < firstWidth && tile.getHeight() < firstHeight))
						{
							xBorder.add(tile);
							imageHeight += tile.getHeight();
							posY++;
						}
						else
						{
							posY--; //decrement past end of loop because it's bogus.
							break;
						}
					} catch (Exception e) {
						posY--; // no tile here: the column ended with the one before
						break;
					}
				}
				yMax = posY;
				System.out.println("Found (" + xMax + ", " + yMax + ") width: " + imageWidth + "; height: " + imageHeight);



				//2. iterate subimages
				fullImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
				g = fullImage.createGraphics();
				System.out.print("Finished Col: . ");
				int x = 0;
				// Filled column by column with y reset each time; row 0 reuses yBorder by column
				// index and column 0 reuses xBorder at j - 1, since the scans already hold those
				// tiles. This indexing relies on xStart and yStart being 0.
				for(int i = xStart; i <= xMax; i++) {
					int y = 0;
					for(int j = yStart; j <= yMax; j++) {
						if(j == yStart) {
							//use border
							tile = yBorder.get(i);
						} else if(i == xStart) {
							tile = xBorder.get(j - 1);
						} else {
							String imageURL = tilePath + Integer.toString(zoom) + "/" + Integer.toString(i) + "_" + Integer.toString(j) + ".jpg";
							tile = ImageIO.read( new URL(imageURL));
						}
						g.drawImage(tile, x, y, tile.getWidth(), tile.getHeight(), null);
						y += tile.getHeight();
					}
					x += tile.getWidth(); // width of the column's last tile
					System.out.print(Integer.toString(i) + " . ");
				}

				if(g != null) {
					g.dispose();
				}

				System.out.println("done.");
				return fullImage;
			} catch(Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}
	
	/**
	 * Adds nothing to Surrogate; its constructor is package-private.
	 */
	public static class SurrogateTranscription extends Surrogate {
		SurrogateTranscription(int institutionID, String surrogateID, Page page, String url, String userID) {
			super(institutionID, surrogateID, page, url, userID);
		}
	}

	public static void main(String[] argv) {
		int pageIncrement = 10;
		if(argv.length < 2) {
			System.out.println("usage: <ImageFilePrefix> <ManuscriptViewerURL> [ImageServerBaseURL] [skipToImageNumber]");
			return;
		}
		String imageServerBaseURL = argv.length > 2 ? argv[2] : "http://www.bl.uk/manuscripts/Proxy.ashx?view=";
		int skipToImage = (argv.length > 3 ? Integer.parseInt(argv[3]) : 0);
		String imageFilePrefix = argv[0];
		StringBuffer basePage = HTTPUtils.postURL(argv[1], null, null, null, null, 2);
		int offset = 0;
		String[] pageList = null;
		// parse page list (if available)
		offset = basePage.indexOf("id=\"PageList\"");
		int end = 0;
		if(offset > -1) {
			offset = basePage.indexOf("value=\"", offset);
			if(offset > -1) {
				 offset += 7;
				 end = basePage.indexOf("\"", offset);
				 pageList = basePage.substring(offset, end).split("\\|\\|");
			}
	
		}
		
		if(pageList == null) {
			System.out.println("ERROR: couldn't find page list from <ManuscriptViewerURL> (" + argv[1] + ")");
			return;
		}
		
		// Numbers start at 10 and step by 10, so prefix "ms_" and number 30 give "ms_00030.jpg".
		// "##" entries are skipped without a number, but while skipping up to skipToImage every
		// entry, "##" too, advances it.
		int pageNumber = 10;
		for(String pn : pageList) {
			if(skipToImage > 0) {
				if(pageNumber < skipToImage) {
					pageNumber += pageIncrement;
					continue;
				}
			}
			// Each page's tiles sit under the server base + page ID + "_files/", the layout
			// getSeadragonImage reads.
			final String imageBaseURL = imageServerBaseURL + pn + "_files/";
			final String fileName = imageFilePrefix + String.format("%05d", pageNumber) + ".jpg";
			if(!"##".equals(pn)) {
				System.out.println("Retrieving Image from: " + imageBaseURL + " to: " + fileName);
				try(FileOutputStream fos = new FileOutputStream(fileName)) {
					ImageIO.write(Surrogate.SurrogateImage.getSeadragonImage(imageBaseURL), "jpg", fos);
				} catch(Exception e) {
					e.printStackTrace();
				}
				pageNumber += pageIncrement;
			}
		}

	}
}
