/*
 * Reads and writes shelf records in SHELFINSTANCE, joined with their institution and, if asked,
 * their linked pages in SHELFINSTANCEPAGES. Each static lookup builds SQL with {NAME} placeholders
 * and puts the values into a fresh query object, which fills them in when it runs. Each lookup
 * passes SHELFID as the key column to getDataSet. When addChild receives a joined row, its page
 * columns go into the pages list that toFormattedXML renders. linkPage and unlinkPage use the
 * SHELFID already set on the object.
 */
package org.lanvolor.community.projects.ntmss.data;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.lanvolor.data.DataObject;
import org.lanvolor.utils.HTTPUtils;

public class ShelfInstance extends DataObject<ShelfInstance> {
	private static final long serialVersionUID = -507032285887590565L;
	
	/**
	 * With pages joined, a shelf yields one row per linked page. The trailing WHERE 1=1 lets
	 * callers append " AND ..." clauses without checking whether a WHERE exists.
	 */
	private static String LOOKUP = 	
		"SELECT * "+
		"FROM SHELFINSTANCE SI "+
		"LEFT JOIN INSTITUTION I "+
		"ON SI.INSTITUTIONID=I.INSTITUTIONID "+
		"LEFT JOIN SHELFINSTANCEPAGES SIP "+
		"ON SIP.SHELFID=SI.SHELFID "+
		"WHERE 1=1";
	
	/**
	 * Same as LOOKUP without the page join, so each shelf comes back as one row without page
	 * columns.
	 */
	private static String LOOKUPWITHOUTPAGES = 	
		"SELECT * "+
		"FROM SHELFINSTANCE SI "+
		"LEFT JOIN INSTITUTION I "+
		"ON SI.INSTITUTIONID=I.INSTITUTIONID "+
		"WHERE 1=1";
	
	
	/**
	 * Order matters: the page links that point at the shelf are deleted before the shelf row
	 * itself.
	 */
	private static String[] DELETE = {
		"DELETE FROM SHELFINSTANCEPAGES WHERE SHELFID={SHELFID}",
		"DELETE FROM SHELFINSTANCE WHERE SHELFID={SHELFID}"
	};
	
	public static int deleteShelfInstance(int shelfInstanceID) {
		// The throwaway instance only carries SHELFID so both statements can fill their {SHELFID}
		// placeholder.
		ShelfInstance filter = new ShelfInstance();
		filter.setShelfInstanceID(shelfInstanceID);
		int count=0;
		// count is overwritten on each pass, so only the rows removed by the last statement, the
		// shelf's own, are returned.
		for (int i=0;i<DELETE.length;i++) {
			count=filter.executeSQL(DELETE[i]);
		}
		return count;
	}
	
	@Override
  public int save(ShelfInstance orig) {
		String[] keyCols = { "SHELFID" };
		return save(orig, "SHELFINSTANCE", keyCols);
	}
	
	@Override
  public ShelfInstance saveNew() {
		return saveNew("SHELFINSTANCE", new String[]{"SHELFID"});
	}
	
	/**
	 * Filled only through addChild, in the order rows arrive; toFormattedXML relies on pages of
	 * one document being adjacent.
	 */
	private Vector<Page> pages = new Vector<Page>();
	@Override
	public void addChild(ShelfInstance child) {
		// A shelf with no linked pages comes back from the left join with a null PAGEID, so no
		// Page is built, but the row is still passed on to the base class.
		if(child.getValue("PAGEID")!=null) {
			Page p = new Page();
			p.setDocumentID(child.getIntValue("DOCUMENTID"));
			p.setPageID(child.getIntValue("PAGEID"));
			pages.add(p);
		}
		super.addChild(child);
	}
	
	public static ShelfInstance[] getShelfInstances() {
		ShelfInstance query = new ShelfInstance();
		String sql = LOOKUP;
		List<ShelfInstance> rows = query.getDataSet(sql,new String[] {"SHELFID"});
		return rows.toArray(new ShelfInstance[]{});
	}

	public static ShelfInstance getShelfInstance(int shelfInstanceID) {
		ShelfInstance query = new ShelfInstance();
		// The {SHELFID} placeholder takes its value from the query object, so the setter below
		// must run before getDataSet.
		String sql = LOOKUP+" AND SI.SHELFID={SHELFID}";
		query.setShelfInstanceID(shelfInstanceID);
		List<ShelfInstance> rows = query.getDataSet(sql,new String[] {"SHELFID"});
		// Returns null when no shelf has this ID, rather than throwing.
		return rows.size()>0 ? rows.get(0) : null;
	}

	public static ShelfInstance[] getShelfInstances(int institutionID) {
		return getShelfInstances(institutionID,false);
	}
	
	public static ShelfInstance[] getShelfInstances(int institutionID, boolean includePages) {
		ShelfInstance query = new ShelfInstance();
		// includePages picks the query with or without the page join; ORDER BY is appended last
		// because it must follow every WHERE condition.
		String sql = (includePages ? LOOKUP : LOOKUPWITHOUTPAGES)+" AND SI.INSTITUTIONID={INSTITUTIONID}";
		query.setInstitutionID(institutionID);
		sql = sql+" ORDER BY SHELFNUMBER";
		List<ShelfInstance> rows = query.getDataSet(sql,new String[] {"SHELFID"});
		return rows.toArray(new ShelfInstance[]{});
	}

	
	// Groups a document's pages by the shelf instance holding them; pages on no shelf get SHELFIDORNULL -1
	private static String LOOKUPBYDOC = 
		"SELECT * FROM "+
		"(SELECT T1.DOCUMENTID, COALESCE(T3.SHELFID, -1) SHELFIDORNULL, count(*) PAGECOUNT "+
		"FROM PAGE T1 "+
	  "LEFT OUTER JOIN SHELFINSTANCEPAGES T2 ON (T1.DOCUMENTID=T2.DOCUMENTID and T1.PAGEID=T2.PAGEID) "+
	  "LEFT OUTER JOIN SHELFINSTANCE T3 ON T3.SHELFID=T2.SHELFID "+
		"WHERE T1.DOCUMENTID={DOCUMENTID} "+
	  "GROUP BY T1.DOCUMENTID, SHELFIDORNULL) J1 "+
	  "LEFT OUTER JOIN SHELFINSTANCE J2 ON J2.SHELFID=J1.SHELFIDORNULL "+
	  "LEFT OUTER JOIN INSTITUTION J3 ON J3.INSTITUTIONID=J2.INSTITUTIONID "+
	  "LEFT OUTER JOIN SHELFINSTANCEPAGES SIP ON SIP.SHELFID=J1.SHELFIDORNULL";


	private static Logger logger = Logger.getLogger(ShelfInstance.class);
	public static ShelfInstance[] getShelfInstancesHoldingDocument(int documentID) {
		ShelfInstance query = new ShelfInstance();
		// The -1 group from the subquery holds unshelved pages and is dropped here. Example: a
		// document with 10 pages, 6 on shelf 4 and 4 on no shelf, gives groups (4, 6) and (-1, 4);
		// only shelf 4, with PAGECOUNT 6, remains.
		String sql = LOOKUPBYDOC+" WHERE SHELFIDORNULL <> -1";
		query.setIntValue("DOCUMENTID",documentID);
		logger.debug("ShelfInstance.getShelfInstancesHoldingDocument("+documentID+"), SQL: "+sql);
		List<ShelfInstance> rows = query.getDataSet(sql,new String[] {"SHELFID"});
		return rows.toArray(new ShelfInstance[]{});
	}

	
	public int linkPage(int docID, int pageID) {
		return linkPage(docID,pageID,null);
	}
	
	public int linkPage(int docID, int pageID, String shelfMarkFolioNumber) {
		// The values are stored on this object so the placeholders below can be filled; SHELFID
		// must already be set, for example by loading or saveNew.
		setIntValue("DOCUMENTID",docID);
		setIntValue("PAGEID",pageID);
		if(shelfMarkFolioNumber!=null)
			setValue("FOLIONUMBER",shelfMarkFolioNumber);
		// Zero-padding to five digits makes text sorting match numeric order: page 42 becomes
		// "00042", which sorts before "00100".
		setValue("PAGEIDSORT",String.format("%05d",pageID));
		// FOLIONUMBER is added to the column list and the value list under the same condition, so
		// the two lists stay aligned.
		String sql = "INSERT INTO SHELFINSTANCEPAGES (SHELFID, DOCUMENTID, PAGEID, SORTORDER";
		if(shelfMarkFolioNumber!=null)
			sql=sql+", FOLIONUMBER";
		sql=sql+ 
				") VALUES ({SHELFID}, {DOCUMENTID}, {PAGEID}, {PAGEIDSORT}";
		if(shelfMarkFolioNumber!=null)
			sql=sql+", {FOLIONUMBER}";
		sql=sql+")";
		return executeSQL(sql);
	}
	
	/**
	 * A docID of -1 removes every page link of the shelf. A given docID with pageID -1 removes
	 * only that document's pages. pageID is ignored unless docID is given.
	 */
	public int unlinkPage(int docID, int pageID) {
		String sql = "DELETE FROM SHELFINSTANCEPAGES WHERE SHELFID={SHELFID}";
		if(docID>-1) {
			sql=sql+" AND DOCUMENTID={DOCUMENTID}";
			setIntValue("DOCUMENTID",docID);
			if(pageID>-1) {
				sql=sql+" AND PAGEID={PAGEID}";
				setIntValue("PAGEID",pageID);
			}
		}
		return executeSQL(sql);
	}

	public int getShelfInstanceID() { return getIntValue("SHELFID"); }
	public void setShelfInstanceID(int val) { setIntValue("SHELFID",val); }

	public int getInstitutionID() { return getIntValue("INSTITUTIONID"); }
	public void setInstitutionID(int val) { setIntValue("INSTITUTIONID",val); }

	public String getShelfNumber() { return getStringValue("SHELFNUMBER"); }
	public void setShelfNumber(String val) { setValue("SHELFNUMBER",val); }

	public String getFormerGANumber() { return getStringValue("FORMERGANUMBER"); }
	public void setFormerGANumber(String val) { setValue("FORMERGANUMBER",val); }

	public String getContentOverview() { return getStringValue("CONTENTOVERVIEW"); }
	public void setContentOverview(String val) { setValue("CONTENTOVERVIEW",val); }

	public String getLeavesDescription() { return getStringValue("LEAVESDESCRIPTION"); }
	public void setLeavesDescription(String val) { setValue("LEAVESDESCRIPTION",val); }

	public int getLeavesCount() { return getIntValue("LEAVES"); }
	public void setLeavesCount(int val) { setIntValue("LEAVES",val); }

	public String getOriginYearDescription() { return getStringValue("ORIGINYEARDESCRIPTION"); }
	public void setOriginYearDescription(String val) { setValue("ORIGINYEARDESCRIPTION",val); }

	public String getInstitutionName() { return getStringValue("NAME"); }
	public String getInstitutionNameCustom() { return getStringValue("CUSTOMINSTNAME"); }
	public String getPlace() { return getStringValue("PLACE"); }
	public String getCountry() { return getStringValue("COUNTRY"); }

	public String getShelfInstanceDescription() {
		// Example: place "Rome", institution "Library", shelf "MS 12" and leaves "ff. 1-20" give
		// "Rome, Library, MS 12, ff. 1-20".
		String retVal = getPlace()+", "+getInstitutionName()+", "+getShelfNumber();
		// The leaves part and its comma are added only when the description is non-blank.
		if(this.getLeavesDescription()!=null && this.getLeavesDescription().trim().length()>0) 
			retVal = retVal + ", " + this.getLeavesDescription();
		return retVal;
	}
	
	public void defaultAll() {
		//nothing
	}

	public String toFormattedXML() {
		return toFormattedXML(DETAIL_COMPLETE | FORMAT_FULL);
	}
	
	public String toFormattedXML(int outputType) {
		// Header-only output is a single self-closing element carrying the IDs and shelf number,
		// with no children.
		if((outputType & DETAIL_MASK) == DETAIL_HEADERONLY) {
			return("<shelfInstance shelfID=\""+getShelfInstanceID()+"\" shelfNumber=\""+HTTPUtils.canonize(getShelfNumber())+"\" instID=\""+getInstitutionID()+"\"/>");
		}
		StringBuffer retVal = new StringBuffer();
		retVal.append("<shelfInstance shelfID=\""+getShelfInstanceID()+"\" shelfNumber=\""+HTTPUtils.canonize(getShelfNumber())+"\">");
		retVal.append("<institution instID=\""+getInstitutionID()+"\" name=\""+HTTPUtils.canonize(getInstitutionName())+"\" place=\""+HTTPUtils.canonize(getPlace())+"\" country=\""+HTTPUtils.canonize(getCountry())+"\"/>");
		retVal.append("<formerGANumber>"+HTTPUtils.canonize(getFormerGANumber())+"</formerGANumber>");
		retVal.append("<contentOverview>"+HTTPUtils.canonize(getContentOverview())+"</contentOverview>");
		retVal.append("<leavesDescription>"+HTTPUtils.canonize(getLeavesDescription())+"</leavesDescription>");
		retVal.append("<leavesCount>"+getLeavesCount()+"</leavesCount>");
		retVal.append("<originYearDescription>"+HTTPUtils.canonize(getOriginYearDescription())+"</originYearDescription>");
		
		// The count attribute always reflects the loaded pages, even when the individual pages are
		// not listed below.
		retVal.append("<pages count=\""+pages.size()+"\">");
		if((outputType & DETAIL_MASK) == DETAIL_EXTRA) {
			// -1 marks that no manuscript element is open yet. Example: pages (3,1), (3,2), (5,7)
			// give a manuscript for document 3 with two pages, then one for document 5.
			int docID = -1;
			for(Page p : pages) {
				if(p.getDocumentID()!=docID) {
					if(docID!=-1) {
						retVal.append("</manuscript>");
					}
					docID = p.getDocumentID();
					retVal.append("<manuscript docID=\""+docID+"\">");
				}
				retVal.append("<page pageID=\""+p.getPageID()+"\"/>");
			}
			// Closes the last open manuscript; with no pages it is skipped, leaving an empty pages
			// element.
			if(docID!=-1)
				retVal.append("</manuscript>");
		}
		retVal.append("</pages>");
		retVal.append("</shelfInstance>");
		return retVal.toString();
	}

}
