/*
 * Base for the application's user directory: subclasses supply the group lookup, while this class
 * reads and expires the session cookie and defines the User document and the UserGroup bean.
 * Constructing any subclass registers it as the shared instance. User.includeUserGroups then asks
 * that instance for the user's groups, so a subclass must be built before groups are included.
 */
package org.lanvolor.webtools;

import java.util.Set;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.lanvolor.xml.XMLBlock;
import org.lanvolor.xml.XMLObject;

/**
 * Who the users are, their groups and roles, and their sessions, kept in a session cookie. The
 * instance last constructed serves the whole application.
 */
public abstract class RightsAndRoles {

	/**
	 * Set by the constructor, so the most recently constructed subclass wins; it is null until one
	 * exists.
	 */
	private static RightsAndRoles instance = null;

	/** The name of the session cookie. */
	protected String sessionKeyName = "VMRSESSIONHASH";

	public RightsAndRoles() {
		instance = this;
	}

	public static RightsAndRoles getInstance() {
		return instance;
	}

	/**
	 * includeUserGroups calls this with fullDetails false.
	 */
	public abstract Set<UserGroup> getUserGroups(long userID, boolean fullDetails);

	/** The session cookie's value, or null. */
	public String getCurrentSession(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] cookies = request.getCookies();
		// getCookies gives null, not an empty array, when the request has no cookies; the first
		// cookie with the session name wins.
		if(cookies!=null) for(Cookie c : cookies) {
			if(sessionKeyName.equals(c.getName())) return c.getValue();
		}
		return null;
	}

	public void closeSession(String sessionHash, HttpServletResponse response) {
		// Expiry happens in the browser: a cookie of the same name with path "/" and max age 0
		// tells it to drop its copy.
		Cookie cookie = new Cookie(sessionKeyName, "");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		response.addCookie(cookie);
	}

	/** A user document, <User>, with its groups once included. */
	public static class User extends XMLObject {

		private static final long serialVersionUID = 6590839812640519227L;

		public User() {
			// Starts as an empty User element in a new document of its own; each setter below adds
			// or replaces a child element of that name.
			super(XMLBlock.createXMLBlock("<User></User>"));
		}

		public void setInternalUserID(String val) { setValue("InternalUserID", val); }
		public String getInternalUserID() { return getValue("InternalUserID"); }
		public void setUserName(String val) { setValue("UserName", val); }
		public String getUserName() { return getValue("UserName"); }
		public void setEmailAddress(String val) { setValue("EmailAddress", val); }
		public String getEmailAddress() { return getValue("EmailAddress"); }
		public void setFirstName(String val) { setValue("FirstName", val); }
		public String getFirstName() { return getValue("FirstName"); }
		public void setMiddleName(String val) { setValue("MiddleName", val); }
		public String getMiddleName() { return getValue("MiddleName"); }
		public void setLastName(String val) { setValue("LastName", val); }
		public String getLastName() { return getValue("LastName"); }
		public void setJobTitle(String val) { setValue("JobTitle", val); }
		public String getJobTitle() { return getValue("JobTitle"); }
		public void setSessionHash(String val) { setValue("SessionHash", val); }
		public String getSessionHash() { return getValue("SessionHash"); }

		/** The stored full name, else first, middle and last name joined, stored on first call. */
		public String getFullName() {
			// Once stored, FullName is returned as it is, so later changes to the name parts do
			// not alter it. Blank parts are skipped and the rest trimmed: first "Ann", middle " ",
			// last " Lee" gives "Ann Lee"; if all parts are blank, "" is stored.
			String fullName = getValue("FullName");
			if(fullName==null) {
				StringBuffer name = new StringBuffer();
				for(String part : new String[] {getFirstName(), getMiddleName(), getLastName()}) {
					if(part==null || part.trim().length()<1) continue;
					if(name.length()>0) name.append(' ');
					name.append(part.trim());
				}
				fullName = name.toString();
				setValue("FullName", fullName);
			}
			return fullName;
		}

		/** Writes the user's groups into the document. */
		public void includeUserGroups() {
			XMLBlock groups = getBlock("UserGroups");
			// Dropping the old list first keeps repeated calls from piling up several UserGroups
			// elements.
			if(groups!=null) removeChild(groups);
			groups = createBlock("UserGroups");
			// InternalUserID must be set and numeric, or parseLong throws NumberFormatException; a
			// registered instance must also exist.
			for(UserGroup g : getInstance().getUserGroups(Long.parseLong(getInternalUserID()), false)) {
				XMLBlock b = groups.createBlock("UserGroup");
				// setAttribute removes on null, so a group without a name or type just lacks that
				// attribute.
				b.setAttribute("oid", Long.toString(g.getID()));
				b.setAttribute("name", g.getName());
				b.setAttribute("type", g.type);
				if(g.description!=null) b.setValue("Description", g.description);
				// Adds one User child per member name, with the name as its text.
				for(String u : g.users) b.createBlock("User").getNode().setTextContent(u);
			}
		}
	}

	/** A group of users: a user group or a site. */
	public static class UserGroup {
		/**
		 * Package-private so includeUserGroups can read description, type and users directly,
		 * since these have no getters here.
		 */
		long id;
		String name, description, type;
		/**
		 * getUsers hands out this live Vector, not a copy.
		 */
		Vector<String> users = new Vector<String>();

		public void setID(long id) { this.id = id; }
		public long getID() { return id; }
		public void setUserGroupName(String name) { this.name = name; }
		public String getName() { return name; }
		public void setDescription(String description) { this.description = description; }
		public void setType(String type) { this.type = type; }
		public void addUser(String screenName) { users.add(screenName); }
		public Vector<String> getUsers() { return users; }
	}
}
