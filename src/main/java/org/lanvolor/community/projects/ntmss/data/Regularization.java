package org.lanvolor.community.projects.ntmss.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.lanvolor.data.DataObject;
import org.lanvolor.sword.keys.VerseKey;
import org.lanvolor.utils.HTTPUtils;

/**
 * Regularization rules for words in the edited text and the code to apply
 * them to transcription text.
 */
public class Regularization {
	// set up logging
	private static Logger logger = Logger.getLogger(Regularization.class);

	/**
	 * Class representing a regularization rule.
	 * 
	 */
	public static class RegularizationRule extends
			DataObject<RegularizationRule> {
		private static final long serialVersionUID = -2916988118001698262L;

		public RegularizationRule(int ruleID) {
			this();
			setRegularizationRuleID(ruleID);
		}

		public RegularizationRule() {
		}

		public long getRegularizationRuleID() {
			return getIntValue("REGULARIZATIONRULEID");
		}

		public void setRegularizationRuleID(int val) {
			setIntValue("REGULARIZATIONRULEID", val);
		}

		public String getUserID() {
			return getStringValue("USERID");
		}

		public void setUserID(String val) {
			setValue("USERID", val);
		}

		public String getGroupName() {
			return getStringValue("GROUPNAME");
		}

		public void setGroupName(String val) {
			setValue("GROUPNAME", val);
		}

		public int getContextVerse() {
			return getIntValue("CONTEXTVERSE");
		}

		public void setContextVerse(int val) {
			setIntValue("CONTEXTVERSE", val);
		}

		/**
		 * Scope values
		 */
		public static int SCOPE_GLOBAL = 0, SCOPE_VERSE = 1, SCOPE_ONCE = 2;

		public int getScope() {
			return getIntValue("SCOPE");
		}

		public void setScope(int val) {
			setIntValue("SCOPE", val);
		}

		public String getScopeText() {
			// The scope is used as an array index. A value outside 0..2 throws
			// ArrayIndexOutOfBoundsException.
			return (new String[] { "Global", "Verse", "Once" })[getScope()];
		}

		/**
		 * Visibility values
		 */
		public static int VISIBILITY_PRIVATE = 0, VISIBILITY_PUBLIC = 1;

		public int getVisibility() {
			return getIntValue("VISIBILITY");
		}

		public void setVisibility(int val) {
			setIntValue("VISIBILITY", val);
		}

		public String getVisibilityText() {
			// Visibility must be 0 or 1, or the lookup throws.
			return (new String[] { "Private", "Public" })[getVisibility()];
		}

		public String getComment() {
			return getStringValue("COMMENT");
		}

		public void setComment(String val) {
			setValue("COMMENT", val);
		}

		public String getSourceWord() {
			return getStringValue("SOURCEWORD");
		}

		public void setSourceWord(String val) {
			setValue("SOURCEWORD", val);
		}

		public String getTargetWord() {
			return getStringValue("TARGETWORD");
		}

		public void setTargetWord(String val) {
			setValue("TARGETWORD", val);
		}

		public String getContextPre() {
			return getStringValue("CONTEXTPRE");
		}

		public void setContextPre(String val) {
			setValue("CONTEXTPRE", val);
		}

		public String getContextPost() {
			return getStringValue("CONTEXTPOST");
		}

		public void setContextPost(String val) {
			setValue("CONTEXTPOST", val);
		}

		public Date getCreateDate() {
			return getDateValue("CREATEDATE");
		}

		/**
		 * Type values
		 */
		public static int TYPE_SPELLING = 0, TYPE_ITACISM = 1,
				TYPE_ABBREVIATION = 2, TYPE_UNCLEAR_RESOLVED = 3,
				TYPE_PARALLEL_SEGMENTATION = 4, TYPE_RECONSTRUCTED = 5,
				TYPE_NONE = 6, TYPE_ORTHOGRAPHIC = 7, TYPE_REGULARIZED = 8,
				TYPE_FML = 9, TYPE_OTHER = 10, TYPE_UT_VIDETUR = 11;

		public int getType() {
			return getIntValue("TYPE");
		}

		public void setType(int val) {
			setIntValue("TYPE", val);
		}

		public static String[] getTypeTexts() {
			// Order must match the TYPE_ constants, since getTypeText indexes this array by type
			// value. For example, TYPE_ITACISM = 1 gives "Itacism".
			return new String[] { "Spelling", "Itacism", "Abbreviation",
					"Unclear Resolved", "Parallel Segmentation",
					"Reconstructed", "None", "Orthographic", "Regularised",
					"FML", "Other", "Ut Videtur" };
		}

		public String getTypeText() {
			return getTypeTexts()[getType()];
		}

		/**
		 * Binary options flag, allows combinations
		 */
		public static int OPTION_IGNORE_SUPPLIED = 1,
				OPTION_IGNORE_UNCLEAR = 2, OPTION_ONLY_NOMSAC = 4;

		/**
		 * Bit mask of the OPTION_ flags. For example, 5 is IGNORE_SUPPLIED plus ONLY_NOMSAC.
		 */
		public int getOptions() {
			return getIntValue("RULEOPTIONS");
		}

		/**
		 * Joins the names of the set flags with "|" in bit order. For example, 5 gives
		 * "IGNORE_SUPPLIED|ONLY_NOMSAC", and 0 gives "".
		 */
		public String getOptionsCodes() {
			String retVal = "";
			int options = getOptions();
			if ((options & OPTION_IGNORE_SUPPLIED) > 0) {
				retVal += (retVal.length() > 0 ? "|" : "") + "IGNORE_SUPPLIED";
			}
			if ((options & OPTION_IGNORE_UNCLEAR) > 0) {
				retVal += (retVal.length() > 0 ? "|" : "") + "IGNORE_UNCLEAR";
			}
			if ((options & OPTION_ONLY_NOMSAC) > 0) {
				retVal += (retVal.length() > 0 ? "|" : "") + "ONLY_NOMSAC";
			}
			return retVal;
		}

		public void setOptions(int options) {
			setIntValue("RULEOPTIONS", options);
		}

		private static String[] DELETE = {
				"DELETE FROM REGULARIZATIONRULE WHERE REGULARIZATIONRULEID={REGULARIZATIONRULEID}",
				"DELETE FROM REGULARIZATIONRULEEXCEPTION WHERE REGULARIZATIONRULEID={REGULARIZATIONRULEID}" };

		/**
		 * Delete a regularization rule from the system along with its
		 * exceptions.
		 * 
		 * @param ruleID
		 *            the ID of the rule to delete
		 * @return the result of the last delete statement
		 */
		public static int deleteRegularizationRule(int ruleID) {
			RegularizationRule filter = new RegularizationRule(ruleID);
			int count = 0;
			for (int i = 0; i < DELETE.length; i++) {
				// Rule first, then its exceptions. The value returned is the row count of the
				// exception delete.
				count = filter.executeSQL(DELETE[i]);
			}
			return count;
		}

		/**
		 * Convenience wrapper for
		 * {@linkplain #getRegularizationRule(int, int, String, String)}
		 * 
		 * @param ruleID
		 *            ID of rule to retrieve
		 * @param contextVerseOSISID
		 *            OSISID of context verse
		 * @return the rule found
		 */
		public static RegularizationRule getRegularizationRule(int ruleID,
				String contextVerseOSISID, String userID, String groupName) {
			return getRegularizationRule(ruleID, new VerseKey(
					contextVerseOSISID).getHashNumber(), userID, groupName);
		}

		/**
		 * Convenience wrapper for
		 * {@linkplain #getRegularizationRule(int, int, String, String)}
		 * 
		 * @param ruleID
		 *            ID of rule to retrieve
		 * @return the rule found
		 */
		public static RegularizationRule getRegularizationRule(int ruleID) {
			// -1 skips the exception lookup, and the null user and group add no filters.
			return getRegularizationRule(ruleID, -1, null, null);
		}

		/**
		 * Return a regularization rule for a paricular ID. If a context verse
		 * ID is supplied then return the lowest exception verse ID that exists
		 * for the rule.
		 * 
		 * @param ruleID
		 *            ID of rule to retrieve
		 * @param contextVerseHash
		 *            hash ID of contextVerse
		 * @param userID
		 *            only select rule exceptions belonging to specified user
		 * @param groupName
		 *            only select rule exceptions belonging to specified group
		 * @return the regularization rule found
		 */
		public static RegularizationRule getRegularizationRule(int ruleID,
				int contextVerseHash, String userID, String groupName) {
			String sql = "SELECT RR.*";
			RegularizationRule query = new RegularizationRule(ruleID);
			// A contextVerseHash of -1 or less leaves out the exception column, so
			// getVerseExceptions() on the result is empty.
			if (contextVerseHash > -1) {
				// MIN over rows whose VERSE equals the context verse is either that verse hash or
				// NULL. VERSEEXCEPTION therefore records whether this rule has an exception for
				// the verse, under the same user and group filters.
				sql += ", (SELECT MIN(VERSE) FROM REGULARIZATIONRULEEXCEPTION WHERE REGULARIZATIONRULEID=RR.REGULARIZATIONRULEID AND VERSE={CONTEXTVERSE}";
				query.setContextVerse(contextVerseHash);
				if (userID != null) {
					sql += " AND USERID={USERID}";
					query.setUserID(userID);
				}
				if (groupName != null) {
					sql += " AND GROUPNAME={GROUPNAME}";
					query.setGroupName(groupName);
				}
				sql += ") VERSEEXCEPTION";
			}
			sql += " FROM REGULARIZATIONRULE RR WHERE REGULARIZATIONRULEID={REGULARIZATIONRULEID}";
			// Each {NAME} placeholder in the SQL is matched by a value set on query above.
			// Whenever a placeholder is added, its set call must be added with it.
			List<RegularizationRule> r = query.getDataSet(sql);
			// Returns null when no rule has this ID.
			return r.size() > 0 ? r.get(0) : null;
		}

		public String getContextVerseOSISID() {
			// Empty string when the row has no CONTEXTVERSE value.
			return getValue("CONTEXTVERSE") != null ? new VerseKey(
					getContextVerse()).getOSISRef() : "";
		}

		@Override
		public int save(RegularizationRule orig) {
			String[] keyCols = { "REGULARIZATIONRULEID" };
			return save(orig, "REGULARIZATIONRULE", keyCols);
		}

		@Override
		public RegularizationRule saveNew() {
			saveNew("REGULARIZATIONRULE");
			return lookupThis("REGULARIZATIONRULE");
		}

		public boolean hasException(String osisID) {
			return hasException(new VerseKey(osisID).getHashNumber());
		}

		public boolean hasException(int verseHash) {
			return getVerseExceptions().contains(verseHash);
		}

		/**
		 * Holds at most one verse hash. It is filled only when the row was loaded with the
		 * VERSEEXCEPTION column, so rules loaded without a context verse report no exceptions.
		 */
		public Vector<Integer> getVerseExceptions() {
			Vector<Integer> retVal = new Vector<Integer>();
			if (getValue("VERSEEXCEPTION") != null) {
				retVal.add(getIntValue("VERSEEXCEPTION"));
			}
			return retVal;
		}

		/**
		 * Format the regularization rule as an XML string.
		 * 
		 * @return the rule as XML
		 */
		public String toFormattedXML() {
			StringBuffer retVal = new StringBuffer();
			retVal.append("<regularization regID=\""
					+ getRegularizationRuleID() + "\"");
			retVal.append(" userID=\"" + canonize(getUserID()) + "\"");
			retVal.append(" group=\"" + canonize(getGroupName()) + "\"");
			// group and groupName carry the same value.
			retVal.append(" groupName=\"" + canonize(getGroupName()) + "\"");
			retVal.append(" scope=\"" + getScopeText() + "\"");
			retVal.append(" visibility=\"" + getVisibilityText() + "\"");
			retVal.append(" contextVerse=\"" + getContextVerseOSISID() + "\"");
			retVal.append(" type=\"" + getTypeText() + "\"");
			retVal.append(" options=\"" + getOptions() + "\"");
			retVal.append(" optionsCodes=\"" + getOptionsCodes() + "\"");
			retVal.append(" createDate=\"" + getCreateDate() + "\"");
			retVal.append(">\n");
			retVal.append("<sourceWord>" + canonize(getSourceWord()) + "</sourceWord>");
			retVal.append("<targetWord>" + canonize(getTargetWord()) + "</targetWord>");
			retVal.append("<contextPre>" + canonize(getContextPre()) + "</contextPre>");
			retVal.append("<contextPost>" + canonize(getContextPost()) + "</contextPost>");
			Vector<Integer> e = getVerseExceptions();
			// The verseExceptions element appears only when the rule was loaded with a matching
			// exception.
			if (e.size() > 0) {
				retVal.append("<verseExceptions>");
				for (int i : e) {
					retVal.append("<verseException verse=\""
							+ new VerseKey(i).getOSISRef() + "\" verseHash=\""
							+ i + "\"/>");
				}
				retVal.append("</verseExceptions>");
			}
			// The comment element is written only when the comment is non-empty.
			if (getComment() != null && getComment().length() > 0)
				retVal.append("<comment>" + HTTPUtils.canonize(getComment())
						+ "</comment>");
			retVal.append("</regularization>");
			return retVal.toString();
		}

		private static String canonize(String val) {
			return val == null ? null : HTTPUtils.canonize(val);
		}

	}

	/**
	 * Find the verse and once scoped rules for a particular verse.
	 * 
	 * @param userID
	 *            the ID of the logged on user.
	 * @param publicOnly
	 *            only return public rules.
	 * @param osisID
	 *            OSIS-encoded version ID of the verse.
	 * @return array of rules for the verse.
	 */
	public static RegularizationRule[] getRulesByVerse(String userID,
			boolean publicOnly, String osisID) {
		return getRulesByVerse(userID, publicOnly, osisID, null);
	}

	/**
	 * Find the verse and once scoped rules for a particular verse.
	 * 
	 * @param userID
	 *            the ID of the logged on user.
	 * @param publicOnly
	 *            only return public rules.
	 * @param osisID
	 *            version ID of the verse.
	 * @return array of rules for the verse.
	 */
	public static RegularizationRule[] getRulesByVerse(String userID,
			boolean publicOnly, int osisID) {
		return getRulesByVerse(userID, publicOnly, osisID, null);
	}

	/**
	 * Find the verse and once scoped rules for a particular verse.
	 * 
	 * @param userID
	 *            the ID of the logged on user.
	 * @param publicOnly
	 *            only return public rules.
	 * @param osisID
	 *            OSIS-encoded version ID of the verse.
	 * @param groupName
	 *            name of the group for which to retrieve rules. If null then
	 *            rules for all groups will be returned.
	 * @return array of rules for the verse.
	 */
	public static RegularizationRule[] getRulesByVerse(String userID,
			boolean publicOnly, String osisID, String groupName) {
		return getRulesByVerse(userID, publicOnly,
				new VerseKey(osisID).getHashNumber(), groupName);
	}

	/**
	 * Find the verse and once scoped rules for a particular verse.
	 * 
	 * @param userID
	 *            the ID of the logged on user. If null then all users' rules
	 *            are included.
	 * @param publicOnly
	 *            only return public rules.
	 * @param verseHash
	 *            hashed version ID of the verse.
	 * @param groupName
	 *            name of the group for which to retrieve rules. If null then
	 *            rules for all groups will be returned.
	 * @return array of rules for the verse.
	 */
	public static RegularizationRule[] getRulesByVerse(String userID,
			boolean publicOnly, int verseHash, String groupName) {
		RegularizationRule query = new RegularizationRule();
		// Only Verse and Once scoped rules are returned; global rules come from getRulesGlobal.
		// SCOPE2 exists only to bind the second scope value.
		String sql = "SELECT * FROM REGULARIZATIONRULE RR WHERE CONTEXTVERSE={CONTEXTVERSE} AND (SCOPE={SCOPE} OR SCOPE={SCOPE2})";
		if (userID != null) {
			sql += " AND USERID={USERID}";
			query.setUserID(userID);
		}
		query.setUserID(userID);
		query.setContextVerse(verseHash);
		query.setScope(RegularizationRule.SCOPE_VERSE);
		query.setIntValue("SCOPE2", RegularizationRule.SCOPE_ONCE);
		if (groupName != null) {
			sql += " AND GROUPNAME={GROUPNAME}";
			query.setGroupName(groupName);
		}
		// Without publicOnly, both private and public rules are returned, within the user and
		// group filters.
		if (publicOnly) {
			sql += " AND VISIBILITY={VISIBILITY}";
			query.setVisibility(RegularizationRule.VISIBILITY_PUBLIC);
		}
		List<RegularizationRule> rows = query.getDataSet(sql);
		return rows.toArray(new RegularizationRule[0]);
	}

	/**
	 * Convenience wrapper for
	 * {@linkplain #setRuleException(int, int, String, String)}.
	 * 
	 * @param ruleID
	 *            ID of rule to except.
	 * @param osisID
	 *            OSIS-encoded verse ID.
	 * @param userID
	 *            user registering the exception
	 * @param groupName
	 *            might be null
	 */
	public static void setRuleException(int ruleID, String osisID,
			String userID, String groupName) {
		setRuleException(ruleID, new VerseKey(osisID).getHashNumber(), userID,
				groupName);
	}

	/**
	 * Add an exception to a rule for a particular verse.
	 * 
	 * @param ruleID
	 *            ID of rule to except.
	 * @param verseHash
	 *            hashed verse ID.
	 * @param userID
	 *            user registering the exception
	 * @param groupName
	 *            might be null
	 */
	public static void setRuleException(int ruleID, int verseHash,
			String userID, String groupName) {
		// GROUPNAME and USERID are listed only when given, so a null leaves that column out of the
		// INSERT.
		String columns = "REGULARIZATIONRULEID, VERSE", values = "{REGULARIZATIONRULEID}, {VERSE}";
		RegularizationRule query = new RegularizationRule();
		query.setRegularizationRuleID(ruleID);
		query.setIntValue("VERSE", verseHash);
		if (groupName != null) {
			columns += ", GROUPNAME";
			values += ", {GROUPNAME}";
			query.setGroupName(groupName);
		}
		if (userID != null) {
			columns += ", USERID";
			values += ", {USERID}";
			query.setUserID(userID);
		}
		String sql = "INSERT INTO REGULARIZATIONRULEEXCEPTION (" + columns
				+ ") VALUES (" + values + ")";
		query.executeSQL(sql);
	}

	/**
	 * Remove an exception to a rule for a particular verse.
	 * 
	 * @param ruleID
	 *            ID of rule to except.
	 * @param verseHash
	 *            hashed verse ID.
	 * @param userID
	 *            if not null then only remove that user's exceptions.
	 * @param groupName
	 *            if not null then only remove group's exceptions.
	 */
	public static void deleteRuleException(int ruleID, int verseHash,
			String userID, String groupName) {
		// A null userID or groupName drops that filter, so every matching exception for the rule
		// and verse is removed.
		String sql = "DELETE FROM REGULARIZATIONRULEEXCEPTION WHERE REGULARIZATIONRULEID={REGULARIZATIONRULEID} AND VERSE={VERSE}";
		RegularizationRule query = new RegularizationRule();
		query.setRegularizationRuleID(ruleID);
		query.setIntValue("VERSE", verseHash);
		if (groupName != null) {
			sql += " AND GROUPNAME={GROUPNAME}";
			query.setGroupName(groupName);
		}
		if (userID != null) {
			sql += " AND USERID={USERID}";
			query.setUserID(userID);
		}
		query.executeSQL(sql);
	}

	/**
	 * Return all global rules accessible to a given user.
	 * 
	 * @param userID
	 *            ID of user for whom this is called.
	 * @param publicOnly
	 *            do not return any private rules.
	 * @return array of global rules accessible to user.
	 */
	public static RegularizationRule[] getRulesGlobal(String userID,
			boolean publicOnly) {
		return getRulesGlobal(userID, publicOnly, null);
	}

	/**
	 * Return all global rules accessible to a given user.
	 * 
	 * @param userID
	 *            ID of user for whom this is called.
	 * @param publicOnly
	 *            do not return any private rules.
	 * @param groupName
	 *            name of the group for which to retrieve rules. If null then
	 *            rules for all groups will be returned.
	 * @return array of global rules accessible to user.
	 */
	public static RegularizationRule[] getRulesGlobal(String userID,
			boolean publicOnly, String groupName) {
		return getRulesGlobal(userID, publicOnly, groupName, -1);
	}

	/**
	 * Return all global rules accessible to a given user.
	 * 
	 * @param userID
	 *            ID of user for whom this is called.
	 * @param publicOnly
	 *            do not return any private rules.
	 * @param groupName
	 *            name of the group for which to retrieve rules. If null then
	 *            rules for all groups will be returned.
	 * @param contextVerseOSISID
	 *            used to get exceptions.
	 * @return array of global rules accessible to user.
	 */
	public static RegularizationRule[] getRulesGlobal(String userID,
			boolean publicOnly, String groupName, String contextVerseOSISID) {
		return getRulesGlobal(userID, publicOnly, groupName, new VerseKey(
				contextVerseOSISID).getHashNumber());
	}

	/**
	 * Return all global rules accessible to a given user.
	 * 
	 * @param userID
	 *            ID of user for whom this is called.
	 * @param publicOnly
	 *            do not return any private rules.
	 * @param groupName
	 *            name of the group for which to retrieve rules. If null then
	 *            rules for all groups will be returned.
	 * @param contextVerseHash
	 *            used to get exceptions.
	 * @return array of global rules accessible to user.
	 */
	public static RegularizationRule[] getRulesGlobal(String userID,
			boolean publicOnly, String groupName, int contextVerseHash) {
		logger.debug("getRulesGlobal(userID: " + userID + ", publicOnly: "
				+ publicOnly + ", groupName: " + groupName
				+ ", contextVerseHash: " + contextVerseHash + ")");
		RegularizationRule query = new RegularizationRule();
		String extraWhere = "";
		String sql;
		query.setScope(RegularizationRule.SCOPE_GLOBAL);
		if (userID != null) {
			extraWhere += " AND USERID={USERID}";
			query.setUserID(userID);
		}
		if (groupName != null) {
			extraWhere += " AND GROUPNAME={GROUPNAME}";
			query.setGroupName(groupName);
		}
		sql = "SELECT RR.*";
		// -1 means no context verse, and no VERSEEXCEPTION column is selected.
		if (contextVerseHash > -1) {
			query.setContextVerse(contextVerseHash);
			// extraWhere is used both here and in the outer WHERE. An exception therefore counts
			// only if it carries the same user and group filters as the rules being selected.
			sql += ", (SELECT MIN(VERSE) FROM REGULARIZATIONRULEEXCEPTION WHERE REGULARIZATIONRULEID=RR.REGULARIZATIONRULEID AND VERSE={CONTEXTVERSE}"
					+ extraWhere + ") VERSEEXCEPTION";
		}
		sql += " FROM REGULARIZATIONRULE RR WHERE SCOPE={SCOPE}" + extraWhere;
		if (publicOnly) {
			sql += " AND VISIBILITY={VISIBILITY}";
			query.setVisibility(RegularizationRule.VISIBILITY_PUBLIC);
		}
		List<RegularizationRule> rows = query.getDataSet(sql);
		return rows.toArray(new RegularizationRule[0]);
	}

	/**
	 * Bulk-change the visibility of all rules belonging to a particular user
	 * and group combination.
	 * 
	 * @param userID
	 *            user to whom rules belong.
	 * @param groupName
	 *            group to whom rules belong.
	 * @param visibility
	 *            0 = private, 1 = public.
	 */
	public static void setRulesVisibility(String userID, String groupName,
			int visibility) {
		RegularizationRule query = new RegularizationRule();
		String sql = "UPDATE REGULARIZATIONRULE SET VISIBILITY={VISIBILITY} WHERE USERID={USERID} AND GROUPNAME={GROUPNAME}";
		query.setVisibility(visibility);
		query.setUserID(userID);
		query.setGroupName(groupName);
		query.executeSQL(sql);
	}

	/**
	 * Apply the supplied rules to the input text. First run (type 0)
	 * will ignore any parallel segmentation rules. These are only run on the
	 * final pass (type 1)
	 * 
	 * @param contextVerse
	 *            hashed verse ID; non-global rules only apply to their own
	 *            context verse
	 * @param rules
	 *            Vector of rules applicable to this verse.
	 * @param text
	 *            input text to run regex's on.
	 * @return regularized text.
	 */
	public static String regularize(int contextVerse,
			Vector<RegularizationRule> rules, String text) {
		// Null or empty text is returned unchanged, and the rules are not touched.
		if (text == null || text.length() < 1)
			return text;
		// Runs of spaces are collapsed to one, so a multi-word source word written with single
		// spaces can still match.
		text = text.replaceAll("  +", " ");
		for (int type = 0; type < 2; type++) {
			for (RegularizationRule r : rules) {
				if (type == 0 && r.getType() != RegularizationRule.TYPE_PARALLEL_SEGMENTATION || type == 1
						&& r.getType() == RegularizationRule.TYPE_PARALLEL_SEGMENTATION) {
					// Two passes over the same rule list: every rule except parallel segmentation
					// runs first, then the parallel segmentation rules run on the already
					// rewritten text. Within a pass, rules apply in vector order, each one seeing
					// the output of the one before.
					String s = r.getSourceWord();
					if ((r.getOptions() & RegularizationRule.OPTION_ONLY_NOMSAC) > 0
							&& !Transcription.Convert.hasOverline(s)) {
						StringBuffer d = new StringBuffer();
						for (int j = 0; j < s.length(); j++) {
							char ch = s.charAt(j);
							d.append(ch);
							d.append("\u0305");
						}
						s = d.toString();
					}
					// A global rule applies in every verse. Any other scope, Verse or Once,
					// applies only when the rule's context verse equals contextVerse. Verse
					// exceptions are not consulted here.
					if (r.getScope() == RegularizationRule.SCOPE_GLOBAL
							|| r.getContextVerse() == contextVerse) {
						// Every occurrence of the source word standing alone, bounded by the start
						// or end of the text or by whitespace, is replaced. The leading boundary is
						// captured and put back as $1; the trailing one is a lookahead, left for the
						// next occurrence to match. Both words are quoted, so every character in
						// them, $ and backslash included, stands for itself.
						text = text.replaceAll("(^|\\s)" + Pattern.quote(s) + "(?=$|\\s)", "$1"
								+ Matcher.quoteReplacement(r.getTargetWord()));
					}
				}
			}
		}
		return text;
	}

	public static void main(String[] args) {
		// set up the DBConnector
		DataObject.setDBConnector(new DataObject.DBConnector() {
			Connection conn = null;

			// Each call opens a new connection and keeps it in conn. If opening fails, the
			// connection from the last successful call is returned, or null if none succeeded.
			public Connection getDBConnection(String connectionName) {
				try {
					String userName = "intf";
					String password = "PASSWORD";
					String url = "jdbc:mysql://localhost/intf";
					Class.forName("com.mysql.jdbc.Driver").newInstance();
					conn = DriverManager
							.getConnection(url, userName, password);
					System.out.println("Database connection established");
				} catch (Exception e) {
					System.err.println("Cannot connect to database server");
				}
				return conn;
			}
		});
		System.out
				.println(RegularizationRule.getRegularizationRule(1));
	}
}
