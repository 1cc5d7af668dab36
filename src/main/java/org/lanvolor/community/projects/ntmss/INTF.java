/*
 * Builds an in-memory XML model of manuscripts by downloading HTML pages from a remote web service
 * and cutting values out of them by fixed text markers. The scraping helpers, extractNext with
 * postURL and its optional file cache, feed retrieveListe, which creates one NTMSSDocument per
 * object with a DocPart per instance row. retrieveDocDetails then adds fuller DocParts, and Pages
 * with their BiblicalCoverage spans, to a document already loaded. The nested classes are thin
 * wrappers that read and write child elements and attributes of the underlying XML nodes, and
 * toFormattedXML writes a chosen subset back out as text.
 */
package org.lanvolor.community.projects.ntmss;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.lanvolor.xml.XMLBlock;
import org.lanvolor.xml.XMLObject;
import org.w3c.dom.Node;

/**
 * Stateless holder of static scraping helpers and the nested XML model; the only shared static
 * state is the books table.
 */
public class INTF {

	/**
	 * Same search with no distance limit, because maxAway of -1 fails the positive check below.
	 */
	private static int extractNext(StringBuffer data, int beginOffset, String startToken, String endToken, StringBuffer target) {
		return extractNext(data, beginOffset, startToken, endToken, target, -1);
	}

	/**
	 * Finds startToken at or after beginOffset and copies the text up to the next endToken into
	 * target. Returns the offset just past endToken, or -1 if either token is missing or the start
	 * lies beyond maxAway. A beginOffset of -1, a miss before, stays a miss, so a search never
	 * starts over from the top of the page.
	 */
	private static int extractNext(StringBuffer data, int beginOffset, String startToken, String endToken, StringBuffer target, int maxAway) {
		if(beginOffset<0) return -1;
		int offset = data.indexOf(startToken, beginOffset);
		// The limit counts from beginOffset to the start of startToken, so with beginOffset 500, a
		// token at 650 and maxAway 100 the distance is 150 and the result is a miss; unlimited
		// callers pass -1.
		if(maxAway>0 && ((offset-beginOffset)>maxAway)) offset = -1;
		int end = 0;
		if(offset>0) {
			offset += startToken.length();
			end = data.indexOf(endToken, offset);
			if(end>0) {
				// The whole of target is replaced only on a hit, so on a miss target keeps its
				// earlier text, and callers that reuse one buffer then read that stale value.
				target.replace(0, target.length(), data.substring(offset, end));
				offset = end + endToken.length();
			} else offset = end;
		}
		return offset;
	}

	/**
	 * Book numbers elsewhere are index plus one, so "Mt" is 1 and "Rom" is 6; getRangeText indexes
	 * back with number minus one.
	 */
	static String[] books = new String[] {"Mt", "Mk", "Lk", "John", "Acts", "Rom", "1Cor", "2Cor", "Gal", "Eph", "Phil", "Col", "1Thess", "2Thess", "1Tim", "2Tim", "Titus", "Phlm", "Heb", "Jas", "1Pet", "2Pet", "1John", "2John", "3John", "Jude", "Rev"};

	/**
	 * Parses "Book chapter:verse-verse" or "Book chapter:verse-chapter:verse" into {beginBook,
	 * beginChapter, beginVerse, endBook, endChapter, endVerse}, with the end book always equal to
	 * the begin book. Example: "Mt 5:1-23" gives {1,5,1,1,5,23}, and "Mt 5:1-6:3" gives end
	 * chapter 6 and end verse 3.
	 */
	public static int[] parseVerseRange(String verseRangeText) {
		int[] v = new int[6];
		try {
			verseRangeText = verseRangeText.trim();
			int offset = 0;
			// The book is the text before the first space; with no space, indexOf gives -1,
			// substring throws and every slot stays 0.
			int end = verseRangeText.indexOf(' ');
			String book = verseRangeText.substring(offset, end).trim();
			offset = end+1;
			end = verseRangeText.indexOf(':', offset);
			String chapter = verseRangeText.substring(offset, end);
			offset = end+1;
			end = verseRangeText.indexOf('-', offset);
			String verse = verseRangeText.substring(offset, end);
			offset = end+1;
			// A second colon is searched for only after the hyphen; without one the range ends in
			// the begin chapter.
			end = verseRangeText.indexOf(':', offset);
			String endChapter = chapter;
			if(end>-1) {
				endChapter = verseRangeText.substring(offset, end);
				offset = end+1;
			}
			String endVerse = verseRangeText.substring(offset);
			// An abbreviation not in books leaves both book slots at 0 while the numbers are still
			// parsed.
			for(int i=0;i<books.length;i++) {
				if(book.equals(books[i])) {
					v[0] = v[3] = (i+1);
					break;
				}
			}
			v[1] = Integer.parseInt(chapter.trim());
			v[2] = Integer.parseInt(verse.trim());
			v[4] = Integer.parseInt(endChapter.trim());
			v[5] = Integer.parseInt(endVerse.trim());
		} catch(Exception e) {}
		return v;
	}

	/**
	 * Reads to end of stream, decodes the whole as UTF-8 and closes the stream itself.
	 */
	private static StringBuffer loadInputStream(InputStream is) throws Exception {
		// All bytes are gathered before decoding, so a multi-byte UTF-8 character split across two
		// reads still decodes correctly.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int len = 0;
		while((len = is.read(buffer))>-1) {
			data.write(buffer, 0, len);
		}
		is.close();
		return new StringBuffer(data.toString("UTF-8"));
	}

	/**
	 * Uncached request: every call goes to the network.
	 */
	private static StringBuffer postURL(String urlText, String params) {
		return postURL(urlText, params, null);
	}

	/**
	 * With a cache path, a response younger than 24 hours is read from disk; otherwise, or when
	 * that read fails, the form is posted and the fresh response replaces the file.
	 */
	private static StringBuffer postURL(String urlText, String params, String useCachePath) {
		final int HOURS_BEFORE_EXPIRE = 24;
		StringBuffer data = null;
		File cacheFile = null;
		if(useCachePath!=null) {
			File cacheDir = new File(useCachePath);
			if(!cacheDir.exists()) cacheDir.mkdirs();
			// The file name is the hash code of URL plus parameters, so a repeated request with
			// identical text finds the same file.
			cacheFile = new File(cacheDir, Integer.toString((urlText+params).hashCode()));
			try {
				if(cacheFile.exists()) {
					// Freshness uses the file's modification time: a file written at T is served
					// until T plus 86,400,000 ms.
					if(System.currentTimeMillis()<cacheFile.lastModified() + (60l*60l*HOURS_BEFORE_EXPIRE*1000l)) {
						FileInputStream is = new FileInputStream(cacheFile);
						data = loadInputStream(is);
						is.close();
					}
				}
			} catch(Exception e) {}
		}
		// Reached when there is no cache path or the cached file was missing, stale or unreadable.
		if(data==null) {
			data = new StringBuffer();
			try {
				URL url = new URL(urlText);
				URLConnection urlConn = url.openConnection();
				urlConn.setDoInput(true);
				// Enabling output makes the connection send the parameters as a form-encoded
				// request body.
				urlConn.setDoOutput(true);
				urlConn.setUseCaches(false);
				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				DataOutputStream outStream = new DataOutputStream(urlConn.getOutputStream());
				// writeBytes keeps only the low byte of each char, so params must already be plain
				// ASCII, as URL-encoded text is.
				outStream.writeBytes(params);
				outStream.flush();
				outStream.close();
				data = loadInputStream(urlConn.getInputStream());
				// The cache file is written only after the whole response was read; a failed write
				// is ignored and the data is still returned.
				if(useCachePath!=null) {
					try {
						FileOutputStream os = new FileOutputStream(cacheFile);
						os.write(data.toString().getBytes("UTF-8"));
						os.close();
					} catch(Exception e) {}
				}
			} catch(Exception e) {}
		}
		// Never null: a failed fetch returns the empty buffer created above.
		return data;
	}

	/**
	 * Document rooted at a manuscript element holding an ObjectID value and any number of Instance
	 * children wrapped as DocParts.
	 */
	public static class NTMSSDocument extends XMLObject {

		private static final long serialVersionUID = 7528340612139515814L;

		public NTMSSDocument(XMLObject other) {
			super(other);
			init();
		}

		public NTMSSDocument() {
			super(XMLBlock.createXMLBlock("<manuscript></manuscript>"));
			init();
		}

		/**
		 * Starts from an empty manuscript element and stores the given object id.
		 */
		public NTMSSDocument(String oid) {
			super(XMLBlock.createXMLBlock("<manuscript></manuscript>"));
			setObjectID(oid);
			init();
		}

		public NTMSSDocument(Node node) {
			super(node);
			init();
		}

		void init() {
		}

		public void setObjectID(String oid) {
			setValue("ObjectID", oid);
		}

		public String getObjectID() {
			return getValue("ObjectID");
		}

		public DocPart[] getDocParts() {
			return (DocPart[]) getBlocks("Instance", DocPart.class);
		}

		/**
		 * Returns the first Instance whose id attribute matches, or null when none does.
		 */
		public DocPart getDocPart(int id) {
			DocPart[] instances = (DocPart[]) getBlocks("Instance", "id", Integer.toString(id), DocPart.class);
			return (instances.length>0)?instances[0]:null;
		}

		/**
		 * Picks one more than the largest existing id, so parts "1" and "3" give "4" and an empty
		 * document gives "1"; every existing id must parse as an integer or this throws.
		 */
		public DocPart addDocPart() {
			int nextID = 1;
			for(DocPart i : getDocParts()) if(Integer.parseInt(i.getID())>=nextID) nextID = Integer.parseInt(i.getID())+1;
			return addDocPart(Integer.toString(nextID));
		}

		/**
		 * No uniqueness check is made, so the same id can be added twice.
		 */
		public DocPart addDocPart(String id) {
			DocPart i = new DocPart(createBlock("Instance").getNode());
			i.setID(id);
			return i;
		}

		public void removeDocPart(DocPart instance) {
			removeChild(instance);
		}

		/**
		 * One instance of a manuscript: descriptive string values plus a content element that
		 * holds its pages.
		 */
		public static class DocPart extends XMLBlock {

			private static final long serialVersionUID = 1873013681025937016L;

			public DocPart(Node n) { super(n); }

			/**
			 * Builds a detached Instance element not yet attached to any document.
			 */
			DocPart(String id) {
				super(XMLBlock.createXMLBlock("<Instance></Instance>"));
				setID(id);
			}

			public void setID(String id) {
				setAttribute("id", id);
			}

			public String getID() {
				return getAttribute("id");
			}

			public void setGANumber(String val) {
				setValue("GAnumber", val);
			}

			public String getGANumber() {
				return getValue("GAnumber");
			}

			public void setCentury(String val) {
				setValue("century", val);
			}

			public String getCentury() {
				return getValue("century");
			}

			public void setLeaves(String val) {
				setValue("leaves", val);
			}

			public String getLeaves() {
				return getValue("leaves");
			}

			public void setImagesAvailable(String val) {
				setValue("imagesAvailable", val);
			}

			public String getImagesAvailable() {
				return getValue("imagesAvailable");
			}

			public void setTranscriptionsAvailable(String val) {
				setValue("transcriptionsAvailable", val);
			}

			public String getTranscriptionsAvailable() {
				return getValue("transcriptionsAvailable");
			}

			public void setIndexAvailable(String val) {
				setValue("indexAvailable", val);
			}

			public String getIndexAvailable() {
				return getValue("indexAvailable");
			}

			public void setContentOverview(String val) {
				setValue("contentOverview", val);
			}

			public String getContentOverview() {
				return getValue("contentOverview");
			}

			public void setLanguage(String val) {
				setValue("language", val);
			}

			public String getLanguage() {
				return getValue("language");
			}

			public void setMaterial(String val) {
				setValue("material", val);
			}

			public String getMaterial() {
				return getValue("material");
			}

			public void setColumns(String val) {
				setValue("columns", val);
			}

			public String getColumns() {
				return getValue("columns");
			}

			public void setLines(String val) {
				setValue("lines", val);
			}

			public String getLines() {
				return getValue("lines");
			}

			public void setHeight(String val) {
				setValue("height", val);
			}

			public String getHeight() {
				return getValue("height");
			}

			public void setWidth(String val) {
				setValue("width", val);
			}

			public String getWidth() {
				return getValue("width");
			}

			public void setLDAB(String val) {
				setValue("ldab", val);
			}

			public String getLDAB() {
				return getValue("ldab");
			}

			public void setLDABRef(String val) {
				setValue("ldabRef", val);
			}

			public String getLDABRef() {
				return getValue("ldabRef");
			}

			public void setAddress(String val) {
				setValue("address", val);
			}

			public String getAddress() {
				return getValue("address");
			}

			public void setAddressRef(String val) {
				setValue("addressRef", val);
			}

			public String getAddressRef() {
				return getValue("addressRef");
			}

			public void setShelfNum(String val) {
				setValue("shelfNum", val);
			}

			public String getShelfNum() {
				return getValue("shelfNum");
			}

			/**
			 * Creates the content element on first use, so even a read such as getPages adds an
			 * empty one.
			 */
			protected XMLBlock getContentBlock() {
				XMLBlock block = getBlock("content");
				if(block==null) {
					block = createBlock("content");
				}
				return block;
			}

			public Page[] getPages() {
				return (Page[]) getContentBlock().getBlocks("page", Page.class);
			}

			/**
			 * Creates the page element inside content and wraps it; the overload below instead
			 * attaches a page built elsewhere.
			 */
			public Page addPage() {
				return new Page(getContentBlock().createBlock("page").getNode());
			}

			public Page addPage(Page p) {
				getContentBlock().addBlock(p);
				return p;
			}

			public void removePage(Page page) {
				getContentBlock().removeChild(page);
			}

			/**
			 * One page of an instance, with an integer id, folio, links and contentSpan children.
			 */
			public static class Page extends XMLBlock {

				private static final long serialVersionUID = 4609588040608735824L;

				public Page(Node n) { super(n); }

				Page(int id) {
					super(XMLBlock.createXMLBlock("<page></page>"));
					setID(id);
				}

				public void setID(int id) {
					setAttribute("id", Integer.toString(id));
				}

				/**
				 * Throws if the id attribute is absent or not numeric.
				 */
				public int getID() {
					return Integer.parseInt(getAttribute("id"));
				}

				public void setFolio(String val) {
					setValue("folio", val);
				}

				public String getFolio() {
					return getValue("folio");
				}

				public void setURL(String val) {
					setValue("URL", val);
				}

				public String getURL() {
					return getValue("URL");
				}

				public void setImageURL(String val) {
					setURL(val);
				}

				public String getImageURL() {
					return getURL();
				}

				/**
				 * The thumbnail is kept as an attribute of the URL element, so an empty URL
				 * element is created first when none exists for getElement to find.
				 */
				public void setThumbURL(String val) {
					if(getImageURL()==null) setImageURL("");
					getElement("URL").setAttribute("thumbURL", val);
				}

				public String getThumbURL() {
					return getElement("URL").getAttribute("thumbURL");
				}

				public void setTranscriptionURL(String val) {
					setValue("transcriptionURL", val);
				}

				public String getTranscriptionURL() {
					return getValue("transcriptionURL");
				}

				public void setAddress(String val) {
					setValue("address", val);
				}

				public String getAddress() {
					return getValue("address");
				}

				public void setAddressRef(String val) {
					setValue("addressRef", val);
				}

				public String getAddressRef() {
					return getValue("addressRef");
				}

				public BiblicalCoverage getBiblicalCoverage(int id) {
					BiblicalCoverage[] blocks = (BiblicalCoverage[]) getBlocks("contentSpan", "id", Integer.toString(id), BiblicalCoverage.class);
					return (blocks.length>0)?blocks[0]:null;	
				}

				public BiblicalCoverage[] getBiblicalCoverages() {
					return (BiblicalCoverage[]) getBlocks("contentSpan", BiblicalCoverage.class);
				}

				/**
				 * Same rule as addDocPart: one more than the largest existing id, starting at 1.
				 */
				public BiblicalCoverage addBiblicalCoverage() {
					int nextID = 1;
					for(BiblicalCoverage i : getBiblicalCoverages()) if(i.getID()>=nextID) nextID = i.getID()+1;
					return addBiblicalCoverage(nextID);
				}

				public BiblicalCoverage addBiblicalCoverage(int id) {
					BiblicalCoverage i = new BiblicalCoverage(createBlock("contentSpan").getNode());
					i.setID(id);
					return i;
				}

				public void removeBiblicalCoverage(BiblicalCoverage contentSpan) {
					removeChild(contentSpan);
				}

				/**
				 * A verse span stored as six numeric values: book, chapter and verse for the begin
				 * and the end.
				 */
				public static class BiblicalCoverage extends XMLBlock {

					private static final long serialVersionUID = -6045807315962915447L;

					public BiblicalCoverage(Node n) { super(n); }

					BiblicalCoverage(int id) {
						super(XMLBlock.createXMLBlock("<contentSpan></contentSpan>"));
						setID(id);
					}

					public void setID(int id) {
						setAttribute("id", Integer.toString(id));
					}

					public int getID() {
						return Integer.parseInt(getAttribute("id"));
					}

					public void setBeginBook(int val) {
						setValue("beginBook", Integer.toString(val));
					}

					public int getBeginBook() {
						return Integer.parseInt(getValue("beginBook"));
					}

					public void setBeginChapter(int val) {
						setValue("beginChapter", Integer.toString(val));
					}

					public int getBeginChapter() {
						return Integer.parseInt(getValue("beginChapter"));
					}

					public void setBeginVerse(int val) {
						setValue("beginVerse", Integer.toString(val));
					}

					public int getBeginVerse() {
						return Integer.parseInt(getValue("beginVerse"));
					}

					/**
					 * Concatenates book, then chapter and verse each padded to two digits: book 1,
					 * chapter 5, verse 1 gives "10501".
					 */
					public String getBeginAddress() {
						return Integer.toString(getBeginBook())+(getBeginChapter()<10?"0":"")+Integer.toString(getBeginChapter())+(getBeginVerse()<10?"0":"")+Integer.toString(getBeginVerse());
					}

					public void setEndBook(int val) {
						setValue("endBook", Integer.toString(val));
					}

					public int getEndBook() {
						return Integer.parseInt(getValue("endBook"));
					}

					public void setEndChapter(int val) {
						setValue("endChapter", Integer.toString(val));
					}

					public int getEndChapter() {
						return Integer.parseInt(getValue("endChapter"));
					}

					public void setEndVerse(int val) {
						setValue("endVerse", Integer.toString(val));
					}

					public int getEndVerse() {
						return Integer.parseInt(getValue("endVerse"));
					}

					public void setEndAddress(int val) {
					}

					public String getEndAddress() {
						return Integer.toString(getEndBook())+(getEndChapter()<10?"0":"")+Integer.toString(getEndChapter())+(getEndVerse()<10?"0":"")+Integer.toString(getEndVerse());
					}

					/**
					 * Writes dots between chapter and verse and repeats the end book: book 1, 5:1
					 * to 5:23 gives "Mt 5.1 - Mt 5.23".
					 */
					public String getRangeText() {
						StringBuffer retVal = new StringBuffer();
						retVal.append(books[getBeginBook()-1]);
						retVal.append(" "+getBeginChapter());
						retVal.append("."+getBeginVerse());
						retVal.append(" - "+books[getEndBook()-1]);
						retVal.append(" "+getEndChapter());
						retVal.append("."+getEndVerse());
						return retVal.toString();
					}

					/**
					 * Any slot the parser could not fill is stored as 0.
					 */
					public void setFromRangeText(String rangeText) {
						//Mt 5:1-23
						int[] v = parseVerseRange(rangeText);
						setBeginBook(v[0]);
						setBeginChapter(v[1]);
						setBeginVerse(v[2]);
						setEndBook(v[3]);
						setEndChapter(v[4]);
						setEndVerse(v[5]);
					}
				}
			}
		}

		/**
		 * Writes the manuscript by hand in a fixed element order, giving only the GA number of
		 * each instance and the folio, image link and spans of each page.
		 */
		public String toFormattedXML() {
			StringBuffer retVal = new StringBuffer();
			retVal.append("<manuscript>");
			retVal.append("<ObjectID>").append(getObjectID()).append("</ObjectID>");
			// With more than one part the first is left out; with exactly one part it is written
			// under id 1, since i is bumped before use and the loop then ends. The written id is
			// the loop index, not the part's stored id.
			for(int i=0;i<getDocParts().length;i++) {
				if(getDocParts().length>1 && i==0) continue;
				DocPart dp = getDocParts()[i];
				if(i==0) i++;
				retVal.append("<Instance id=\"").append(i).append("\">");
				retVal.append("<GAnumber>").append(dp.getGANumber()).append("</GAnumber>");
				retVal.append("<content>");
				for(DocPart.Page p : dp.getPages()) {
					retVal.append("<page id=\"").append(p.getID()).append("\">");
					// One fixed placeholder image address is written as an empty URL element.
					if(p.getImageURL()!=null && p.getImageURL().equals("http://intf.uni-muenster.de/vmr/NTVMR/images/noImage.png")) retVal.append("<URL/>");
					else retVal.append("<URL>").append(p.getImageURL()).append("</URL>");
					retVal.append("<folio>").append(p.getFolio()).append("</folio>");
					retVal.append("<noNT/>");
					int n=0;
					for(DocPart.Page.BiblicalCoverage bc : p.getBiblicalCoverages()) {
						// Span ids are renumbered from 1 on each page, whatever ids are stored.
						retVal.append(" <contentSpan id=\"").append(++n).append("\">");
						retVal.append("  <beginBook>").append(bc.getBeginBook()).append("</beginBook>");
						retVal.append("  <beginChapter>").append(bc.getBeginChapter()).append("</beginChapter>");
						retVal.append("  <beginVerse>").append(bc.getBeginVerse()).append("</beginVerse>");
						retVal.append("  <beginAddress>").append(bc.getBeginAddress()).append("</beginAddress>");
						retVal.append("  <endBook>").append(bc.getEndBook()).append("</endBook>");
						retVal.append("  <endChapter>").append(bc.getEndChapter()).append("</endChapter>");
						retVal.append("  <endVerse>").append(bc.getEndVerse()).append("</endVerse>");
						retVal.append("  <endAddress>").append(bc.getEndAddress()).append("</endAddress>");
						retVal.append(" </contentSpan>");
					}
					retVal.append("</page>");
				}
				retVal.append("</content>");
				retVal.append("</Instance>");
			}
			retVal.append("</manuscript>");
			return retVal.toString();
		}
	}
	
	/**
	 * Uses the system temp directory as the cache, or the working directory when that property is
	 * missing.
	 */
	public static Vector<NTMSSDocument> retrieveListe() {
		String tempdir = System.getProperty("java.io.tmpdir");
		if(tempdir==null) tempdir = "./";
		return retrieveListe(tempdir);
	}

	/**
	 * Posts the request for the full list and turns each table row into an instance: object id,
	 * instance id, GA number, century and leaves.
	 */
	public static Vector<NTMSSDocument> retrieveListe(String cachePath) {
		Vector<NTMSSDocument> liste = new Vector<NTMSSDocument>();
		StringBuffer data = postURL("http://intf.uni-muenster.de/vmr/NTVMR/ListeHandschriften.php", "load_ms=go&go_ObjID=all", cachePath);
		// After each row the loop jumps to the next "<tr><td>" past the current position. It ends
		// when no further row exists, or after a last row that lacks a cell.
		for(int offset = data.indexOf("<tr><td>"); offset>-1; offset = offset<0 ? -1 : data.indexOf("<tr><td>", offset+1)) {
			StringBuffer value = new StringBuffer();
			// The row marker itself is the start token of the first cell, so extraction begins at
			// the row the loop just found.
			offset = extractNext(data, offset, "<tr><td>", "</td>", value);
			String oid = value.toString();
			offset = extractNext(data, offset, "<td>", "</td>", value);
			String instanceID = value.toString();
			offset = extractNext(data, offset, "<td>", "</td>", value);
			String gaNum = value.toString();
			offset = extractNext(data, offset, "<td>", "</td>", value);
			String century = value.toString();
			offset = extractNext(data, offset, "<td>", "</td>", value);
			String leaves = value.toString();
			NTMSSDocument doc = null;
			// An instance id of "0" or "00" always opens a new document, even if one with that
			// object id already exists.
			if("0".equals(instanceID) || "00".equals(instanceID)) {
				doc = new NTMSSDocument(oid);
				liste.add(doc);
			} else {
				// Any other instance joins the first document with the same object id, or opens
				// one when none is found.
				for(NTMSSDocument d : liste) {
					if(oid.equals(d.getObjectID())) {
						doc=d;
						break;
					}
				}
				if(doc==null) {
					doc = new NTMSSDocument(oid);
					liste.add(doc);
				}
			}
			// Missing cells leave their fields with the text last extracted in this row, since
			// value is reused within it.
			NTMSSDocument.DocPart instance = doc.addDocPart(instanceID);
			instance.setGANumber(gaNum);
			instance.setCentury(century);
			instance.setLeaves(leaves);
		}
		return liste;
	}

	/**
	 * No cache path is passed, so the first page is always fetched from the network.
	 */
	public static void retrieveDocDetails(NTMSSDocument doc) {
		retrieveDocDetails(doc, null);
	}

	public static void retrieveDocDetails(NTMSSDocument doc, String cachePath) {
		// The object id travels in the query string and the body is empty.
		StringBuffer detailsData = postURL("http://intf.uni-muenster.de/vmr/NTVMR/ListeHandschriften.php?ObjID="+doc.getObjectID(), "", cachePath);
		StringBuffer value = new StringBuffer();
		// One pass per instance block on the details page; a block begins at its
		// image-availability marker, and the loop ends when none is left.
		for(int offset = 0; offset>-1;) {
			offset = extractNext(detailsData, offset, "<span>image</span>&nbsp;<img src=./images/", "Pixel.png", value);
			if(offset<0) break;
			// 999 is a placeholder replaced below by the Instance ID cell.
			NTMSSDocument.DocPart dp = doc.addDocPart("999");
			dp.setImagesAvailable(value.toString());
			offset = extractNext(detailsData, offset, "<span>trans</span>&nbsp;<img src=./images/", "Pixel.png", value);
			dp.setTranscriptionsAvailable(value.toString());
			offset = extractNext(detailsData, offset, "<span>index</span>&nbsp;<img src=./images/", "Pixel.png", value);
			dp.setIndexAvailable(value.toString());
			offset = extractNext(detailsData, offset, "<th>GA number</th><td>", "</td>", value);
			dp.setGANumber(value.toString());
			// The object id is read only to move offset past it.
			offset = extractNext(detailsData, offset, "<th>Object ID</th><td> ", "</td>", value);
			offset = extractNext(detailsData, offset, "<th>Instance ID</th><td>", "</td>", value);
			dp.setID(value.toString());
			// Ends at the next "</t", whichever closing tag comes first.
			offset = extractNext(detailsData, offset, "<th>Content</th><td>", "</t", value);
			String val = value.toString();
			// Removes bold spans and turns non-breaking spaces and dashes into a space and a
			// hyphen.
			val = val.replaceAll("<span style=\"font-weight:bold\">", "");
			val = val.replaceAll("</span>", "");
			val = val.replaceAll("&nbsp;", " ");
			val = val.replaceAll("&ndash;", "-");
			dp.setContentOverview(val);
			offset = extractNext(detailsData, offset, "<th>Language</th><td>", "</td>", value);
			dp.setLanguage(value.toString());
			offset = extractNext(detailsData, offset, "<th>Century</th><td>", "</td>", value);
			dp.setCentury(value.toString());
			offset = extractNext(detailsData, offset, "<th>Material</th><td>", "</td>", value);
			dp.setMaterial(value.toString());
			offset = extractNext(detailsData, offset, "<th>Leaves</th><td>", "</td>", value);
			dp.setLeaves(value.toString());
			offset = extractNext(detailsData, offset, "<th>Columns</th><td>", "</td>", value);
			dp.setColumns(value.toString());
			offset = extractNext(detailsData, offset, "<th>Lines</th><td>", "</td>", value);
			dp.setLines(value.toString());
			offset = extractNext(detailsData, offset, "<th>Height</th><td>", "</td>", value);
			dp.setHeight(value.toString());
			offset = extractNext(detailsData, offset, "<th>Width</th><td>", "</td>", value);
			dp.setWidth(value.toString());
			int optoffset;
			// Optional fields are searched with a short maxAway so an absent field cannot match
			// text in a later block; offset moves only on a hit.
			optoffset = extractNext(detailsData, offset, "<th>LDAB</th><td><a href=\"http://www.trismegistos.org/ldab/text.php?tm=", "\" ta", value, 100);
			if(optoffset>0) {
				dp.setLDABRef(value.toString());
				offset = optoffset;
				optoffset = extractNext(detailsData, offset, "or:#0000CC\">", "</a>", value, 100);
				if(optoffset>0) {
					dp.setLDAB(value.toString());
					offset = optoffset;
				}
			}
			// The address value comes from a hidden form field, and its text follows the form's
			// closing tag in the same cell.
			optoffset = extractNext(detailsData, offset, "besitzernummer\" value=\"", "\" />", value, 300);
			if(optoffset>0) {
				dp.setAddressRef(value.toString());
				offset = optoffset;
				optoffset = extractNext(detailsData, offset, "</form>", "</td>", value, 300);
				if(optoffset>0) {
					dp.setAddress(value.toString());
					offset = optoffset;
				}
			}
			optoffset = extractNext(detailsData, offset, "<th>Shelf number</th><td>", "</td>", value, 300);
			if(optoffset>0) {
				dp.setShelfNum(value.toString());
				offset = optoffset;
			}
		}
		String baseURL = "http://intf.uni-muenster.de/vmr/NTVMR";
		int offset = 0;
		// The viewer page is always fetched fresh, since this call passes no cache path.
		detailsData = postURL("http://intf.uni-muenster.de/vmr/NTVMR/viewer/viewerCodex01.php", "msNr="+doc.getObjectID()+"&load_ms=go");
		while(offset>-1) {
			offset = extractNext(detailsData, offset, "<img  class=\"transLink\" src=\"..", "\"", value);
			if(offset<0) break;
			// 9999 is a placeholder id replaced by the number read after "cuNr[".
			NTMSSDocument.DocPart.Page p = new NTMSSDocument.DocPart.Page(9999);
			p.setThumbURL(baseURL+value.toString());
			offset = extractNext(detailsData, offset, "href=\"", "\"", value);
			// A link starting with ".." gets the base in place of those dots, so "../images/a.jpg"
			// becomes the base followed by "/images/a.jpg"; other links are kept as found.
			p.setTranscriptionURL(value.toString().startsWith("..")?baseURL+value.toString().substring(2):value.toString());
			offset = extractNext(detailsData, offset, "bild=\"", "\"", value);
			p.setImageURL(value.toString().startsWith("..")?baseURL+value.toString().substring(2):value.toString());
			offset = extractNext(detailsData, offset, "title=\"folio[", "]", value);
			p.setFolio(value.toString());
			offset = extractNext(detailsData, offset, "cuNr[", "-", value);
			// A non-numeric value throws NumberFormatException, which nothing here catches, so it
			// leaves retrieveDocDetails.
			p.setID(Integer.parseInt(value.toString()));
			offset = extractNext(detailsData, offset, "bibl=\"", "\"", value);
			p.setAddressRef(value.toString());
			offset = extractNext(detailsData, offset, "adrAnzeige=\"", "\"", value);
			p.setAddress(value.toString());
			// The first small-font span is skipped; the second is read from its line break to its
			// closing tag, and the third is appended, giving the verse range text.
			offset = extractNext(detailsData, offset, "<span class=\"fontKlein3\">", "</span>", value);
			offset = extractNext(detailsData, offset, "<span class=\"fontKlein3\">", "<br /", value);
			offset = extractNext(detailsData, offset, ">", "</span>", value);
			String coverageBiblical = value.toString();
			offset = extractNext(detailsData, offset, "<span class=\"fontKlein3\">", "</span>", value);
			coverageBiblical += value.toString();
			coverageBiblical = coverageBiblical.replaceAll("&nbsp;", " ");
			coverageBiblical = coverageBiblical.replaceAll("&ndash;", "-");
			boolean found = false;
			NTMSSDocument.DocPart dp = null;
			// A page belongs to each part whose address reference equals the page's; if that part
			// already has a page with the same id, the range is added to the existing page
			// instead.
			for(NTMSSDocument.DocPart dpp : doc.getDocParts()) {
				if(dpp.getAddressRef()!=null && dpp.getAddressRef().equals(p.getAddressRef())) {
					dp = dpp;
					for(NTMSSDocument.DocPart.Page pp : dpp.getPages()) {
						if(pp.getID()==p.getID()) {
							found = true;
							NTMSSDocument.DocPart.Page.BiblicalCoverage bc = pp.addBiblicalCoverage();
							bc.setFromRangeText(coverageBiblical);
							break;
						}
					}
				}
			}
			// Otherwise the new page takes the range and joins the last matching part; with no
			// matching part it is discarded.
			if(!found) {
				NTMSSDocument.DocPart.Page.BiblicalCoverage bc = p.addBiblicalCoverage();
				bc.setFromRangeText(coverageBiblical);
				if(dp!=null) {
					dp.addPage(p);
				}
			}
		}
	}
}
