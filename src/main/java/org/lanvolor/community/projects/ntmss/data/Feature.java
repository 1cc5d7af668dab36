package org.lanvolor.community.projects.ntmss.data;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.log4j.Logger;
import org.lanvolor.data.DataObject;
import org.lanvolor.utils.HTTPUtils;
import org.lanvolor.utils.Utils;

public class Feature extends DataObject<Feature>
{
	private static final long serialVersionUID = 8009803178967395681L;
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	private static String CLIPS_BASE_LOCATION = null;
	private static String CLIPS_BASE_URL = null;
	private static int THUMB_HEIGHT = 240;
	/**
	 * Regions are stored in this fixed virtual coordinate system so one region can be scaled to
	 * any rendering of the page.
	 */
	private static int VIRTUAL_WIDTH = 2000000;
	private static int VIRTUAL_HEIGHT = 2000000;
	
	/**
	 * "1=1" lets every filter be appended uniformly with " AND ...".
	 */
	private static String LOOKUP = "SELECT * FROM FEATURE WHERE 1=1";
	/**
	 * deleteFeature runs these statements in order and returns the count of the last one.
	 */
	private static String[] DELETE =
	{
		"DELETE FROM FEATURE WHERE FEATUREID={FEATUREID}"
	};
	private static String LOOKUPBYDOCPAGE = "SELECT * FROM FEATURE WHERE DOCUMENTID={DOCUMENTID} AND PAGEID={PAGEID}";
	
	private static Logger logger = Logger.getLogger(Feature.class);
	
	/**
	 * Both roots get a trailing slash and then the "featureclips/" subfolder. Example:
	 * "/data/images" becomes "/data/images/featureclips/". If a property is missing, endsWith
	 * throws, the trace is printed, and the fields keep whatever was already assigned, possibly
	 * null.
	 */
	static
	{
		try
		{
			CLIPS_BASE_LOCATION = Utils.getSysConfig().getProperty("ImagesRootFolder");
			if(!CLIPS_BASE_LOCATION.endsWith("/"))
				CLIPS_BASE_LOCATION = CLIPS_BASE_LOCATION + "/";
			CLIPS_BASE_URL = Utils.getSysConfig().getProperty("ImagesRootURL");
			if(!CLIPS_BASE_URL.endsWith("/"))
				CLIPS_BASE_URL = CLIPS_BASE_URL + "/";
			
			CLIPS_BASE_LOCATION = CLIPS_BASE_LOCATION + "featureclips/";
			CLIPS_BASE_URL = CLIPS_BASE_URL + "featureclips/";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public enum AuxDataField
	{
		STRINGVAL1,
		STRINGVAL2,
		INTVAL1,
		INTVAL2,
		DATEVAL1,
		DATEVAL2
	}

	public static AuxDataField getAuxDataFieldFromString(String fieldName)
	{
		// Matching ignores case. An unknown name gives null; a null name throws
		// NullPointerException.
		fieldName = fieldName.toUpperCase();
		
		if("STRINGVAL1".equals(fieldName)) return AuxDataField.STRINGVAL1;
		if("STRINGVAL2".equals(fieldName)) return AuxDataField.STRINGVAL2;
		if("INTVAL1".equals(fieldName)) return AuxDataField.INTVAL1;
		if("INTVAL2".equals(fieldName)) return AuxDataField.INTVAL2;
		if("DATEVAL1".equals(fieldName)) return AuxDataField.DATEVAL1;
		if("DATEVAL2".equals(fieldName)) return AuxDataField.DATEVAL2;

		return null;
	}
	
	/**
	 *  This class represents one of the feature definitions (template) which occur in the database.<br/>
	 *  
	 *  A FeatureDefinition is the abstract template, while a {@link Feature} is the real feature value
	 *  (instance) linked to a manuscript or page.
	 */
	public static class FeatureDefinition
	{
		public String featureCode;
		public String featureCategory;
		public String featureDescription;
		public String featureConstraints;
		/**
		 * This is a listing of labels for each entry in {@link #featureConstraints}, separated by ";".
		 */
		public String featureLabels;
		public boolean pageFeature;
		public boolean manuscriptFeature;
		public boolean surrogateFeature;
		public String notes;
		public String userID = null;
		public String groupID = null;
		public String dialogJavaScript = "";
		
		public FeatureDefinition() {}
		
		/**
		 * 
		 * @param featureCode Code of the new definition
		 * @param featureCategory Category
		 * @param featureDescription Description
		 * @param featureLabels List of labels. Length must match constraints in {@link #featureConstraints}
		 * @param featureConstraints Definition of value fields (like "DATEVAL1[date];DATEVAL2[date]") List of field:constraint pairs, separated by ";"
		 * @param pageFeature Whether definition relates to pages
		 * @param manuscriptFeature Whether definition relates to manuscripts
		 * @param surrogateFeature Whether definition relates to surrogates
		 * @param notes Text of notes
		 * @param dialogJavaScript JavaScript for the definition's dialog, stored in {@link #dialogJavaScript}
		 * @param userID If user-specific, {@link FeatureDefinition#userID}
		 * @param groupID If group-specific, {@link FeatureDefinition#groupID}
		 */
		public FeatureDefinition(String featureCode, String featureCategory, String featureDescription, String featureLabels, String featureConstraints, boolean pageFeature, boolean manuscriptFeature, boolean surrogateFeature, String notes, String dialogJavaScript, String userID, String groupID)
		{
			this.featureCode = featureCode;
			this.featureCategory = featureCategory;
			this.featureDescription = featureDescription;
			this.featureConstraints = featureConstraints;
			this.featureLabels = featureLabels;
			this.pageFeature = pageFeature;
			this.manuscriptFeature = manuscriptFeature;
			this.surrogateFeature = surrogateFeature;
			this.notes = notes;
			this.dialogJavaScript = dialogJavaScript;
			this.userID = userID;
			this.groupID = groupID;
		}

		public String getFeatureCode()
		{
			return featureCode;
		}

		public String getFeatureDescription()
		{
			return featureDescription;
		}

		public String getFeatureCategory()
		{
			return featureCategory;
		}

		public String getUserID()
		{
			return userID;
		}

		public String getGroupID()
		{
			return groupID;
		}

		public String getFeatureConstraints()
		{
			return featureConstraints;
		}
		
		/**
		 * Gets the JavaScript for the dialog of this definition.
		 * @return The JavaScript, as stored for this definition.
		 */
		public String getDialogJavaScript()
		{
			return this.dialogJavaScript;
		}

		/**
		 * Gets the field names of {@link #featureConstraints}, with any bracketed constraint part removed.
		 * 
		 * @return The field names, in constraint order.
		 */
		public String[] getFeatureConstraintsFields()
		{
			// Example: "DATEVAL1[date];DATEVAL2[date]" gives {"DATEVAL1", "DATEVAL2"}. Names are
			// not trimmed here, and a null constraints string throws NullPointerException.
			String[] c = featureConstraints.split(";");
			for(int i = 0; i < c.length; i++)
				if(c[i].indexOf('[') > -1)
					c[i] = c[i].substring(0, c[i].indexOf('['));
			return c;
		}

		public String getFeatureLabels()
		{
			return featureLabels;
		}
		
		/**
		 * Scans for the field identifier (like "STRINGVAL1") and returns the label at the same position.
		 * 
		 * @param field A field name from {@link FeatureDefinition#featureConstraints}
		 * @return The corresponding label or <code>null</code>, if not found.
		 */
		public String getLabelForField(String field)
		{
			// Labels are matched by position, so the labels string needs at least as many
			// ";"-separated entries as constraints; otherwise an index exception is thrown.
			// Example: constraints "STRINGVAL1;INTVAL1" with labels "Name;Count" maps INTVAL1 to
			// "Count". The comparison is exact and case-sensitive.
			int i = 0;
			for(String f: getFeatureConstraintsFields())
			{
				if(field.equals(f)) return getFeatureLabels().split(";")[i];
				i++;
			}
			return null;
		}
		
		public boolean isPageFeature()
		{
			return pageFeature;
		}

		public boolean isManuscriptFeature()
		{
			return manuscriptFeature;
		}

		public boolean isSurrogateFeature()
		{
			return surrogateFeature;
		}

		public String getNotes()
		{
			return notes;
		}
		
		public String toFormattedXML()
		{
			StringBuffer retVal = new StringBuffer("<featureDefinition featureCode=\"" + getFeatureCode() + "\" featureCategory=\"" + getFeatureCategory() + "\"");
			if(getUserID() != null)
				retVal.append(" userID=\"" + getUserID() + "\"");
			if(getGroupID() != null)
				retVal.append(" groupID=\"" + getGroupID() + "\"");
			retVal.append(" manuscriptFeature=\"" + isManuscriptFeature() + "\"");
			retVal.append(" pageFeature=\"" + isPageFeature() + "\"");
			retVal.append(" surrogateFeature=\"" + isSurrogateFeature() + "\"");
			retVal.append(">");

			if(getFeatureDescription() != null)
				retVal.append("<description>" + HTTPUtils.canonize(getFeatureDescription()) + "</description>");
			retVal.append("<labels>" + HTTPUtils.canonize(getFeatureLabels()) + "</labels>");
			retVal.append("<constraints>" + HTTPUtils.canonize(getFeatureConstraints()) + "</constraints>");
			retVal.append("<notes>" + HTTPUtils.canonize(getNotes()) + "</notes>");
			retVal.append("<dialogJavaScript>" + HTTPUtils.canonize(getDialogJavaScript()) + "</dialogJavaScript>");
			
			retVal.append("</featureDefinition>");
			return retVal.toString();
		}
		
		public static class SearchHit
		{
			public String value;
			public int score;
			public SearchHit(String value, int score)
			{
				this.value = value;
				this.score = score;
			}
			
			public String toString()
			{
				return "<SearchHit value=\"" + value + "\" score=\"" + score + "\"/>";
			}
		}
		
		public SearchHit[] getValues()
		{
			return getValues(-1);
		}
		
		public SearchHit[] getValues(int limitCount)
		{
			return getValues(limitCount, null);
		}
		
		/**
		 * For this feature definition, builds a list of SearchHits (value/score items).
		 * The score is the number of features having that value.<br/>
		 * The first field in {@link #featureConstraints} is taken as value field. 
		 * 
		 * @param limitCount Maximum number of SearchHit objects in the result, or -1 for no limit.
		 * @param likeMatch Optional SQL "like" pattern the value must match.
		 * @return The hits, ordered by descending score.
		 */
		public SearchHit[] getValues(int limitCount, String likeMatch)
		{
			Vector<SearchHit> retVal = new Vector<SearchHit>();
			
			// A constraints string of only separators splits to nothing, so no hits are returned.
			if(getFeatureConstraintsFields().length < 1) return new SearchHit[0];
			
			String valueField = getFeatureConstraintsFields()[0].trim().toUpperCase();
			// The field name is concatenated into the SQL as a column name rather than bound as a
			// placeholder, so only identifier-shaped names are accepted; anything else yields no
			// hits.
			if(!valueField.matches("[A-Z_][A-Z0-9_]*")) return new SearchHit[0];
			
			Feature query = new Feature();
			String sql = 
				"SELECT " +	valueField + " AS FEATUREVALUE, count(1) SCORE FROM FEATURE WHERE FEATURECODE={FEATURECODE}";
			query.setFeatureCode(getFeatureCode());
			
			if(likeMatch != null)
			{
				sql += " AND " + valueField + " like {LIKEMATCH}";
				query.setValue("LIKEMATCH", likeMatch);
			}
			
			sql += " GROUP BY " + valueField + " ORDER BY SCORE DESC";
			// -1 means unlimited; 0 produces "limit 0" and thus no rows.
			if(limitCount > -1)
				sql += " limit " + Integer.toString(limitCount);

			List<Feature> rows = query.getDataSet(sql);
			
			for(Feature o: rows)
			{
				SearchHit hit = new SearchHit(o.getStringValue("FEATUREVALUE"), o.getIntValue("SCORE"));
				
				retVal.add(hit);
			}
			
			return retVal.toArray(new SearchHit[0]);
		}
	}

	/**
	 * For caching, there are 2 maps:<br/>
	 * <ol>
	 *   <li>Contains all featureDefinitions that are not user-specific</li>
	 *   <li>Contains all featureDefinitions</li>
	 * </ol>
	 */
	private static volatile Map<String, FeatureDefinition> featureDefinitionsCacheGlobal = null;
	private static volatile Map<String, FeatureDefinition> featureDefinitionsCacheAll = null;
	
	/**
	 * Initialize the caches.
	 * 
	 * @param useCache If the caches shall be used.
	 * @param userID If user-specific featureDefinitions shall be retrieved; these are not cached.
	 * @param all If every featureDefinition shall be loaded, not only the non-user-specific ones.
	 * @return Either {@link Feature#featureDefinitionsCacheAll}, {@link Feature#featureDefinitionsCacheGlobal} or a freshly loaded map
	 */
	private synchronized static Map<String, FeatureDefinition> loadFeaturesDefinitionCache(boolean useCache, String userID)	{ return loadFeaturesDefinitionCache(useCache, userID, false); }
	private synchronized static Map<String, FeatureDefinition> loadFeaturesDefinitionCacheByGroup(boolean useCache, String groupID)	{ return loadFeaturesDefinitionCache(useCache, null, groupID, false); }
	private synchronized static Map<String, FeatureDefinition> loadFeaturesDefinitionCache(boolean useCache, String userID, boolean all)
	{
		return loadFeaturesDefinitionCache(useCache, userID, null, all);
	}
	/**
	 * The map is loaded afresh when caching is off, when the selected cache is empty, or whenever
	 * a userID is given. Only a load with neither userID nor groupID is stored as a cache; user- and
	 * group-specific maps are never kept. The new map is installed once it is filled, so a reader
	 * outside the class lock sees a whole map.
	 */
	private synchronized static Map<String, FeatureDefinition> loadFeaturesDefinitionCache(boolean useCache, String userID, String groupID, boolean all)
	{
		Map<String, FeatureDefinition> fds = all ? featureDefinitionsCacheAll : featureDefinitionsCacheGlobal;
		if(!useCache || (all && featureDefinitionsCacheAll == null) || (!all && featureDefinitionsCacheGlobal == null) || (userID != null))
		{
			fds = new HashMap<String, FeatureDefinition>();
			DataObject query = new DataObject();
			String sql = "SELECT * FROM FEATUREDEFINITION";
			
			// If we are searching the featureDefinitions private to a certain userID.
			if(userID != null)
			{
				sql += " WHERE USERID={USERID}";
				query.setValue("USERID", userID);
			}
			else if(groupID != null)
			{
				sql += " WHERE GROUPID={GROUPID}";
				query.setValue("GROUPID", groupID);
			}
			else // caution: else!
			{
				if(!all)
					sql += " WHERE USERID is null";
			}

			List rows = query.getDataSet(sql);
			
			/* Build the mapping. */
			for(Object o: rows)
			{
				DataObject f = (DataObject)o;
				// Keyed by FEATURECODE; if several rows share a code, the last row read wins.
				fds.put(f.getStringValue("FEATURECODE"), loadFeatureDefinition(f));
			}
			if(userID == null && groupID == null)
				if(all)
					featureDefinitionsCacheAll = fds;
				else
					featureDefinitionsCacheGlobal = fds;
		}

		return fds;
	}

	private static FeatureDefinition loadFeatureDefinition(DataObject f)
	{
		return new FeatureDefinition(
						f.getStringValue("FEATURECODE"),
						f.getStringValue("CATEGORY"),
						f.getStringValue("DESCRIPTION"),
						f.getStringValue("LABELS"),
						f.getStringValue("FEATURECONSTRAINTS"),
						f.getBoolValue("PAGEFEATURE"),
						f.getBoolValue("MANUSCRIPTFEATURE"),
						f.getBoolValue("SURROGATEFEATURE"),
						f.getStringValue("NOTES"),
						f.getStringValue("DIALOGJAVASCRIPT"),
						f.getStringValue("USERID"),
						f.getStringValue("GROUPID")
						);
	}

	public static FeatureDefinition getFeatureDefinition(String featureCode)
	{
		return getFeatureDefinition(featureCode, false);
	}

	public static FeatureDefinition getFeatureDefinition(String featureCode, boolean useCache)
	{
		FeatureDefinition retVal = null;

		if(!useCache)
		{
			DataObject query = new DataObject();
			String sql = "SELECT * FROM FEATUREDEFINITION WHERE FEATURECODE={FEATURECODE}";

			query.setValue("FEATURECODE", featureCode);
			
			logger.info("getFeatureDefinition(featureCode: " + featureCode + ")");
	
			List<DataObject> rows = (List<DataObject>)query.getDataSet(sql);
	
			// Only the first matching row is used.
			retVal = (rows.size() > 0) ? loadFeatureDefinition(rows.get(0)) : null;
		}
		else // then get from cache
		{
			Map<String, FeatureDefinition> fds = getFeatureDefinitionsAll(true);
			
			FeatureDefinition fd = retVal = fds.get(featureCode);

			// If there is no value, then try to filter user/group-specific feature
			// like 1-mycode
			if(fd == null)
				if(featureCode.indexOf("-") > -1)
				{
					String[] fcParts = featureCode.split("-");
					fd = fds.get(fcParts[1]);
					// if this featureDefinition is correctly related to user/group
					if(fd != null)
						if(fcParts[0].equals(fd.userID) || fcParts[0].equals(fd.groupID))
						{
							retVal = fd;
						}
				}

			// When no definition is found in the cache, the uncached database lookup decides.
			if(fd == null)
				retVal = getFeatureDefinition(featureCode);
		}
		
		return retVal;
	}

	public static Map<String, FeatureDefinition> getFeatureDefinitionsAll(boolean useCache)
	{
		return loadFeaturesDefinitionCache(useCache, null, true);
	}
	
	/**
	 * Convenience function
	 */
	public static Map<String, FeatureDefinition> getFeatureDefinitions()
	{
		return getFeatureDefinitions(true);
	}

	public static Map<String, FeatureDefinition> getFeatureDefinitions(String userID)
	{
		return getFeatureDefinitions(true, userID);
	}

	public static Map<String, FeatureDefinition> getFeatureDefinitionsByGroup(String groupID)
	{
		return getFeatureDefinitions(true, null, groupID);
	}

	public static Map<String, FeatureDefinition> getFeatureDefinitions(boolean useCache)
	{
		return getFeatureDefinitions(useCache, null);
	}

	public static Map<String, FeatureDefinition> getFeatureDefinitions(boolean useCache, String userID)
	{
		return getFeatureDefinitions(useCache, userID, null);
	}

	public static Map<String, FeatureDefinition> getFeatureDefinitions(boolean useCache, String userID, String groupID)
	{
		// caching is always bypassed here
		useCache = false;
		
		if(!useCache || featureDefinitionsCacheGlobal == null)
			loadFeaturesDefinitionCache(useCache, null);
		
		Map<String, FeatureDefinition> retVal = new HashMap<String, FeatureDefinition>();

		// The result is a new map, so callers can change it without touching the cache. User
		// entries, then group entries, replace global entries with the same code.
		retVal.putAll(featureDefinitionsCacheGlobal);
		
		if(userID != null)
			retVal.putAll(loadFeaturesDefinitionCache(false, userID));
		if(groupID != null)
			retVal.putAll(loadFeaturesDefinitionCacheByGroup(false, groupID));
		
		return retVal;
	}

	/**
	 * If userID is given, only the featureDefinition belonging to that user is deleted;
	 * otherwise only the non-user-specific one.
	 * 
	 * @param featureCode Code of the to be deleted featureDefinition
	 * @param userID Owner of the featureDefinition, or <code>null</code>
	 * @return The result of the delete statement
	 */
	public static int deleteFeatureDefinition(String featureCode, String userID)
	{
		Feature filter = new Feature();
		
		String sql = "DELETE FROM FEATUREDEFINITION WHERE FEATURECODE={FEATURECODE}";

		filter.setFeatureCode(featureCode);
		
		// A missing owner is matched with "is null" because "= NULL" never matches in SQL.
		if(userID != null)
		{
			sql += " AND USERID={USERID}";
			filter.setUserID(userID);
		}
		else
			sql += " AND USERID is null";
		
		return filter.executeSQL(sql);
	}

	/**
	 * Note that featureCodes of userSpecific features have the following structure:
	 * [UserID]-[FeatureCode]. The prefix is added if the featureCode lacks it.
	 * 
	 * @param featureDefinition The FeatureDefinition to write to the DB.
	 */
	public static void saveFeatureDefinition(FeatureDefinition featureDefinition)
	{
		// A blank userID is treated as none, so the delete below matches rows with "USERID is
		// null".
		if(featureDefinition.userID != null && featureDefinition.userID.trim().length() < 1)
			featureDefinition.userID = null;

		// The owner prefix must be applied before the delete so the delete and the insert use the
		// same key. Example: user "7" and code "mycode" give "7-mycode"; a code already starting
		// with "7-" is not prefixed again. The passed definition is modified.
		if(featureDefinition.userID != null && !featureDefinition.featureCode.startsWith(featureDefinition.userID + "-"))
			featureDefinition.featureCode = featureDefinition.userID + "-" + featureDefinition.featureCode;

		// delete if it already exists - we want a save method, not just an insert method.
		deleteFeatureDefinition(featureDefinition.featureCode, featureDefinition.userID);

		Feature filter = new Feature();
		
		// field names and content
		filter.setFeatureCode(featureDefinition.featureCode);
		filter.setValue("CATEGORY", featureDefinition.featureCategory);
		filter.setValue("DESCRIPTION", featureDefinition.featureDescription);
		filter.setValue("LABELS", featureDefinition.featureLabels);
		filter.setValue("FEATURECONSTRAINTS", featureDefinition.featureConstraints);
		// Booleans are stored as 1 or 0.
		filter.setIntValue("PAGEFEATURE", featureDefinition.pageFeature ? 1 : 0);
		filter.setIntValue("MANUSCRIPTFEATURE", featureDefinition.manuscriptFeature ? 1 : 0);
		filter.setIntValue("SURROGATEFEATURE", featureDefinition.surrogateFeature ? 1 : 0);
		filter.setValue("NOTES", featureDefinition.notes);
		filter.setValue("DIALOGJAVASCRIPT", featureDefinition.dialogJavaScript);
		logger.debug("DIALOGJAVASCRIPT: " + filter.getValue("DIALOGJAVASCRIPT"));

		filter.setUserID(featureDefinition.userID);
		filter.setValue("GROUPID", featureDefinition.groupID);
		
		String sql =
			"INSERT INTO FEATUREDEFINITION ("+
			" FEATURECODE, " +
			"  CATEGORY, " +
			"  DESCRIPTION, " +
			"  LABELS, " +
			"  FEATURECONSTRAINTS, " +
			"  PAGEFEATURE, " +
			"  MANUSCRIPTFEATURE, " +
			"  SURROGATEFEATURE, " +
			"  DIALOGJAVASCRIPT, " +
			"  NOTES, " +
			"  USERID, " +
			"  GROUPID" +
			") VALUES(" +
			"{FEATURECODE}, " +
			"{CATEGORY}, " +
			"{DESCRIPTION}, " +
			"{LABELS}, " +
			"{FEATURECONSTRAINTS}, " +
			"{PAGEFEATURE}, " +
			"{MANUSCRIPTFEATURE}, " +
			"{SURROGATEFEATURE}, " +
			"{DIALOGJAVASCRIPT}, " +
			"{NOTES}, " +
			"{USERID}, " +
			"{GROUPID})" ;

		// save to db
		filter.executeSQL(sql);
	}

	public static int deleteFeature(int featureID)
	{
		//	delete from database where id = featureID
		Feature filter = new Feature();
		filter.setFeatureID(featureID);
		int count = 0;
		for(int i=0;i<DELETE.length;i++)
			count = filter.executeSQL(DELETE[i]);
		return count;
	}

	public int save(Feature orig)
	{
		String[] keyCols =
		{
			"FEATUREID"
		};
		// CREATEDATE is reset to the current time on every save, not only on insert.
		setTSValue("CREATEDATE", new java.util.Date());
		return save(orig, "FEATURE", keyCols);
	}

	public Feature saveNew()
	{
		saveNew("FEATURE");
		return lookupThis("FEATURE");
	}

	public static Feature getFeature(long featureID)
	{
		// Values outside the int range are truncated by the cast.
		return getFeature((int)featureID);
	}

	public static Feature getFeature(int featureID)
	{
		Feature query = new Feature();
		String sql = LOOKUP + " AND FEATUREID={FEATUREID}";

		query.setFeatureID(featureID);

		List<Feature> rows = query.getDataSet(sql);
		return (rows.size() > 0) ? rows.get(0) : null;
	}

	public static Feature[] getFeatures(int docID)
	{
		return getFeatures(docID, -1);
	}

	public static Feature[] getFeatures(int docID, int pageID)
	{
		return getFeatures(docID, pageID, null);
	}

	/**
	 * Searches feature(s). Fitting to the parameters.
	 * 
	 * @param docID Feature must match if docID > -1
	 * @param pageID Feature must match if pageID > -1; if -2, then the feature must have a null value for page
	 * @param featureCode Feature must match if not <code>null</code>
	 * @return The matching features
	 */
	public static Feature[] getFeatures(int docID, int pageID, String featureCode)
	{
		Feature query = new Feature();
		String sql = LOOKUP;
		if(docID > -1)
		{
			sql += " AND DOCUMENTID={DOCUMENTID}";
			query.setDocumentID(docID);
		}
		// -1 (or any negative other than -2) applies no page filter; -2 selects features not tied
		// to a page.
		if(pageID > -1)
		{
			sql += " AND PAGEID={PAGEID}";
			query.setPageID(pageID);
		}
		else
			if(pageID == -2)
			{
				sql += " AND PAGEID is null";
			}
		
		if(featureCode != null)
		{
			sql += " AND FEATURECODE={FEATURECODE}";
			query.setFeatureCode(featureCode);
		}
		
		List<Feature> rows = query.getDataSet(sql);
		return rows.toArray(new Feature[0]);
	}

	public int getFeatureID()
	{
		return getIntValue("FEATUREID");
	}

	public void setFeatureID(int val)
	{
		setIntValue("FEATUREID", val);
	}

	public int getDocumentID()
	{
		return getIntValue("DOCUMENTID");
	}

	public void setDocumentID(int val)
	{
		setIntValue("DOCUMENTID", val);
	}

	public int getPageID()
	{
		return getIntValue("PAGEID");
	}

	public void setPageID(int val)
	{
		setIntValue("PAGEID", val);
	}

	public String getProse()
	{
		return getStringValue("PROSE");
	}

	public void setProse(String val)
	{
		setValue("PROSE", val);
	}

	public String getUserID()
	{
		return getStringValue("USERID");
	}
	
	public Date getCreateDate()
	{
		return getDateValue("CREATEDATE");
	}

	public void setUserID(String val)
	{
		setValue("USERID", val);
	}

	public String getFeatureCode()
	{
		return getStringValue("FEATURECODE");
	}

	public void setFeatureCode(String val)
	{
		setValue("FEATURECODE", val);
	}

	public String getStringVal1()
	{
		return getStringValue("STRINGVAL1");
	}

	public void setStringVal1(String val)
	{
		setValue("STRINGVAL1", val);
	}

	public String getStringVal2()
	{
		return getStringValue("STRINGVAL2");
	}

	public void setStringVal2(String val)
	{
		setValue("STRINGVAL2", val);
	}

	public String getStringVal3()
	{
		return getStringValue("STRINGVAL3");
	}

	public void setStringVal3(String val)
	{
		setValue("STRINGVAL3", val);
	}

	public int getIntVal1()
	{
		return getIntValue("INTVAL1");
	}

	public void setIntVal1(int val)
	{
		setIntValue("INTVAL1", val);
	}

	public int getIntVal2()
	{
		return getIntValue("INTVAL2");
	}

	public void setIntVal2(int val)
	{
		setIntValue("INTVAL2", val);
	}

	public void setDateVal1(Date val)
	{
		setDateValue("DATEVAL1", val);
	}

	public Date getDateVal1()
	{
		return getDateValue("DATEVAL1");
	}
	
	public void setDateVal2(Date val)
	{
		setDateValue("DATEVAL2", val);
	}

	public Date getDateVal2()
	{
		return getDateValue("DATEVAL2");
	}
	
	/**
	 * Cuts the feature region out of the page's first surrogate image. Returns null when there is
	 * no region, no page ID, no surrogate image, or when loading fails.
	 */
	public BufferedImage getClip()
	{
		BufferedImage retVal = null;

		if(this.getRegionBox() != null && getValue("PAGEID") != null)
			try
			{
				Page p = Page.getPage(getDocumentID(), getPageID());
				p.setContentAccessLevel(999);
				if(p.getSurrogateImages() == null || p.getSurrogateImages().length < 1)
					return null;
				Surrogate.SurrogateImage i = p.getSurrogateImages()[0];
				BufferedImage image = ImageIO.read(new URL(i.getWebFriendlyURL()));
				Rectangle r = this.getRegionBox(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
				BufferedImage zimage = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
		        Graphics2D g = zimage.createGraphics();
		        
		        // Copies the region, scaled to the image's pixels, at 1:1 into the new image. Parts of r
		        // outside the source image stay black, the initial colour of a TYPE_INT_RGB image.
		        g.drawImage(image, 0, 0, r.width, r.height, r.x, r.y, r.x + r.width, r.y + r.height, null, null);
		        g.dispose();
				retVal = zimage;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		
		return retVal;
	}
	
	public boolean generateCacheClips(String baseLocation, String baseURL, int height)
	{
		ImageWriter imageWriter = null;
		try
		{
			BufferedImage image = getClip();
			if(image == null)
				return false;
			
			if(!baseURL.endsWith("/")) baseURL += "/";
			
			// Files are grouped per document. Example: document 10, page 3, feature 42 gives
			// "10/3_42.jpg" and "10/3_42_thumb.jpg".
			String imageName = getDocumentID()+"/"+getPageID() + "_" + getFeatureID() + ".jpg";
			String thumbName = getDocumentID()+"/"+getPageID() + "_" + getFeatureID() + "_thumb.jpg";
			
			File imageFile = new File(baseLocation,imageName);
			
			if(!imageFile.getParentFile().exists()) imageFile.getParentFile().mkdirs();
			if(imageFile.exists()) imageFile.delete();

			// generate image
			imageWriter = ImageIO.getImageWritersByFormatName("jpeg").next();
			float q = 95;

			ImageWriteParam iwp = imageWriter.getDefaultWriteParam();
			iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Quality is given as a percentage and converted to the 0..1 range the writer expects,
			// here 0.95.
			iwp.setCompressionQuality(q / 100);
			
			IIOImage iimage = new IIOImage(image, null, null);
			try(ImageOutputStream out = ImageIO.createImageOutputStream(imageFile)) {
				imageWriter.setOutput(out);
				imageWriter.write(null, iimage, iwp);
			}
			
			// generate thumb
			BufferedImage zimage = Surrogate.SurrogateImage.generateThumbnail(image, height);
			
			imageFile = new File(baseLocation,thumbName);
			
			if(!imageFile.getParentFile().exists()) imageFile.getParentFile().mkdirs();
			if(imageFile.exists()) imageFile.delete();

			// The same writer and compression settings are reused for the thumbnail after being
			// redirected to the second file.
			iimage = new IIOImage(zimage, null, null);
			try(ImageOutputStream out = ImageIO.createImageOutputStream(imageFile)) {
				imageWriter.setOutput(out);
				imageWriter.write(null, iimage, iwp);
			}
			
			Rectangle r = this.getRegionBox();
			
			setValue("CLIPCACHEURL", baseURL+imageName);
			setValue("CLIPCACHETHUMBURL", baseURL+thumbName);
			// The region is recorded as "x" + "y" + "w" + "h" joined by "x", e.g. "100x200x50x60".
			// getClipURL compares this to detect a changed region.
			setValue("CLIPCACHEREGIONAREACHECK", Integer.toString(r.x) + "x" + Integer.toString(r.y) + "x" + Integer.toString(r.width) + "x" + Integer.toString(r.height));
			// Succeeds only when exactly one FEATURE row is updated for this FEATUREID.
			return executeSQL("UPDATE FEATURE set CLIPCACHEURL={CLIPCACHEURL}, CLIPCACHETHUMBURL={CLIPCACHETHUMBURL}, CLIPCACHEREGIONAREACHECK={CLIPCACHEREGIONAREACHECK} WHERE FEATUREID={FEATUREID}") == 1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(imageWriter != null) imageWriter.dispose();
		}
		
		return false;
	}
	
	public String getClipURL()
	{
		// determine if caching hit is ok
		Rectangle r = this.getRegionBox();
		// The clip is regenerated when there is no region, no cached URL, or the stored "x y w h"
		// check string differs from the current region. The stored URL is returned whether or not
		// regeneration succeeded.
		if(r == null || getValue("CLIPCACHEURL") == null || getStringValue("CLIPCACHEURL").length() < 1 || !(r.x+"x"+r.y+"x"+r.width+"x"+r.height).equals(this.getValue("CLIPCACHEREGIONAREACHECK")))
			this.generateCacheClips(CLIPS_BASE_LOCATION, CLIPS_BASE_URL, THUMB_HEIGHT);
		
		return getStringValue("CLIPCACHEURL");
	}
	
	public String getClipThumbURL()
	{
		// determine if caching hit is ok
		Rectangle r = this.getRegionBox();
		// Same cache check as getClipURL, for the thumbnail URL; both URLs share one region check
		// string.
		if(r == null || getValue("CLIPCACHETHUMBURL") == null || getStringValue("CLIPCACHETHUMBURL").length() < 1 || !(r.x+"x"+r.y+"x"+r.width+"x"+r.height).equals(this.getValue("CLIPCACHEREGIONAREACHECK")))
			this.generateCacheClips(CLIPS_BASE_LOCATION, CLIPS_BASE_URL, THUMB_HEIGHT);
		
		return getStringValue("CLIPCACHETHUMBURL");
	}
	
	public FeatureDefinition getFeatureDefinition()
	{
		FeatureDefinition retVal = null;
		
		// The merged global map is consulted for the code, and a direct database lookup is the
		// fallback when it is absent.
		if(this.getValue("USERID") != null)
			retVal = getFeatureDefinitions(getUserID()).get(getFeatureCode());
		
		retVal = getFeatureDefinitions().get(getFeatureCode());
		
		if(retVal == null)
			retVal = getFeatureDefinition(getFeatureCode());

		return retVal;
	}
	
	/**
	 * Gets the region of this ({@link Feature instance}) in the virtual coordinate system.
	 * 
	 * @return The region, or <code>null</code> if not set.
	 * @see #getRegionBox(Rectangle)
	 */
	public Rectangle getRegionBox()
	{
		return getRegionBox(null);
	}
	
	/**
	 * Gets the region of this ({@link Feature instance}), optionally scaled to the given dimensions.
	 * 
	 * @param base The dimensions to which the stored virtual values for upper, lower, left, and right shall be scaled, or <code>null</code> for no scaling.
	 * @return The region, or <code>null</code> if not set. Unscaled values are relative to {@link #VIRTUAL_WIDTH} * {@link #VIRTUAL_HEIGHT}.
	 */
	public Rectangle getRegionBox(Rectangle base)
	{
		Rectangle val = null;
		// A region exists only when all four edge columns are set; width and height are derived
		// from the right and bottom edges minus the left and top.
		if(getValue("REGIONAREAUPPER") != null &&
				getValue("REGIONAREALEFT") != null &&
				getValue("REGIONAREALOWER") != null &&
				getValue("REGIONAREARIGHT") != null)
		{
			val = new Rectangle(
					getIntValue("REGIONAREALEFT"),
					getIntValue("REGIONAREAUPPER"),
					getIntValue("REGIONAREARIGHT") - getIntValue("REGIONAREALEFT"),
					getIntValue("REGIONAREALOWER") - getIntValue("REGIONAREAUPPER")
			);
			if(base != null)
			{
				// Stored coordinates are virtual (0..2,000,000), so each is multiplied by the base
				// size before dividing, in long so that the product does not wrap. Example: left
				// 500000, right 700000 with base width 1000 gives x=250, width=100.
				val.x = (int)((long)val.x * base.width / VIRTUAL_WIDTH);
				val.width = (int)((long)val.width * base.width / VIRTUAL_WIDTH);
				val.y = (int)((long)val.y * base.height / VIRTUAL_HEIGHT);
				val.height = (int)((long)val.height * base.height / VIRTUAL_HEIGHT);
			}
		}
		return val;
	}
	
	/**
	 * Stores the argument in this instance.
	 * 
	 * @param val Given with relative values (of size {@link #VIRTUAL_WIDTH} * {@link #VIRTUAL_HEIGHT}) for centralized coordinate system across images 
	 */
	public void setRegionBox(Rectangle val)
	{
		setRegionBox(val, null);
	}
	
	/**
	 * Stores the argument in this instance.
	 * 
	 * @param val The region; in coordinates of base if base is given, otherwise in the virtual coordinate system ({@link #VIRTUAL_WIDTH} * {@link #VIRTUAL_HEIGHT}). It is modified when scaled.
	 * @param base The dimensions val refers to, or <code>null</code>
	 */
	public void setRegionBox(Rectangle val, Rectangle base)
	{
		// The passed rectangle is modified in place when scaled. The region is stored as four
		// edges (left, upper, right = x+width, lower = y+height), not as origin and size. A null
		// region clears all four columns, which makes getRegionBox return null.
		if(val != null)
		{
			if(base != null)
			{
				// Converts pixel coordinates of base into the virtual 2,000,000-wide system,
				// multiplying first to keep precision. Example: x=250 on a 1000-wide base gives
				// 250*2000000/1000 = 500000. The product is taken in long so that it does not wrap.
				val.x = (int)((long)val.x * Feature.VIRTUAL_WIDTH / base.width);
				val.width = (int)((long)val.width * Feature.VIRTUAL_WIDTH / base.width);
				val.y = (int)((long)val.y * Feature.VIRTUAL_HEIGHT / base.height);
				val.height = (int)((long)val.height * Feature.VIRTUAL_HEIGHT / base.height);
			}
			setIntValue("REGIONAREALEFT", val.x);
			setIntValue("REGIONAREAUPPER", val.y);
			setIntValue("REGIONAREALOWER", val.y + val.height);
			setIntValue("REGIONAREARIGHT", val.x + val.width);
		}
		else
		{
			setValue("REGIONAREALEFT", null);
			setValue("REGIONAREAUPPER", null);
			setValue("REGIONAREALOWER", null);
			setValue("REGIONAREARIGHT", null);
		}
	}

	public void defaultAll()
	{
	}

	public String toFormattedXML()
	{
		return toFormattedXML(DETAIL_COMPLETE | FORMAT_FULL);
	}

	public String toFormattedXML(int outputType)
	{
		// The pageID attribute is written only for positive page IDs.
		StringBuffer retVal = new StringBuffer("<feature featureID=\"" + getFeatureID() + "\" docID=\"" + getDocumentID() + "\" " +
				(getPageID() > 0 ? "pageID=\"" + getPageID() + "\" " : "")
				+ "featureCode=\"" + getFeatureCode() + "\"");
		if(getUserID() != null)
			retVal.append(" userID=\"" + getUserID() + "\"");
		if(getCreateDate() != null)
			retVal.append(" createDate=\"" + getCreateDate() + "\"");

		// With the header-only detail level the element is self-closing and has no region or value
		// children.
		if((outputType & DETAIL_MASK) == DETAIL_HEADERONLY)
		{
			retVal.append("/>");
		}	
	
		else
		{
			retVal.append(">");

			Rectangle r = getRegionBox();
			
			if(r != null)
			{
				retVal.append("<regionBox");
				retVal.append(" upper=\"" + r.y + "\"");
				retVal.append(" left=\"" + r.x + "\"");
				retVal.append(" lower=\"" + (r.y + r.height) + "\"");
				retVal.append(" right=\"" + (r.x + r.width) + "\"");
				// Reading the thumbnail URL can generate the clip files and update the FEATURE
				// row, so producing XML may write to disk and the database.
				retVal.append(" cacheThumbURL=\"" + this.getClipThumbURL() + "\"");
				retVal.append("/>");
			}

			String val = getStringVal1();
			if(val != null && val.length() > 0)
			{
				retVal.append("<stringVal1>");
				retVal.append(HTTPUtils.canonize(val));
				retVal.append("</stringVal1>");
			}

			val = getStringVal2();
			if(val != null && val.length() > 0)
			{
				retVal.append("<stringVal2>");
				retVal.append(HTTPUtils.canonize(val));
				retVal.append("</stringVal2>");
			}

			val = getStringVal3();
			if(val != null && val.length() > 0)
			{
				retVal.append("<stringVal3>");
				retVal.append(HTTPUtils.canonize(val));
				retVal.append("</stringVal3>");
			}

			Date dval = getDateVal1();
			if(dval != null)
			{
				retVal.append("<dateVal1>");
				// Dates are written as yyyy-MM-dd.
				synchronized(df) { retVal.append(df.format(dval)); }
				retVal.append("</dateVal1>");
			}

			dval = getDateVal2();
			if(dval != null)
			{
				retVal.append("<dateVal2>");
				synchronized(df) { retVal.append(df.format(dval)); }
				retVal.append("</dateVal2>");
			}

			// The int getter cannot tell an unset column from 0, so the raw string value decides
			// whether the element is written.
			int ival = getIntVal1();
			val = getStringValue("INTVAL1");
			if(val != null && val.length() > 0)
			{
				retVal.append("<intVal1>");
				retVal.append(ival);
				retVal.append("</intVal1>");
			}

			ival = getIntVal2();
			val = getStringValue("INTVAL2");
			if(val != null && val.length() > 0)
			{
				retVal.append("<intVal2>");
				retVal.append(ival);
				retVal.append("</intVal2>");
			}

			val = getProse();
			if(val != null && val.length() > 0)
			{
				retVal.append("<prose>");
				retVal.append(HTTPUtils.canonize(val));
				retVal.append("</prose>");
			}

			retVal.append("</feature>");
		}

		return retVal.toString();
	}

	public static void main(String[] args)
	{
		DataObject.setDBConnector( new DBConnector()
		{
			Connection conn = null;
	
			public Connection getDBConnection(String connectionName )
			{
				try
				{
					String userName = "DB_USER";
					String password = "DB_PASSWORD";
					String url = Utils.getSysConfig().getProperty("FeatureMainJDBCURL", "jdbc:mysql://db.example/ntvmr");
					Class.forName ("com.mysql.jdbc.Driver").newInstance ();
					conn = DriverManager.getConnection (url, userName, password);
				}
				catch(Exception e)
				{
					System.err.println("Cannot connect to database server");
					System.err.println(e);
				}
				return conn;
			}
		} );
	
		FeatureDefinition[] features = getFeatureDefinitions().values().toArray(new FeatureDefinition[0]);
		// Orders definitions with a null category first and "Other" last. Other categories are
		// sorted by name, and within a category definitions are sorted by feature code. This keeps
		// each category contiguous for the grouping below.
		Arrays.sort(features,0, features.length, new Comparator<FeatureDefinition>() {
			public int compare(FeatureDefinition o1, FeatureDefinition o2)
			{
				if(o1.getFeatureCategory() == null)
					return o2.getFeatureCategory() == null ? 0 : -1;
				if(o2.getFeatureCategory() == null)
					return 1;
				if("Other".equals(o1.getFeatureCategory()))  // and o2 <> Other
					return "Other".equals(o2.getFeatureCategory()) ? 0 : 1;
				if("Other".equals(o2.getFeatureCategory()))  // and o1 <> Other
					return -1;
				if(o1.getFeatureCategory().equals(o2.getFeatureCategory()))
					return o1.getFeatureCode().compareTo(o2.getFeatureCode());
				return o1.getFeatureCategory().compareTo(o2.getFeatureCategory());				
			}
		});
		String lastCategory = null;
		for(FeatureDefinition f: features)
		{
			// Definitions that apply to neither manuscripts, pages nor surrogates are left out.
			if(f.isManuscriptFeature() || f.isPageFeature() || f.isSurrogateFeature())
			{
				// A category element is closed only when the category changes, and only if the
				// previous one was non-empty. Null or empty categories are printed without a
				// wrapper.
				if(lastCategory != null && !lastCategory.equals(f.getFeatureCategory()) && lastCategory.length() > 0)
					System.out.println("</FeatureCategory>");
	
				if(f.getFeatureCategory() != null && f.getFeatureCategory().length() > 0 && !f.getFeatureCategory().equals(lastCategory))
					System.out.println("<FeatureCategory name=\"" + f.getFeatureCategory() + "\">");
				
				lastCategory = f.getFeatureCategory();
				
				System.out.println(f.toFormattedXML());
			}
		}
		if(lastCategory != null)
			System.out.println("</FeatureCategory>");
	}
}
