package org.lanvolor.community.projects.ntmss.data;

import org.lanvolor.data.DataObject;

/**
 * A manuscript row of the DOCUMENT table, as joined into other lookups.
 */
public class Document extends DataObject<Document> {

	private static final long serialVersionUID = 4286466733813431760L;

	/** What a search asks for; biblicalContent is a verse list such as "John 1". */
	public static class SearchFilter {
		public String biblicalContent;
	}

	public int getDocumentID() { return getIntValue("DOCUMENTID"); }
	public String getGANumber() { return getStringValue("GANUMBER"); }
	public String getOriginYearDescription() { return getStringValue("ORIGINYEARDESCRIPTION"); }
	public int getPageCount() { return getIntValue("PAGECOUNT"); }
	public String getLeavesDescription() { return getStringValue("LEAVESDESCRIPTION"); }

	/**
	 * Appends the select of matching pages (for a page search) and the verse condition, which
	 * takes its bounds from the query's VERSEMIN and VERSEMAX.
	 */
	public static void buildFilterSelect(boolean pageSearch, DataObject<?> query, StringBuffer sql, SearchFilter filter) {
		if(pageSearch) sql.append(Page.FACETSEARCHSQL);
		if(filter.biblicalContent!=null) sql.append(" AND T1.VERSE BETWEEN {VERSEMIN} AND {VERSEMAX}");
	}
}
