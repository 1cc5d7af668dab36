/*
 * Loads, saves and deletes the page rows of a document together with the image surrogates,
 * internal transcriptions and verse index rows (BIBLICALCONTENT) tied to each page. Static lookups
 * fill a scratch Page with DOCUMENTID, PAGEID and other values, then run templated SQL whose
 * {NAME} placeholders name those values. Extra rows reach addChild, which sorts them by
 * SURROGATETYPE into the images, trans and verseHashes fields. Verse hashes feed
 * getBiblicalContent, and saveBiblicalContent rewrites both the BIBLICALCONTENT rows and the
 * INDEXSTRINGORIG column. Transcriptions are read from a versioned file repository and scanned for
 * <ab n="..."> tags to derive verse lists, while toFormattedXML and toFormattedJSON render
 * whatever state has been loaded.
 */
package org.lanvolor.community.projects.ntmss.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.lanvolor.data.DataObject;
import org.lanvolor.repo.VersionedRepo;
import org.lanvolor.sword.keys.ListKey;
import org.lanvolor.sword.keys.VerseKey;
import org.lanvolor.utils.HTTPUtils;
import org.lanvolor.utils.Utils;

/**
 * One instance is one PAGE row keyed by DOCUMENTID and PAGEID, plus the child records gathered by
 * addChild; most writers build a fresh Page as a parameter carrier, so this object's loaded fields
 * are left untouched.
 */
public class Page extends DataObject<Page> {

	private static final long serialVersionUID = 6082355842085914035L;
	private static String transServiceURL=null;
	private static String viewerURL;
	private static String dbType;
	static {
		dbType = Utils.getSysConfig().getProperty("DBType", "MySQL");
		// The transcript service address is built once per class load: a trailing slash is added
		// when missing, then "transcript/get/" is appended, so a base ending in "api" becomes
		// "api/transcript/get/".
		transServiceURL= Utils.getSysConfig().getProperty("VMRAPIBaseURL");
		if(!transServiceURL.endsWith("/")) transServiceURL=transServiceURL+"/";
		transServiceURL=transServiceURL+"transcript/get/";
		// The viewer base also gets a trailing slash so that toFormattedXML can append
		// "modules/papyri/..." directly.
		viewerURL= Utils.getSysConfig().getProperty("VMRBaseURL","http://ntvmr.example/");
		if(!viewerURL.endsWith("/")) viewerURL=viewerURL+"/";
	}
	
	
		
	public int		contentAccessLevel=0; //User access level for images and surrogate links
	
	
	public boolean	persistIndex=false;
		
	/**
	 * Filled by addChild from rows whose SURROGATETYPE is "image", in the order the query returns
	 * them.
	 */
	Vector<Surrogate.SurrogateImage>			images=new Vector<Surrogate.SurrogateImage>();
	/**
	 * Only addChild adds to this list, and only while it is empty, so it holds at most one
	 * transcription link.
	 */
	Vector<Surrogate.SurrogateTranscription>	trans=new Vector<Surrogate.SurrogateTranscription>();
	/**
	 * Verse hash numbers from "bc" rows with a non-zero VERSE, plus whatever addVerses appends;
	 * duplicates are kept, and getBiblicalContent sorts a copy.
	 */
	ArrayList<Integer>				verseHashes=new ArrayList<Integer>();
	/**
	 * Set from the INDEXERID of the first "bc" row that carries a non-zero verse; later rows do
	 * not overwrite it.
	 */
	String							indexerID=null;
	
	

	/**
	 * Remove a page from the database including page associations, surrogates etc.
	 * @param documentID
	 * @param pageID
	 */
	public static int deletePage(int documentID, int pageID) {
		// The scratch page only supplies DOCUMENTID and PAGEID to the placeholders of each DELETE
		// statement.
		Page p=new Page();
		p.setDocumentID(documentID);
		p.setPageID(pageID);
		int retVal=0;
		// The five statements run in array order and retVal is overwritten each time, so the
		// caller gets the result of the last one, the SHELFINSTANCEPAGES delete, not a total.
		for(int i=0; i<DELETE.length; i++) retVal=p.executeSQL(DELETE[i]);
		return retVal;
	}
	
	public int save(Page obj) {
		// The composite key DOCUMENTID plus PAGEID identifies the row that super.save writes into
		// the PAGE table.
		String[] keyCols=new String[] {"DOCUMENTID","PAGEID"};
		return super.save(obj, "PAGE", keyCols);
	}
	
	
	
	/**
	 * Create a new page in the database based on the page dataset
	 */
	public Page saveNew() {
		saveNew("PAGE");
		// The returned object comes from lookupThis on the PAGE table, not this instance.
		return lookupThis("PAGE");
	}
	
	
	/**
	 * Pages matching a facet filter, returned with their image, transcription and verse rows
	 * attached through the same SURROGATETYPE rows that addChild sorts.
	 */
	public static Page[] searchPages(Document.SearchFilter searchFilter) {

		
		Page p=new Page();
		StringBuffer facetSearchSQL=new StringBuffer();
		// Writes the filter select into facetSearchSQL, with p handed in as the object that the
		// query is run against.
		Document.buildFilterSelect(true, p, facetSearchSQL, searchFilter);

		
		StringBuffer sql = new StringBuffer(SEARCHBYBIBLICALCONTENT_A);
		// The same filter fragment is spliced into each of the three UNION branches (image, trans,
		// bc) so each branch draws from the same set of candidate pages.
		sql.append(facetSearchSQL);	//Filter A
		sql.append(SEARCHBYBIBLICALCONTENT_B);
		sql.append(facetSearchSQL);	//Filter B
		sql.append(SEARCHBYBIBLICALCONTENT_C);
		sql.append(facetSearchSQL);	//Filter C
		sql.append(SEARCHBYBIBLICALCONTENT_D);
		
		
		// Only the first element of the parsed list is used; for "mat.1-2; mark.3" the bounds come
		// from the mat.1-2 range alone.
		if(searchFilter.biblicalContent!=null) {						//Verse related search
			VerseKey vk=new VerseKey("gen.1.1");
			ListKey range = vk.ParseVerseList(searchFilter.biblicalContent, vk.toString(), true);
			// When nothing parses, vk stays at gen.1.1 and both VERSEMIN and VERSEMAX come from
			// that key.
			if(range.getCount()>0) vk=range.getElement(0);
			p.setIntValue("VERSEMIN",vk.getLowerBound().getHashNumber()); 	//Set the min-verse in search query  
			p.setIntValue("VERSEMAX",vk.getUpperBound().getHashNumber()); 	//Set the max-verse in search query 
		}

		// DOCUMENTID and PAGEID are passed as the key columns for the result rows.
		List<Page> rows=p.getDataSet(sql.toString(),new String[] {"DOCUMENTID","PAGEID"});
		return rows.toArray(new Page[] {});
	}
	
	
	
	
	/**
	 * Loads every page of a document; with includeSurrogates false the LOOKUP query joins only
	 * verse ("bc") rows, with true two queries run and their results are combined.
	 */
	public static Page[] getPages(int documentID, boolean includeSurrogates) {
		// Start time for the debug timing; the elapsed nanoseconds are divided by 1,000,000 to log
		// milliseconds, e.g. 2,500,000 ns logs 2.5ms.
		long stTime=System.nanoTime();
		Page.logger.debug("Pages.getPages("+documentID+", "+includeSurrogates+")");
		Page d = new Page();
		String sql = LOOKUP;
		// LOOKUPWITHSURROGATES1 yields one row per page with shelf, institution and feature counts
		// but no surrogate rows.
		if(includeSurrogates) sql=LOOKUPWITHSURROGATES1;
		d.setDocumentID(documentID);
		String[] keys=new String[] {"DOCUMENTID","PAGEID"};
		List<Page> pages = d.getDataSet(sql, keys);
		if(includeSurrogates) {
			// The second query returns the image, trans and bc rows for the whole document and is
			// given the page list from the first query as its third argument, so those rows land
			// with the already-loaded pages.
			d.getDataSet(LOOKUPWITHSURROGATES2,keys,pages);
		}
		Page.logger.debug("Pages.getPages("+documentID+", "+includeSurrogates+") finished in " + ((System.nanoTime()-stTime)/1000000.0)+"ms");
		return pages.toArray(new Page[] {});
	}

	
	/**
	 * Loads pages with only their verse rows; the LEFT JOIN keeps pages that have no verse rows at
	 * all.
	 */
	public static Page[] getPagesBCOnly(int documentID) {
		long stTime=System.nanoTime();
		Page.logger.debug("Pages.getPagesBCOnly("+documentID+")");
		Page d = new Page();
		String sql = LOOKUPBCONLY;
		d.setDocumentID(documentID);
		String[] keys=new String[] {"DOCUMENTID","PAGEID"};
		List<Page> pages = d.getDataSet(sql, keys);
		Page.logger.debug("Pages.getPagesBCOnly("+documentID+") finished in " + ((System.nanoTime()-stTime)/1000000.0)+"ms");
		return pages.toArray(new Page[] {});
	}

	/**
	 * Sorts the elements from the LOOKUPWITHSURROGATES query into their corresponding element types.
	 */
	public void addChild(Page child) {

		// The type is trimmed before comparison so that padded values still match "image" or "bc".
		String surType=child.getStringValue("SURROGATETYPE");
		surType=surType.trim();
		
		// Image rows become SurrogateImage objects holding a back-reference to this page; rows of
		// other types fall through.
		if("image".equals(surType))
			images.add(new Surrogate.SurrogateImage(	child.getIntValue("INSTITUTIONID"),
											child.getStringValue("SURROGATEID"), 
											this, 
											child.getStringValue("SURROGATEURI"), 
											child.getStringValue("WEBFRIENDLYURL"), 
											child.getStringValue("THUMBNAILURI"), 
											child.getIntValue("DISTRIBUTIONLICENSEID"), 
											child.getIntValue("PROTECTLEVEL"),
											child.getStringValue("ATTRIBUTION"),
											child.getStringValue("USERID"),
											child.getIntValue("SHELFID"),
											child.getStringValue("SHELFNUMBERPARTID")));
		// Verse rows with VERSE 0 add no verse and leave indexerID unset.
		if("bc".equals(surType)) {
			int v=child.getIntValue("VERSE");
			if(v!=0) {
				verseHashes.add(child.getIntValue("VERSE"));
				if(indexerID==null) indexerID=child.getStringValue("INDEXERID");
			}
		}
		
		// Tested on every child row, not only "trans" rows: the first row whose
		// INTERNALTRANSCRIPTION count is above 0 creates the single link; e.g. document 10001,
		// page 20 gives transServiceURL + "?docid=10001&pageID=20&format=xhtml".
		if(trans.size()==0 && child.getIntValue("INTERNALTRANSCRIPTION")>0) {
			trans.add(new Surrogate.SurrogateTranscription(0, "00", this, transServiceURL+"?docid="+child.getIntValue("DOCUMENTID")+"&pageID="+child.getIntValue("PAGEID")+"&format=xhtml", child.getStringValue("USERID")));
		}
		
		// The row is still passed to the base class after sorting it into the typed lists.
		super.addChild(child);
	}
	
	/**
	 * True when any stored verse hash lies within the inclusive bounds of the key; for a range key
	 * with bounds hashing to 100 and 110, a page holding 105 matches and one holding 111 does not.
	 */
	public boolean contains(VerseKey verses) {
		int min=0,max=0;
		if(verses.isBoundSet()) {
			min=verses.getLowerBound().getHashNumber();
			max=verses.getUpperBound().getHashNumber();
		}
		else min=max=verses.getHashNumber();
		
		for(int v : verseHashes) {
			if(v>=min && v<=max) return true;
		}
		return false;
	}
	
	
	/**
	 * An institutionID of -1 selects the pages that have no institution linked through their
	 * shelves, per the LOOKUPBYINST condition.
	 */
	public static Page[] getPagesAtInstitution(int documentID, int institutionID) {
		Page 	d 	= new Page();
		String 	sql = LOOKUPBYINST;
		d.setDocumentID(documentID);
		d.setValue("INSTITUTIONID", institutionID);
		List<Page> pages = d.getDataSet(sql,new String[] {"DOCUMENTID","PAGEID"});
		return pages.toArray(new Page[] {});
	}
	

	/**
	 * Loads one page with its image, transcription and verse rows; returns null when no row
	 * matches.
	 */
	public static Page getPage(int documentID, int pageID) {
		Page d = new Page();
		String sql = LOOKUPSINGLEWITHSURROGATES;
		d.setDocumentID(documentID);
		d.setPageID(pageID);
		List<Page> pages = d.getDataSet(sql, new String[] {"DOCUMENTID","PAGEID"});
		return pages.size()>0?pages.get(0):null;
	}

	/**
	 * Neighbour pages are found by PAGEID order, not SORTORDER; the ID found is then fully
	 * reloaded through getPage.
	 */
	public Page getPreviousPage() {
		Page d = new Page();
		String sql = "SELECT MAX(PAGEID) PP FROM PAGE WHERE DOCUMENTID={DOCUMENTID} AND PAGEID<{PAGEID}";
		d.setDocumentID(getDocumentID());
		d.setPageID(getPageID());
		List<Page> pages = d.getDataSet(sql);
		return pages.size()>0?getPage(getDocumentID(), pages.get(0).getIntValue("PP")):null;
	}
	public Page getNextPage() {
		Page d = new Page();
		String sql = "SELECT MIN(PAGEID) PP FROM PAGE WHERE DOCUMENTID={DOCUMENTID} AND PAGEID>{PAGEID}";
		d.setDocumentID(getDocumentID());
		d.setPageID(getPageID());
		List<Page> pages = d.getDataSet(sql);
		return pages.size()>0?getPage(getDocumentID(), pages.get(0).getIntValue("PP")):null;
	}

	public int getDocumentID() {
		return getIntValue("DOCUMENTID");
	}
	public void setDocumentID(int val) {
		setIntValue("DOCUMENTID", val);
	}
	public int getPageID() {
		return getIntValue("PAGEID");
	}
	/**
	 * Setting the page ID also seeds SORTORDER when it is empty, zero-padded to five digits, so 42
	 * gives "00042"; an existing sort order is kept.
	 */
	public void setPageID(int val) {
		setIntValue("PAGEID", val);
		if(getSortOrder()==null || getSortOrder().length()<1) setSortOrder(String.format("%05d", val));
	}
	
	/**
	 * Each call returns a new array snapshot of the list.
	 */
	public Surrogate.SurrogateImage[] getSurrogateImages() {
		return images.toArray(new Surrogate.SurrogateImage[] {});
	}
	public Surrogate.SurrogateTranscription[] getSurrogateTranscriptions() {
		return trans.toArray(new Surrogate.SurrogateTranscription[] {});
	}
	/**
	 * Appends raw values without sorting or removing duplicates; the untyped list must hold
	 * Integer hash numbers.
	 */
	public void addVerses(List verses) {
		verseHashes.addAll(verses);
	}
	public Integer[] getVerses() {
		return verseHashes.toArray(new Integer[] {});
	}
	
	public String getIndexerID() {
		return indexerID;
	}
	

	/**
	 * Returns the verses recorded for the current page as a list key string in short range notation.
	 * Note: The stored INDEXSTRINGORIG text is used when present; otherwise the text is built
	 *       from the verses of the BIBLICALCONTENT table.
	 */
	
	public String getBiblicalContent() {
		// This overload always recomputes, while the XML and JSON writers pass false to reuse the
		// cached text.
		return getBiblicalContent(true);
	}
	
	/**
	 * Written by getBiblicalContent; nothing clears it when verseHashes or INDEXSTRINGORIG change,
	 * so only skipCache true guarantees fresh text.
	 */
	String cachedBiblicalContent=null;
	
	public String getBiblicalContent(boolean skipCache) {
		// The versification ID comes from the V11N column that the lookup queries select from
		// DOCUMENT.
		String v11nid=getV11n();
		if(cachedBiblicalContent==null || skipCache) {
			// A non-blank stored INDEXSTRINGORIG wins and is returned trimmed; verse hashes are
			// only consulted when it is blank or null.
			if(getIndexStringOrig()!=null && getIndexStringOrig().trim().length()>0) {
				cachedBiblicalContent=getIndexStringOrig().trim();
			}
			else {
				ListKey lk=new ListKey();
				VerseKey v=new VerseKey();
				v.setIntros(true);
				if(v11nid!=null) v.setVersificationSystem(v11nid);			
				VerseKey running=null;
				VerseKey nextInSequence=null;
				
				// getVerses returns a copy, so sorting it leaves verseHashes in its original
				// order.
				Integer[] verses=getVerses();
				Arrays.sort(verses);
				
				// Merges runs of consecutive verses into ranges: nextInSequence is the key
				// expected after the last verse taken, stepped with increment so adjacency follows
				// the versification, not hash+1; for mat.1.1, mat.1.2, mat.1.3 and mat.1.5 this
				// yields mat.1.1-3 and then mat.1.5.
				for(int i : verses) {
					v.setHashNumber(i);
					// A verse that is not the expected next one closes the current range and
					// forces a new one to start below.
					if(nextInSequence!=null && !v.equals(nextInSequence)) {
							lk.add(running);
						nextInSequence=null;
					}
					if(nextInSequence==null) { 
						nextInSequence=new VerseKey();
						nextInSequence.setIntros(true);
						if(v11nid!=null) nextInSequence.setVersificationSystem(v11nid);
						nextInSequence.setHashNumber(i);	//Set the next sequence
						running=new VerseKey();
						running.setIntros(true);
						if(v11nid!=null) running.setVersificationSystem(v11nid);
						// A new range starts at the current verse; its upper bound is extended on
						// each verse that continues the run.
						running.setLowerBound(v);
					}
					if(v.equals(nextInSequence)) running.setUpperBound(v);
					// The expected key always advances by one verse, including right after a new
					// range begins.
					nextInSequence.increment();
				}
				// The final open range is added after the loop; with no verses nothing is added
				// and the text comes from an empty list.
				if(running!=null) {
					lk.add(running);
				}
				cachedBiblicalContent=lk.getShortRangeText();
			}
		}
		return cachedBiblicalContent;
	}
	
	public ListKey getIndexContent() {
		String v11nid=getV11n();
		// getBiblicalContent() recomputes rather than using the cache, so this reflects the
		// current stored text or verses.
		String bc=getBiblicalContent();
		return parseIndexContent(bc,v11nid);
	}
	public boolean getNoIdx() {
		// NOIDX, COMMTXT and LEXTXT are feature counts selected by the lookup queries; any count
		// above 0 sets the flag.
		return getIntValue("NOIDX")>0;
	}
	public boolean isCommentaryText() {
		return getIntValue("COMMTXT")>0;
	}
	
	public boolean isLectionaryText() {
		return getIntValue("LEXTXT")>0;
	}
	/**
	 * Joins the page's LectionaryIndex features and then its LectionIndex features with "; "; the
	 * second value follows after a space for the first kind and in parentheses for the second, so
	 * "A"/"B" and "C"/"D" give "A B; C (D)".
	 */
	public String getLectionaryText() {
		String text="";
		for(Feature f : Feature.getFeatures(getDocumentID(), getPageID(), "LectionaryIndex")) {
			if(text.length()>0) text+="; ";
			text+=f.getStringVal1();
			if(f.getStringVal2()!=null && f.getStringVal2().length()>0) text+=" "+f.getStringVal2();
		}
		for(Feature f : Feature.getFeatures(getDocumentID(), getPageID(), "LectionIndex")) {
			if(text.length()>0) text+="; ";
			text+=f.getStringVal1();
			if(f.getStringVal2()!=null && f.getStringVal2().length()>0) text+=" ("+f.getStringVal2()+")";
		}
		return text;
	}
	
	/**
	 * Returns the first matching feature, or null when the page has none with this code.
	 */
	public Feature getFeature(String featureCode) {
		Feature[] f=Feature.getFeatures(getDocumentID(), getPageID(), featureCode);
		return f.length>0?f[0]:null;
	}
	public Feature[] getFeatures() {
		return getFeatures(null);
	}
	public Feature[] getFeatures(String featureCode) {
		return Feature.getFeatures(getDocumentID(), getPageID(), featureCode);
	}
	

	/**
	 * Delete all biblical content for that page in the database (used when reindexing or removing index information)
	 */
	public int deleteBiblicalContent() {
		// A fresh page carries the keys and the blank index text, so this object's loaded verses
		// and cached text are not changed.
		Page p=new Page();
		p.setDocumentID(getDocumentID());
		p.setPageID(getPageID());
		p.setIndexStringOrig("");

		// INDEXSTRINGORIG is blanked first, then the BIBLICALCONTENT rows are deleted; only the
		// delete's result is returned.
		p.executeSQL(UPDATE_PAGE_BIBLICAL_CONTENT_ORIG);
		return p.executeSQL(CLEAR_PAGE_BIBLICAL_CONTENT);
	}

	public String saveBiblicalContentFromTranscription(String transcription, String userID) throws Exception {
		// A testament of -1 means no testament is forced on the parsed keys.
		return saveBiblicalContentFromTranscription(transcription, userID, -1);

	}

	
	public ListKey getIndexContentFromTranscription() throws Exception {
		return getIndexContentFromTranscription(true);
	}
	public ListKey getIndexContentFromTranscription(boolean includeEmptyVerses) throws Exception {
		String t=getTranscription();
		ListKey ic = getIndexContent();		
		String v11nid=getV11n();
		// Testament defaults to 2 when the page has no index content; otherwise it is taken from
		// the first indexed element.
		int testament=2;
		if(ic.getCount()>0) testament=ic.getElement(0).getTestament(); 
		ic=null;
		
		try {				
			// The index content is fetched again here, because getIndexContentFromTranscription
			// moves the position of the list it is given while resolving book-only entries.
			ic = getIndexContentFromTranscription(t, testament, v11nid, getIndexContent(),includeEmptyVerses);
		} catch(Exception e) {
			// Any failure is rethrown with the document and page IDs added to the message.
			throw new Exception("Failed retrieving index content for docID: "+getDocumentID()+"; pageID: "+getPageID()+"; "+e);
		}
		return ic;
		
	}

	
	/**
	 * Scans the transcription text for each "<ab " tag, reads its n attribute and parses it into a
	 * VerseKey; tags without a closing ">" or an n attribute are skipped, and a null transcription
	 * yields an empty list.
	 */
	public static ListKey getIndexContentFromTranscription(String transcription, int testament, String v11nid, ListKey ic, boolean includeEmptyVerses) throws Exception {
		ListKey lk=new ListKey();
		if(transcription==null) return lk;
		boolean emptyAB=false;
		int offset=transcription.indexOf("<ab ");
		
		while(offset>-1) {
			int end=transcription.indexOf(">", offset);
			if(end>-1) {
				String tag=transcription.substring(offset,end+1);
				int n=tag.indexOf(" n=\"");
				if(n>-1) {
					// Moves past ` n="` to the first character of the value; the closing quote is
					// searched from the character after that.
					n+=4;
					int e=tag.indexOf("\"",n+1);
					if(e>-1) {
						// An ab counts as empty when no "<w" follows it anywhere, or when the next
						// "<w" comes after the next "<ab "; e.g. the last ab of a text with no
						// later word is empty.
						int nextAB=transcription.indexOf("<ab ", offset+1);
						int nextW=transcription.indexOf("<w", offset+1);
						emptyAB=nextW<0 || (nextW>nextAB && nextAB>-1);
						String bkv=tag.substring(n, e);
						
						
						VerseKey vk=new VerseKey();
						vk.setIntros(true);
						if(v11nid!=null) vk.setVersificationSystem(v11nid);
						if(testament!=-1) vk.setTestament(testament);
						
						// For values starting with "B" or "b", the digits right after the letter
						// are the book number, so "B25..." gives book 25; the testament is then
						// copied from the first indexed element with that book so the value is not
						// read in the wrong testament.
						if(bkv.toUpperCase().startsWith("B")) {	//Special processing for book only entries
							String b="";
							for(int i=1; i<bkv.length(); i++) {
								if(Character.isDigit(bkv.charAt(i))) b+=bkv.charAt(i);
								else break;
							}
							if(b.length()>0 && ic!=null) {
								int book=Integer.parseInt(b);
								// Walks ic from position 1 until popError reports the end; ic's
								// position is left wherever the walk stops.
								ic.setPosition(1);
								while(ic.popError()==0) {
									if(new VerseKey(ic).getBook()==book) {
										vk.setTestament(new VerseKey(ic).getTestament()); 	//This was assigned from the indexed content (avoid mixing NT and OT!)
										break;
									}
									ic.increment();
								}
							}
						}
						
						// A value VerseKey cannot parse aborts the whole scan with an exception
						// naming the value.
						try { vk.setText(bkv);
						}
						catch(Exception ex) { throw new Exception("Failed to parse: "+bkv+" from transcription."); }
						// Empty abs are kept only when includeEmptyVerses is true.
						if(!emptyAB || includeEmptyVerses) lk.add(vk);
					}
				}
			}
			// The search resumes one character after the current tag, so every "<ab " occurrence
			// is visited once.
			offset=transcription.indexOf("<ab ", offset+1);
		}
		return lk;
	}

	
	/**
	 * The overloads default to the shared transcription (no user), the latest version, and no
	 * endorsed-project fallback.
	 */
	public String getTranscription() { return getTranscription(null,null, false); }
	public String getTranscription(String userID) {	return getTranscription(userID,null, false);	}
	public String getTranscription(String userID, String versionHash) {	return getTranscription(userID,versionHash, false);	}
	public String getTranscription(String userID, String versionHash, boolean includeEndorsed) {
		return Page.getTranscription(getDocumentID(), getPageID(),userID,versionHash, includeEndorsed);
	}
	
	/**
	 * Builds the repository path "docID/pageID.xml", or "docID/initial/userID/pageID.xml" for a
	 * non-blank user; document 10001, page 20, user "u" gives "10001/initial/u/20.xml".
	 */
	public static String getTranscription(int docID, int pageID, String userID, String versionHash, boolean includeEndorsed) {
		String path=Integer.toString(docID)+"/";
		if(userID!=null && userID.trim().length()>0) path+="initial/"+userID+"/";
		path=path+Integer.toString(pageID)+".xml";
		StringBuffer transcription = VersionedRepo.getFile(path, userID, versionHash);
		// When nothing was found and endorsed copies are allowed, each project in the
		// "|"-separated TranscriptionIncludeProjects setting is tried; the HashSet removes
		// duplicates but leaves the order unspecified, and the first non-empty file wins.
		if(transcription==null && includeEndorsed) {
			String transcriptionIncludeProjects=Utils.getSysConfig().getProperty("TranscriptionIncludeProjects","");
			Set<String> endorsedProjects=new HashSet<String>(Arrays.asList(transcriptionIncludeProjects.split("\\|")));			
			for(String ep : endorsedProjects) {
				path=Integer.toString(docID)+"/";
				path=path+"initial/"+ep+"/";
				path=path+Integer.toString(pageID)+".xml";
				transcription = VersionedRepo.getFile(path,ep, versionHash);
				if(transcription!=null && transcription.length()>0) break;
			}
		}
		
		// The page is loaded on every call, even when no transcription was found, and is passed to
		// fixTranscription with the text.
		Page p = getPage(docID, pageID);
		return transcription==null?null:Transcription.fixTranscription(transcription.toString(),p);
	}
	
	
	
	
	
	public String saveBiblicalContentFromTranscription(String transcription, String userID, int testament) throws Exception {
		String v11nid=getV11n();
		// Empty abs are excluded; when no verses are found, null is returned and the stored index
		// is left as it was.
		ListKey verses=getIndexContentFromTranscription(transcription, testament, v11nid, getIndexContent(),false);
		if(verses.getCount()>0) return saveBiblicalContent(verses, userID);
		return null;

	}
	
	
	
	public static ListKey parseIndexContent(String indexContent, String v11nid) {
		Page.logger.debug("saving Biblical Content: "+indexContent);
		// The parser starts at "mat", and its text is passed as the default key to ParseVerseList.
		VerseKey parser=new VerseKey("mat");
		parser.setIntros(true);
		Page.logger.debug("v11nid: "+v11nid);
		// A null versification ID leaves the parser's default versification in place.
		if(v11nid!=null) parser.setVersificationSystem(v11nid);
		// A text the parser rejects gives an empty list, as a text without references does.
		ListKey listKey=new ListKey();
		Page.logger.debug("after v11nset");
		try {
			listKey = parser.ParseVerseList(indexContent, parser.toString(), true);
		} catch(Exception e) {
			e.printStackTrace();
		}
		Page.logger.debug("listkey: "+listKey.getShortRangeText());
		return listKey;
	}

	/**
	 * Parses free text into a verse list using the page's versification, then stores it through
	 * the ListKey overload.
	 */
	public String saveBiblicalContent(String indexContent, String userID) {
		String v11nid=getV11n();
		ListKey listKey=parseIndexContent(indexContent,v11nid);
		Page.logger.debug("listkey: "+listKey.getShortRangeText());
		return saveBiblicalContent(listKey, userID);
	}

	/**
	 * Replaces the page's index: existing rows and INDEXSTRINGORIG are cleared first, one
	 * BIBLICALCONTENT row is inserted for each position the list visits, and the list's short
	 * range text is then written back to INDEXSTRINGORIG and returned.
	 */
	public String saveBiblicalContent(ListKey biblicalContent, String userID) {
		Page.logger.debug("saving Biblical Content: "+biblicalContent.getShortRangeText());
		deleteBiblicalContent();
		biblicalContent.setPosition(1);
		while(biblicalContent.popError()==0) {
			VerseKey vk=new VerseKey(); 
			vk.setIntros(true);
			String v11nid=getV11n();
			Page.logger.debug("v11nid: "+v11nid);
			if(v11nid!=null) vk.setVersificationSystem(v11nid);
			// Copying into a fresh key with the page's versification makes getHashNumber use that
			// versification rather than the list's.
			vk.copyFrom(biblicalContent);
			addBiblicalContent(vk.getHashNumber(), userID);
			biblicalContent.increment();
		}

		// The list has been walked to its end here; its short range text is taken after the loop
		// and becomes the stored plain-text index.
		String parsedShortRangeText = biblicalContent.getShortRangeText(); 
		
		Page p=new Page();	//Update plaintext content of indexing
		p.setDocumentID(getDocumentID());
		p.setPageID(getPageID());
		p.setIndexStringOrig(parsedShortRangeText);
		p.executeSQL(UPDATE_PAGE_BIBLICAL_CONTENT_ORIG);
		
		return parsedShortRangeText;
	}
	
	/**
	 * Inserts a single verse row for this page; the existing rows are not checked for duplicates.
	 */
	public void addBiblicalContent(int verseHash, String userID)  {
		Page p=new Page();
		p.setDocumentID(getDocumentID());
		p.setPageID(getPageID());
		p.setIntValue("VERSE", verseHash);
		p.setValue("USERID", userID);
		p.executeSQL(INSERT_PAGE_BIBLICAL_CONTENT);
	}
	
	
	/**
	 * Inserts an image surrogate row for this page through INSERT ... SELECT so the surrogate ID
	 * can be computed in SQL when none is given.
	 */
	public void addSurrogateImage(Surrogate.SurrogateImage surrogateImage) {
		Page filter=new Page();		

		String INSERT_IMAGE="INSERT INTO SURROGATEIMAGE (DOCUMENTID, PAGEID, INSTITUTIONID, SURROGATEID, SURROGATEURI, SHELFID, " +
				"WEBFRIENDLYURL, THUMBNAILURI, DISTRIBUTIONLICENSEID, PROTECTLEVEL, ATTRIBUTION, USERID) " +
				"select {DOCUMENTID}, {PAGEID}, {INSTITUTIONID}, ";
		// Without a surrogate ID, the next one is the highest numeric ID on the page plus 10: 10
		// for the first image, 30 when 10 and 20 exist.
		INSERT_IMAGE+=(surrogateImage.surrogateID!=null?"{SURROGATEID}":"(SELECT COALESCE(MAX(CAST(SURROGATEID AS SIGNED)),0)+10 FROM SURROGATEIMAGE WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID})")+", ";
		INSERT_IMAGE+="{SURROGATEURI}, {SHELFID}, {WEBFRIENDLYURL}, {THUMBNAILURI}, {DISTRIBUTIONLICENSEID}, {PROTECTLEVEL}, {ATTRIBUTION}, {USERID}";
		// The HSQLDB branch adds a one-row VALUES table as FROM clause for the SELECT.
		if("HSQLDB".equals(dbType)) INSERT_IMAGE+=" from (VALUES(0))";
		
		filter.setDocumentID(getDocumentID());
		filter.setPageID(getPageID());
		filter.setIntValue("INSTITUTIONID",surrogateImage.institutionID);
		filter.setValue("SURROGATEID",surrogateImage.surrogateID);
		filter.setValue("SURROGATEURI",surrogateImage.url);
		filter.setValue("SHELFID",surrogateImage.shelfID);
		filter.setValue("WEBFRIENDLYURL",surrogateImage.webFriendlyURL);
		filter.setValue("THUMBNAILURI",surrogateImage.thumbURL);
		filter.setIntValue("DISTRIBUTIONLICENSEID",surrogateImage.distributionLicenseID);
		filter.setIntValue("PROTECTLEVEL",surrogateImage.protectLevel);	
		filter.setValue("ATTRIBUTION",surrogateImage.attribution);
		filter.setValue("USERID",surrogateImage.userID);
				
		filter.executeSQL(INSERT_IMAGE);
	}

	/**
	 * Deletes one image surrogate row matched by document, page and surrogate ID.
	 */
	public void removeSurrogateImage(String surrogateID)  {
		Page p=new Page();
		String DELETE_SURROGATE_IMAGE = "DELETE FROM SURROGATEIMAGE WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID} AND SURROGATEID={SURROGATEID}";
		p.setDocumentID(getDocumentID());
		p.setPageID(getPageID());
		p.setValue("SURROGATEID", surrogateID);
		p.executeSQL(DELETE_SURROGATE_IMAGE);
	}
	
	public String getFolioNumber() {
		return getStringValue("FOLIONUMBER");
	}
	public void setFolioNumber(String val) {
		setValue("FOLIONUMBER",val);
	}

	public String getIndexStringOrig() {
		return getStringValue("INDEXSTRINGORIG");
	}
	public void setIndexStringOrig(String val) {
		setValue("INDEXSTRINGORIG",val);
	}

	public String getSortOrder() {
		return getStringValue("SORTORDER");
	}
	public void setSortOrder(String val) {
		setValue("SORTORDER",val);
	}
	
	
	/**
	 * Return the versification system of this page (based on the DOCUMENT table)
	 */

	public String getV11n() {
		return getStringValue("V11N");
	}
	
	public String getFolioNumberAlt1() {
		return getStringValue("FOLIONUMBERALT1");
	}
	public void setFolioNumberAlt1(String val) {
		setValue("FOLIONUMBERALT1", val);
	}

	/**
	 * Joins the positive shelf IDs with spaces, so shelves 5, 0 and 7 give "5 7"; SECONDSHELFID
	 * and THIRDSHELFID come only from LOOKUPWITHSURROGATES1, and an empty string means no shelf.
	 */
	public String getShelfIDs() {
		String retVal = "";
		if(getFirstShelfID()>0)  retVal+=getFirstShelfID()+" ";
		if(getSecondShelfID()>0) retVal+=getSecondShelfID()+" ";
		if(getThirdShelfID()>0)  retVal+=getThirdShelfID()+" ";
		return retVal.trim();
	}
	public int getFirstShelfID() {
		return getIntValue("FIRSTSHELFID");
	}
	public int getSecondShelfID() {
		return getIntValue("SECONDSHELFID");
	}
	public int getThirdShelfID() {
		return getIntValue("THIRDSHELFID");
	}
	public void setFirstShelfID(int val) {
		setIntValue("FIRSTSHELFID",val);
	}
	
	
	public int getFirstInstitutionID() {
		return getIntValue("FIRSTINSTITUTIONID");
	}
		
	static String FACETSEARCHSQL = 
			"SELECT DISTINCT P.DOCUMENTID, P.PAGEID" +
			" FROM PAGE P  " +

			//Pagination bc table
			"LEFT OUTER JOIN BIBLICALCONTENT T1 " +
				"ON T1.DOCUMENTID=P.DOCUMENTID AND T1.PAGEID=P.PAGEID  " + 
			//Pagination f table
			"LEFT OUTER JOIN FEATURE F1 " +
			"ON F1.DOCUMENTID=P.DOCUMENTID AND F1.PAGEID=P.PAGEID  " + 
				
			//Parent Document table
			"LEFT OUTER JOIN DOCUMENT DOC " +
				"ON DOC.DOCUMENTID=T1.DOCUMENTID " + 

			" WHERE 1=1 ";

	/**
	 * With SEARCHBYBIBLICALCONTENT_B, _C and _D this forms one query around three copies of the
	 * filter; each branch adds a SURROGATETYPE and fills only its own columns with values, the
	 * rest with nulls, so addChild can sort the rows.
	 */
	private static String SEARCHBYBIBLICALCONTENT_A=			
			" SELECT D.*, P.*, TIDBITS.*, (SELECT COUNT(1) FROM TRANSCRIPTIONPAGE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.USERID='') INTERNALTRANSCRIPTION FROM ( " +
			"SELECT X1.*, 'image' as SURROGATETYPE, X2.INSTITUTIONID, X2.SURROGATEID, X2.THUMBNAILURI, X2.SURROGATEURI, X2.SHELFID, " +
			"X2.WEBFRIENDLYURL, X2.DISTRIBUTIONLICENSEID, X2.PROTECTLEVEL, X2.ATTRIBUTION, null as VERSE, null as INDEXERID FROM (";
	private static String SEARCHBYBIBLICALCONTENT_B=
			") X1 JOIN SURROGATEIMAGE X2 ON X1.DOCUMENTID=X2.DOCUMENTID AND X1.PAGEID=X2.PAGEID " +
			" UNION " +
			" SELECT Y1.*, 'trans' as SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null as THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null as WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, null as VERSE, null as INDEXERID FROM " +
			" (";
	private static String SEARCHBYBIBLICALCONTENT_C=		
			") Y1 JOIN TRANSCRIPTIONPAGE Y2 ON Y1.DOCUMENTID=Y2.DOCUMENTID AND Y1.PAGEID=Y2.PAGEID AND Y2.USERID='' UNION " + 
			" SELECT Z1.*, 'bc' as SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null as THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null as WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, Z2.VERSE, Z2.USERID as INDEXERID FROM " +
			" (" ;
	/**
	 * The outer query re-joins DOCUMENT and PAGE and orders by document, page and surrogate so the
	 * rows of one page are adjacent.
	 */
	private static String SEARCHBYBIBLICALCONTENT_D=
			") Z1 JOIN BIBLICALCONTENT Z2 ON Z1.DOCUMENTID=Z2.DOCUMENTID AND Z1.PAGEID=Z2.PAGEID) TIDBITS " +
			"JOIN DOCUMENT D ON D.DOCUMENTID=TIDBITS.DOCUMENTID JOIN PAGE P ON P.DOCUMENTID=TIDBITS.DOCUMENTID AND P.PAGEID=TIDBITS.PAGEID " +
			"    \t\t\t ORDER BY TIDBITS.DOCUMENTID, TIDBITS.PAGEID, TIDBITS.SURROGATEID ";
			
	/**
	 * Page rows plus only the verse ("bc") rows; T1 groups by institution as well, so a page with
	 * shelves at two institutions gives two T1 rows.
	 */
	private static String LOOKUP =												
			"SELECT P.*, (SELECT MAX(V11N) FROM DOCUMENT v WHERE v.DOCUMENTID=P.DOCUMENTID) V11N, " +
			"T1.FIRSTSHELFID, T1.FIRSTINSTITUTIONID, SUR.*, (SELECT COUNT(1) FROM TRANSCRIPTIONPAGE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.USERID='') INTERNALTRANSCRIPTION, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='CommentaryText') COMMTXT, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND (d.FEATURECODE='LectionaryIndex' OR d.FEATURECODE='LectionIndex')) LEXTXT, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='NoIdx') NOIDX " +
			"FROM ( " +
			"SELECT S1.DOCUMENTID, S1.PAGEID, S3.INSTITUTIONID FIRSTINSTITUTIONID, min(S2.SHELFID) as FIRSTSHELFID FROM PAGE S1 LEFT OUTER JOIN SHELFINSTANCEPAGES S2 ON (S1.DOCUMENTID=S2.DOCUMENTID and S1.PAGEID=S2.PAGEID) LEFT OUTER JOIN SHELFINSTANCE S3 ON (S3.SHELFID=S2.SHELFID) WHERE S1.DOCUMENTID={DOCUMENTID} GROUP BY DOCUMENTID,PAGEID,INSTITUTIONID " + 
			") T1 " +	
			"JOIN PAGE P ON (T1.DOCUMENTID=P.DOCUMENTID and T1.PAGEID=P.PAGEID) " +	
			"LEFT OUTER JOIN (" +
			" SELECT DOCUMENTID, PAGEID, 'bc' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null AS WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, VERSE, S4.USERID as INDEXERID FROM BIBLICALCONTENT S4 WHERE DOCUMENTID={DOCUMENTID} ) SUR " +
			"ON T1.DOCUMENTID = SUR.DOCUMENTID AND T1.PAGEID = SUR.PAGEID " +
			"ORDER BY P.SORTORDER, SURROGATEID";
	
	
	private static String LOOKUPWITHSURROGATES =												
			"SELECT P.*, (SELECT MAX(V11N) FROM DOCUMENT v WHERE v.DOCUMENTID=P.DOCUMENTID) V11N, " +
			"T1.FIRSTSHELFID, T1.FIRSTINSTITUTIONID, SUR.*, (SELECT COUNT(1) FROM TRANSCRIPTIONPAGE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.USERID='') INTERNALTRANSCRIPTION, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='CommentaryText') COMMTXT " +
			", (SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND (d.FEATURECODE='LectionaryIndex' OR d.FEATURECODE='LectionIndex')) LEXTXT, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='NoIdx') NOIDX " +
			"FROM ( " +
			"SELECT S1.DOCUMENTID, S1.PAGEID, S3.INSTITUTIONID FIRSTINSTITUTIONID, min(S2.SHELFID) as FIRSTSHELFID FROM PAGE S1 LEFT OUTER JOIN SHELFINSTANCEPAGES S2 ON (S1.DOCUMENTID=S2.DOCUMENTID and S1.PAGEID=S2.PAGEID) LEFT OUTER JOIN SHELFINSTANCE S3 ON (S3.SHELFID=S2.SHELFID) WHERE S1.DOCUMENTID={DOCUMENTID} GROUP BY DOCUMENTID,PAGEID,INSTITUTIONID " + 
			") T1 " +	
			"JOIN PAGE P ON (T1.DOCUMENTID=P.DOCUMENTID and T1.PAGEID=P.PAGEID) " +	
			"LEFT OUTER JOIN (" +
			" SELECT DOCUMENTID, PAGEID, 'image' AS SURROGATETYPE, INSTITUTIONID, SURROGATEID, THUMBNAILURI, SURROGATEURI, SHELFID, WEBFRIENDLYURL, DISTRIBUTIONLICENSEID, PROTECTLEVEL, ATTRIBUTION, null as VERSE, null as INDEXERID FROM SURROGATEIMAGE S3 WHERE DOCUMENTID={DOCUMENTID} " +
			"UNION "+
			"SELECT DOCUMENTID, PAGEID, 'trans' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null as WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, null as VERSE, null as INDEXERID FROM TRANSCRIPTIONPAGE S4 WHERE DOCUMENTID={DOCUMENTID} AND USERID='' " +
			"UNION " +
			"SELECT DOCUMENTID, PAGEID, 'bc' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null AS WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, VERSE, S4.USERID as INDEXERID FROM BIBLICALCONTENT S4 WHERE DOCUMENTID={DOCUMENTID} ) SUR " +
			"ON T1.DOCUMENTID = SUR.DOCUMENTID AND T1.PAGEID = SUR.PAGEID " +
			"ORDER BY P.SORTORDER, SURROGATEID";
	
	
	/**
	 * One row per page: SECONDSHELFID and THIRDSHELFID are nested minima above the previous one,
	 * so shelves {3, 8, 12, 20} give 3, 8 and 12; no ORDER BY is set.
	 */
	private static String LOOKUPWITHSURROGATES1 =
			"SELECT P.*, (SELECT MAX(V11N) FROM DOCUMENT v WHERE v.DOCUMENTID=P.DOCUMENTID) V11N, " + 
			" (SELECT min(d.SHELFID) FROM SHELFINSTANCEPAGES d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID) as FIRSTSHELFID, " +
			" (SELECT min(d.SHELFID) from SHELFINSTANCEPAGES d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.SHELFID>(SELECT min(e.SHELFID) from SHELFINSTANCEPAGES e WHERE e.DOCUMENTID=P.DOCUMENTID AND e.PAGEID=P.PAGEID)) SECONDSHELFID, " +
			" (SELECT min(d.SHELFID) from SHELFINSTANCEPAGES d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.SHELFID>(SELECT min(e.SHELFID) from SHELFINSTANCEPAGES e WHERE e.DOCUMENTID=P.DOCUMENTID AND e.PAGEID=P.PAGEID AND e.SHELFID>(SELECT min(f.SHELFID) from SHELFINSTANCEPAGES f WHERE f.DOCUMENTID=P.DOCUMENTID AND f.PAGEID=P.PAGEID))) THIRDSHELFID, " +
			" (SELECT min(S3.INSTITUTIONID) FROM SHELFINSTANCEPAGES S2 LEFT OUTER JOIN SHELFINSTANCE S3 ON (S3.SHELFID=S2.SHELFID) WHERE S2.DOCUMENTID=P.DOCUMENTID AND S2.PAGEID=P.PAGEID) as FIRSTINSTITUTIONID, " +
			"(SELECT COUNT(1) FROM TRANSCRIPTIONPAGE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.USERID='') INTERNALTRANSCRIPTION, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='CommentaryText') COMMTXT " +
			", (SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND (d.FEATURECODE='LectionaryIndex' OR d.FEATURECODE='LectionIndex')) LEXTXT, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='NoIdx') NOIDX " +
			"FROM PAGE P WHERE DOCUMENTID={DOCUMENTID}";
	
	/**
	 * Typed image, transcription and verse rows for every page of the document; only shared
	 * transcriptions (empty USERID) are listed.
	 */
	private static String LOOKUPWITHSURROGATES2 =
			"SELECT DOCUMENTID, PAGEID, 'image' AS SURROGATETYPE, INSTITUTIONID, SURROGATEID, THUMBNAILURI, SURROGATEURI, SHELFID, WEBFRIENDLYURL, DISTRIBUTIONLICENSEID, PROTECTLEVEL, ATTRIBUTION, null as VERSE, null as INDEXERID FROM SURROGATEIMAGE S3 WHERE DOCUMENTID={DOCUMENTID} " +
					"UNION "+
					"SELECT DOCUMENTID, PAGEID, 'trans' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null as WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, null as VERSE, null as INDEXERID FROM TRANSCRIPTIONPAGE S4 WHERE DOCUMENTID={DOCUMENTID} AND USERID='' " +
					"UNION " +
					"SELECT DOCUMENTID, PAGEID, 'bc' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null AS WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, VERSE, S4.USERID as INDEXERID FROM BIBLICALCONTENT S4 WHERE DOCUMENTID={DOCUMENTID}";

	/**
	 * Each page row is tagged "bc" and joined to its verse rows, with nulls for the image columns.
	 */
	private static String LOOKUPBCONLY = " SELECT P.*, (SELECT MAX(V11N) FROM DOCUMENT v WHERE v.DOCUMENTID=P.DOCUMENTID) V11N, "+  
		"'bc' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null AS WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, VERSE, S4.USERID as INDEXERID FROM PAGE P LEFT JOIN BIBLICALCONTENT S4 ON S4.DOCUMENTID=P.DOCUMENTID AND S4.PAGEID=P.PAGEID WHERE P.DOCUMENTID={DOCUMENTID}";
	

	/**
	 * Same shape as the document-wide lookups but restricted to one PAGEID in every subquery.
	 */
	private static String LOOKUPSINGLEWITHSURROGATES =												
			"SELECT P.*, T1.FIRSTSHELFID, T1.FIRSTINSTITUTIONID, SUR.*, (SELECT MAX(V11N) FROM DOCUMENT v WHERE v.DOCUMENTID=P.DOCUMENTID) V11N, " +
			"(SELECT COUNT(1) FROM TRANSCRIPTIONPAGE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.USERID='') INTERNALTRANSCRIPTION, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='CommentaryText') COMMTXT " +
			", (SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND (d.FEATURECODE='LectionaryIndex' OR d.FEATURECODE='LectionIndex')) LEXTXT, " + 
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='NoIdx') NOIDX " +
			"FROM ( " +
			"SELECT S1.DOCUMENTID, S1.PAGEID, S3.INSTITUTIONID FIRSTINSTITUTIONID, min(S2.SHELFID) as FIRSTSHELFID FROM PAGE S1 LEFT OUTER JOIN SHELFINSTANCEPAGES S2 ON (S1.DOCUMENTID=S2.DOCUMENTID and S1.PAGEID=S2.PAGEID) LEFT OUTER JOIN SHELFINSTANCE S3 ON (S3.SHELFID=S2.SHELFID) WHERE S1.DOCUMENTID={DOCUMENTID} AND S1.PAGEID={PAGEID} GROUP BY DOCUMENTID,PAGEID,INSTITUTIONID " + 
			") T1 " +	
			"JOIN PAGE P ON (T1.DOCUMENTID=P.DOCUMENTID and T1.PAGEID=P.PAGEID) " +	
			"LEFT OUTER JOIN (" +
			" SELECT DOCUMENTID, PAGEID, 'image' AS SURROGATETYPE, INSTITUTIONID, SURROGATEID, THUMBNAILURI, SURROGATEURI, SHELFID, WEBFRIENDLYURL, DISTRIBUTIONLICENSEID, PROTECTLEVEL, ATTRIBUTION, null as VERSE, null as INDEXERID FROM SURROGATEIMAGE S3 WHERE S3.DOCUMENTID={DOCUMENTID} AND S3.PAGEID={PAGEID} " +
			"UNION "+
			"SELECT DOCUMENTID, PAGEID, 'trans' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null as WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, null as VERSE, null as INDEXERID FROM TRANSCRIPTIONPAGE S4 WHERE S4.DOCUMENTID={DOCUMENTID} AND S4.PAGEID={PAGEID} AND S4.USERID='' " +
			"UNION " +
			"SELECT DOCUMENTID, PAGEID, 'bc' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null AS WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, VERSE, S5.USERID as INDEXERID FROM BIBLICALCONTENT S5 WHERE S5.DOCUMENTID={DOCUMENTID} AND S5.PAGEID={PAGEID} ) SUR " +
			"ON T1.DOCUMENTID = SUR.DOCUMENTID AND T1.PAGEID = SUR.PAGEID " +
			"ORDER BY P.SORTORDER, SURROGATEID";
	
	private static String LOOKUPSINGLE =												
			"SELECT P.*, T1.FIRSTSHELFID, T1.FIRSTINSTITUTIONID, SUR.*, (SELECT MAX(V11N) FROM DOCUMENT v WHERE v.DOCUMENTID=P.DOCUMENTID) V11N, " +
			"(SELECT COUNT(1) FROM TRANSCRIPTIONPAGE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.USERID='') INTERNALTRANSCRIPTION, " +
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='CommentaryText') COMMTXT " +
			", (SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND (d.FEATURECODE='LectionaryIndex' OR d.FEATURECODE='LectionIndex')) LEXTXT, " + 
			"(SELECT COUNT(1) FROM FEATURE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.FEATURECODE='NoIdx') NOIDX " +
			"FROM ( " +
			"SELECT S1.DOCUMENTID, S1.PAGEID, S3.INSTITUTIONID FIRSTINSTITUTIONID, min(S2.SHELFID) as FIRSTSHELFID FROM PAGE S1 LEFT OUTER JOIN SHELFINSTANCEPAGES S2 ON (S1.DOCUMENTID=S2.DOCUMENTID and S1.PAGEID=S2.PAGEID) LEFT OUTER JOIN SHELFINSTANCE S3 ON (S3.SHELFID=S2.SHELFID) WHERE S1.DOCUMENTID={DOCUMENTID} AND S1.PAGEID={PAGEID} GROUP BY DOCUMENTID,PAGEID,INSTITUTIONID " + 
			") T1 " +	
			"JOIN PAGE P ON (T1.DOCUMENTID=P.DOCUMENTID and T1.PAGEID=P.PAGEID) " +	
			"LEFT OUTER JOIN (" +
			" SELECT DOCUMENTID, PAGEID, 'bc' AS SURROGATETYPE, null as INSTITUTIONID, null as SURROGATEID, null AS THUMBNAILURI, null as SURROGATEURI, null as SHELFID, null AS WEBFRIENDLYURL, null as DISTRIBUTIONLICENSEID, null as PROTECTLEVEL, null as ATTRIBUTION, VERSE, S4.USERID as INDEXERID FROM BIBLICALCONTENT S4 WHERE S4.DOCUMENTID={DOCUMENTID} AND S4.PAGEID={PAGEID} ) SUR " +
			"ON T1.DOCUMENTID = SUR.DOCUMENTID AND T1.PAGEID = SUR.PAGEID " +
			"ORDER BY P.SORTORDER, SURROGATEID";

	
	/**
	 * Run in this order by deletePage; each statement is bound to the same DOCUMENTID and PAGEID.
	 */
	private static String[] DELETE=new String[] {
		"DELETE FROM PAGE WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID}",
		"DELETE FROM SURROGATEIMAGE WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID}",
		"DELETE FROM TRANSCRIPTIONPAGE WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID}",
		"DELETE FROM BIBLICALCONTENT WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID}",
		"DELETE FROM SHELFINSTANCEPAGES WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID}"
	};
	
	/**
	 * The -1 branch matches pages whose shelf-to-institution joins found no institution.
	 */
	private static String LOOKUPBYINST = 
		"SELECT *, (SELECT COUNT(1) FROM TRANSCRIPTIONPAGE d WHERE d.DOCUMENTID=P.DOCUMENTID AND d.PAGEID=P.PAGEID AND d.USERID='') INTERNALTRANSCRIPTION " +
		" FROM PAGE P " +
		"LEFT OUTER JOIN SHELFINSTANCEPAGES T2 ON (P.DOCUMENTID=T2.DOCUMENTID and P.PAGEID=T2.PAGEID) " +
		"LEFT OUTER JOIN SHELFINSTANCE T3 ON T3.SHELFID=T2.SHELFID " +
		"LEFT OUTER JOIN INSTITUTION T4 ON T4.INSTITUTIONID=T3.INSTITUTIONID " + 
		"WHERE P.DOCUMENTID={DOCUMENTID} AND (T4.INSTITUTIONID={INSTITUTIONID} or ({INSTITUTIONID}=-1 and T4.INSTITUTIONID is NULL)) ORDER BY P.SORTORDER";
	
	/**
	 * Features added here are written at the end of the XML output only; JSON output does not
	 * include them.
	 */
	public void includeFeature(Feature f) {
		includedFeatures.add(f);
	}
	
	public String toFormattedXML() {
		return toFormattedXML(DETAIL_COMPLETE);
	}
	
	/**
	 * Writes the page attributes, then images, the transcription link and included features; when
	 * the outputType masked with DETAIL_MASK equals DETAIL_HEADERONLY, it stops after the
	 * attributes with a self-closing tag.
	 */
	public String toFormattedXML(int outputType) {
		StringBuffer retVal = new StringBuffer();
		retVal.append("<page pageID=\""+getPageID()+"\" shelfID=\""+getShelfIDs()+"\" folio=\""+HTTPUtils.canonize(getFolioNumber())+"\"");
		// Passing false reuses cachedBiblicalContent after the first computation, so the three
		// calls below share one result.
		if(getBiblicalContent(false)!=null) {
			retVal.append(" biblicalContent=\""+getBiblicalContent(false)+"\"");
			retVal.append(" indexContent=\""+getBiblicalContent(false)+"\"");
		}
		if(getIndexerID()!=null) {
			retVal.append(" indexedBy=\""+getIndexerID()+"\"");
		}
		
		retVal.append(" sortOrder=\""+getSortOrder()+"\"");

		if(getNoIdx()) retVal.append(" noIdx=\"true\"");
		if(isCommentaryText()) retVal.append(" commTxt=\"true\"");
		
		if((outputType&DETAIL_MASK)==DETAIL_HEADERONLY) return retVal.toString()+"/>";
		retVal.append(">");
		
		if(images.size()>0) retVal.append("<images>");
		for(Surrogate.SurrogateImage i : images) {
			retVal.append("<image thumbURL=\""+HTTPUtils.canonize(i.getThumbURL())+"\"");
			retVal.append(" webFriendlyURL=\""+HTTPUtils.canonize(i.getWebFriendlyURL())+"\"");
			// An image is flagged protected when its license ID exceeds the page's access level;
			// license 2 with level 0 is protected, license 0 is not.
			if(i.distributionLicenseID>getContentAccessLevel()) retVal.append(" protected=\"true\"");
			retVal.append(" accessLevel=\""+i.distributionLicenseID+"\"");
			retVal.append(" protectLevel=\""+i.protectLevel+"\"");
			retVal.append(" instID=\""+i.getInstitutionID()+"\"");
			retVal.append(" surrID=\""+i.getSurrogateID()+"\"");
			retVal.append(" userName=\""+i.getUserID()+"\"");
			retVal.append(" shelfID=\""+i.getShelfID()+"\"");
			retVal.append(" shelfNumberPartID=\""+i.getShelfNumberPartID()+"\"");
			retVal.append(" uri=\""+HTTPUtils.canonize(i.getURL())+"\"");
			// The viewer link addresses the image as documentID/pageID/surrogateID under
			// viewerURL.
			String vURL = viewerURL+"modules/papyri/?site=VMR&image="+getDocumentID()+"/"+getPageID()+"/"+i.getSurrogateID();
			retVal.append(" viewURL=\""+HTTPUtils.canonize(vURL)+"\"");
			retVal.append(">");
			retVal.append("<attribution>"+HTTPUtils.canonize(i.getAttribution())+"</attribution>");
			retVal.append("</image>");
		}
		if(images.size()>0) retVal.append("</images>");

		if(trans.size()>0) retVal.append("<transcriptions>");
		for(Surrogate.SurrogateTranscription t : trans) {
			retVal.append("<transcription uri=\""+HTTPUtils.canonize(t.getURL())+"\"/>");
		}
		if(trans.size()>0) retVal.append("</transcriptions>");

		
		for(Feature f : includedFeatures) {
			retVal.append(f.toFormattedXML());
		}

		retVal.append("</page>");
		return retVal.toString();
	}

	public String toFormattedJSON() {
		return toFormattedJSON(DETAIL_COMPLETE);
	}
	
	/**
	 * A lighter view than the XML: page ID, shelves, folio, index text, indexer and per-image
	 * thumbnail, web URL and protected flag.
	 */
	public String toFormattedJSON(int outputType) {
		StringBuffer retVal = new StringBuffer();
		retVal.append("{\"pageID\":\""+getPageID()+"\"");
		retVal.append(",\"shelfID\":\""+getShelfIDs()+"\"");
		retVal.append(",\"folio\":\""+HTTPUtils.canonize(getFolioNumber())+"\"");
		
		if(getBiblicalContent(false)!=null) {
			retVal.append(",\"indexContent\":\""+getBiblicalContent(false)+"\"");
		}
		if(getIndexerID()!=null) {
			retVal.append(",\"indexedBy\":\""+getIndexerID()+"\"");
		}
		

		if(images.size()>0) {
			boolean first=true;
			retVal.append(",\"images\":[");
			for(Surrogate.SurrogateImage i : images) {
				if(!first) retVal.append(",");
				retVal.append("{\"thumbURL\":\""+HTTPUtils.canonize(i.getThumbURL())+"\"");
				retVal.append(",\"webFriendlyURL\":\""+HTTPUtils.canonize(i.getWebFriendlyURL())+"\"");
				// Uses the same protection rule as the XML writer: license ID above
				// contentAccessLevel.
				if(i.distributionLicenseID>getContentAccessLevel()) retVal.append(",\"protected\":\"true\"");
				retVal.append("}");
				first=false;
			}
			retVal.append("]");
		}

		retVal.append("}");
		return retVal.toString();
	}

	/**
	 * Counts image surrogate rows across all documents; returns 0 when the query gives no row.
	 */
	public static int getTotalSurrogateImages() {
		DataObject query = new DataObject();
		List rows=query.getDataSet(TOTAL_SURROGATE_IMAGES);
		return rows.size()>0?((DataObject)rows.get(0)).getIntValue("C"):0;
	}	
	
	private static Logger logger = Logger.getLogger(Page.class);
	/**
	 * Both this delete and the insert below are keyed by DOCUMENTID and PAGEID from the scratch
	 * page's values.
	 */
	private static String CLEAR_PAGE_BIBLICAL_CONTENT="DELETE FROM BIBLICALCONTENT " +
			"    WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID}";

	private static String INSERT_PAGE_BIBLICAL_CONTENT="INSERT INTO BIBLICALCONTENT " +
			"    (DOCUMENTID, PAGEID, VERSE, USERID) VALUES " +
			"({DOCUMENTID}, {PAGEID}, {VERSE}, {USERID})";
	
	/**
	 * Stores the plain-text verse list that getBiblicalContent prefers over the verse rows.
	 */
	private static String UPDATE_PAGE_BIBLICAL_CONTENT_ORIG="UPDATE PAGE SET INDEXSTRINGORIG={INDEXSTRINGORIG} WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID}";
	
	private static String TOTAL_SURROGATE_IMAGES="SELECT COUNT(1) C FROM SURROGATEIMAGE";

	/**
	 * Features added by includeFeature, kept in insertion order for toFormattedXML.
	 */
	private Vector<Feature> includedFeatures=new Vector<Feature>();

	/**
	 * Compared against each image's distributionLicenseID when output is rendered, so set it
	 * before calling toFormattedXML or toFormattedJSON.
	 */
	public void setContentAccessLevel(int val) {
		contentAccessLevel=val;
	}
	public int getContentAccessLevel() {
		return contentAccessLevel;
	}
	
	public void setPersistIndex(boolean val) {
		persistIndex=val;
	}

	public void defaultAll() {
		
	}
}
