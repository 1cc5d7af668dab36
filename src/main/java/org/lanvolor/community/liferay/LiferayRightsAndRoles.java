/*
 * Backs the rights-and-roles interface with Liferay portal services: users, user groups and sites
 * are looked up through Liferay's local service utilities and copied into this application's own
 * User and UserGroup objects. Most lookups use the company id read from the LiferayCompanyDefault
 * system property. Login runs through authenticateUser; openSession then stores user fields in the
 * shared Sessions store under a new hash and sends that hash as a cookie, and getCurrentUser later
 * reads the hash back and reloads the user from Liferay by the stored id. Lookup failures are
 * mostly caught and turned into null or empty results.
 */
package org.lanvolor.community.liferay;

import com.liferay.portal.NoSuchGroupException;
import com.liferay.portal.NoSuchUserException;
import com.liferay.portal.NoSuchUserGroupException;
import com.liferay.portal.kernel.util.CookieKeys;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Group;
import com.liferay.portal.security.auth.AuthenticatedUserUUIDStoreUtil;
import com.liferay.portal.service.CompanyLocalServiceUtil;
import com.liferay.portal.service.GroupLocalServiceUtil;
import com.liferay.portal.service.UserGroupLocalServiceUtil;
import com.liferay.portal.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.service.UserLocalServiceUtil;
import com.liferay.util.Encryptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.lanvolor.utils.Sessions;
import org.lanvolor.utils.Utils;
import org.lanvolor.webtools.RightsAndRoles;

public class LiferayRightsAndRoles extends RightsAndRoles {
  
  final static Logger logger = Logger.getLogger( LiferayRightsAndRoles.class);

  public static class LiferayUser extends User {

    @Override
    public String toXML(int indentLevel) {
      // Same getter call as in toString, so XML output also sees the full name filled in first.
      getFullName();
      return super.toXML(indentLevel);
    }

    @Override
    public String toString() {
      getFullName(); // hit the getter here to make sure it's populated
      return super.toString();
    }
  }

  /**
   * Treats siteID first as a Liferay UserGroup id and, when that yields nothing, as a Group (site)
   * id; returns null when neither exists, because getUserGroup(Group) returns null for a null
   * group.
   */
  public UserGroup getUserGroup(long siteID) {
    
    com.liferay.portal.model.UserGroup u = null;
    try {
      u = UserGroupLocalServiceUtil.getUserGroup(siteID);
    }
    catch(NoSuchUserGroupException e) {
      logger.debug("No such userGroup: " + siteID + "; trying siteID...");
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    if(u!=null) return getUserGroup(u); // this one's a Liferay UserGroup
    
    Group g = null;
    try {
      g = GroupLocalServiceUtil.getGroup(siteID);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return getUserGroup(g); // this one's a Liferay Group/Site
  }
  
  /**
   * Resolves the name in three steps: UserGroup by name, Group by name, then a scan of
   * getGroups(companyID, 0, true) for the first group whose descriptive name equals siteName. A
   * missing or non-numeric LiferayCompanyDefault makes parseInt throw here, outside any try.
   */
  public UserGroup getUserGroup(String siteName) {
    
    int companyID = Integer.parseInt(Utils.getSysConfig().getProperty("LiferayCompanyDefault"));
    com.liferay.portal.model.UserGroup u = null;
    try {
      u = UserGroupLocalServiceUtil.getUserGroup(companyID, siteName);
    }
    catch(NoSuchUserGroupException e) {
      logger.debug("No such userGroup: " + siteName + "; trying siteName...");
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    if(u!=null) return getUserGroup(u); // this one's a Liferay UserGroup

    Group g = null;
    try {
      g = GroupLocalServiceUtil.getGroup(companyID, siteName);
    }
    catch(NoSuchGroupException e) {
      logger.error("No such userGroup or siteName: " + siteName);
    }
    catch(Exception e) {
      logger.error("userGroupName: " + siteName, e);
    }
    if(g!=null) return getUserGroup(g); // this one's a Liferay Group/Site
    
    try {
      // Reached only when both direct lookups returned null; returns null if no descriptive name
      // matches.
      List<Group> groups = GroupLocalServiceUtil.getGroups(companyID, 0, true);
      for(Group gi : groups) {
        if(siteName.equals(gi.getDescriptiveName())) return getUserGroup(gi);
      }
      return null;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Any negative userID, such as -1, selects all user groups and groups of the company; otherwise
   * only those the user belongs to. Both kinds go into the same set, and an entry that fails to
   * convert is skipped without stopping the rest. With fullDetails false no member lists are
   * fetched.
   */
  public Set<UserGroup> getUserGroups(long userID,boolean fullDetails) {
    
    int companyID = Integer.parseInt(Utils.getSysConfig().getProperty("LiferayCompanyDefault"));
    
    Set<UserGroup> retVal = new HashSet<UserGroup>();
    try {
      
      List<com.liferay.portal.model.UserGroup> userGroups = userID>-1 ? 
          UserGroupLocalServiceUtil.getUserUserGroups(userID) : 
            UserGroupLocalServiceUtil.getUserGroups(companyID);
      List<Group> sites = userID>-1 ?
          GroupLocalServiceUtil.getUserGroups(userID, true) :
            GroupLocalServiceUtil.getGroups(companyID, 0, true);
      
      for(com.liferay.portal.model.UserGroup ug : userGroups) {
        try {
          UserGroup lg = getUserGroup(ug,fullDetails);
          if(lg != null) retVal.add(lg);
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
      for(Group g : sites) {
        try {
          UserGroup lg = getUserGroup(g,fullDetails);
          if(lg != null) retVal.add(lg);
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
    catch(NoSuchUserException ee) {
      logger.debug(ee.toString());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return retVal;
  }
  
  /**
   * Turns the internal id into a screen name and reloads through getUser(String), so the result
   * comes from a default-company lookup; null if either lookup fails.
   */
  public User getUser(long internalUserID) {
    try {
      com.liferay.portal.model.User user = UserLocalServiceUtil.getUserById(internalUserID);
      if(user==null) return null;
      // build our own user object from the screen name
      return getUser(user.getScreenName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  public User getUser(HttpServletRequest request) {
    Company company = null;
    com.liferay.portal.model.User user = null;
    try {
      // Both Liferay login cookies must be present, or no user is returned. The decrypted UUID
      // must be registered in AuthenticatedUserUUIDStoreUtil, and its text before the first '.' is
      // the numeric user id, e.g. "1234.x" gives 1234; a UUID without '.' makes substring throw
      // and the method returns null.
      String uuid = CookieKeys.getCookie(request, "USER_UUID");
      String companyId = CookieKeys.getCookie(request, "COMPANY_ID");
      if(uuid!=null && companyId!=null) {
        company = CompanyLocalServiceUtil.getCompanyById(Integer.parseInt(companyId));
        uuid = Encryptor.decrypt(company.getKeyObj(), uuid);
        if (AuthenticatedUserUUIDStoreUtil.exists(uuid)) {
          String userIdString = uuid.substring(0, uuid.indexOf("."));
          user = UserLocalServiceUtil.getUserById(Long.parseLong(userIdString));
        }
      }
      if(user==null) return null;

      logger.debug("** found portal userName from liferay cookies: " + user);
      
      // build our own user object from the screen name
      return getUser(user.getScreenName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Returns null when no user has this screen name in the default company; otherwise a LiferayUser
   * holding the id, names, e-mail and job title from Liferay.
   */
  public User getUser(String userName) {

    User retVal = null;

    int companyID = Integer.parseInt(Utils.getSysConfig().getProperty("LiferayCompanyDefault"));
    try {
      com.liferay.portal.model.User user = UserLocalServiceUtil.getUserByScreenName(companyID, userName);

      retVal = new LiferayUser();
      retVal.setInternalUserID(Long.toString(user.getUserId()));
      retVal.setUserName(user.getScreenName());
      retVal.setEmailAddress(user.getEmailAddress());
      retVal.setFirstName(user.getFirstName());
      retVal.setMiddleName(user.getMiddleName());
      retVal.setLastName(user.getLastName());
      retVal.setJobTitle(user.getJobTitle());
    }
    catch(NoSuchUserException e) {
      e.toString();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return retVal;
  }
  
  public User authenticateUser(String userName,String passwd,String userData) {
    logger.info("LiferayRightsAndRoles.authenticateUser(" + userName + ")");
    int result = 0;
		HashMap<String,String[]> headerMap = new HashMap<String,String[]>();
		HashMap<String,String[]> parameterMap = new HashMap<String,String[]>();
		HashMap<String,Object> resultsMap = new HashMap<String,Object>();
    try {
      result = UserLocalServiceUtil.authenticateByScreenName(Integer.parseInt(Utils.getSysConfig().getProperty("LiferayCompanyDefault")), userName, passwd,headerMap,parameterMap,resultsMap);
      logger.info("LiferayRightsAndRoles.authenticateUser(" + userName + "): " + result);
      if(result!=1) return null; // 1 means authentication succeeded
      // The parsed value is not kept; a missing or non-integer userId entry throws, and the call
      // ends in the catch with null.
      Integer.parseInt(resultsMap.get("userId").toString());
      // If getUser finds nothing, setValue on null throws and null is returned; otherwise userData
      // is stored on the user under the name userData.
      User u = getUser(userName);
      u.setValue("userData", userData);
      return u;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static UserGroup getUserGroup(com.liferay.portal.model.UserGroup ug) {
    return getUserGroup(ug,true);
  }
  
  /**
   * Copies id, name and description, adding member screen names when fullDetails is set; any
   * exception while doing so makes the whole conversion return null.
   */
  public static UserGroup getUserGroup(com.liferay.portal.model.UserGroup ug,boolean fullDetails) {
    if(ug==null) return null;
    try {
      UserGroup userGroup = new UserGroup();
      userGroup.setID(ug.getUserGroupId());
      userGroup.setUserGroupName(ug.getName());
      userGroup.setDescription(ug.getDescription());
      if(fullDetails) {
        List<com.liferay.portal.model.User> users = UserLocalServiceUtil.getUserGroupUsers(ug.getUserGroupId());
        for(com.liferay.portal.model.User u : users) {
          userGroup.addUser(u.getScreenName());
        }
      }
      return userGroup;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  public static UserGroup getUserGroup(Group g) {
    return getUserGroup(g,true);
  }

  /**
   * Like the UserGroup variant, but also records the type label and uses the descriptive name;
   * failures are logged as warnings and give null.
   */
  public static UserGroup getUserGroup(Group g,boolean fullDetails) {
    if(g==null) return null;
    try {
      UserGroup userGroup = new UserGroup();
      userGroup.setType(g.getTypeLabel());
      userGroup.setID(g.getGroupId());
      userGroup.setUserGroupName(g.getDescriptiveName());
      userGroup.setDescription(g.getDescription());
      if(fullDetails) {
        List<com.liferay.portal.model.User> users = UserLocalServiceUtil.getGroupUsers(g.getGroupId());
        for(com.liferay.portal.model.User u : users) {
          userGroup.addUser(u.getScreenName());
        }
      }
      return userGroup;
    }
    catch(Exception e) {
      logger.warn("LiferayRightsAndRoles.getUserGroup(" + g.getGroupId() + "): " + e.toString());
    }
    return null;
  }
  
  /**
   * With a userGroup, asks whether the user holds the role within that group; without one, checks
   * the role company-wide, counting inherited roles. Any exception, including an internal id that
   * does not parse as an int, leaves the answer false. user must not be null, since the log line
   * reads it outside the try.
   */
  public boolean hasRole(User user,String role, UserGroup userGroup) {
    boolean hasRole = false;
    int companyID = Integer.parseInt(Utils.getSysConfig().getProperty("LiferayCompanyDefault"));
    try {
      hasRole = userGroup!=null ?
          UserGroupRoleLocalServiceUtil.hasUserGroupRole(Integer.parseInt(user.getInternalUserID()),userGroup.getID(),role) :
            com.liferay.portal.service.UserLocalServiceUtil.hasRoleUser(companyID, role, Integer.parseInt(user.getInternalUserID()), true);
    }
    catch(Exception e) {
    }
    logger.debug("hasRole: userName: " + user.getUserName() + "; role: " + role + (userGroup!=null ? "; userGroup: " + userGroup.getName() : "") + ": " + hasRole);
    return hasRole;
  }

  /**
   * The internal user id must parse as a long; it is stored as a Long, which getCurrentUser relies
   * on when casting the attribute back.
   */
  public String openSession(User user,HttpServletResponse response) {
    
    String sessionHash = Sessions.getInstance().createSession();

    user.includeUserGroups();
    
    user.setSessionHash(sessionHash);
    Sessions.getInstance().setSessionAttribute(sessionHash, "userID", Long.parseLong(user.getInternalUserID()));
    Sessions.getInstance().setSessionAttribute(sessionHash, "userName", user.getUserName());
    Sessions.getInstance().setSessionAttribute(sessionHash, "emailAddress", user.getEmailAddress());
    Sessions.getInstance().setSessionAttribute(sessionHash, "firstName", user.getFirstName());
    Sessions.getInstance().setSessionAttribute(sessionHash, "middleName", user.getMiddleName());
    Sessions.getInstance().setSessionAttribute(sessionHash, "lastName", user.getLastName());
    Sessions.getInstance().setSessionAttribute(sessionHash, "jobTitle", user.getJobTitle());
    Sessions.getInstance().setSessionAttribute(sessionHash, "fullName", user.getFullName());
    
    Cookie cookie = new Cookie(sessionKeyName,sessionHash);
    // A negative max age makes this a browser-session cookie that is not persisted; path "/" sends
    // it with every request to the host.
    cookie.setMaxAge(-1);
    cookie.setPath("/");
    response.addCookie(cookie);
    return sessionHash;
  }

  @Override
  public void closeSession(String sessionHash, HttpServletResponse response) {
    // Runs the inherited close first, then removes the session from the shared Sessions store.
    super.closeSession(sessionHash, response);
    Sessions.getInstance().closeSession(sessionHash);
  }

  /**
   * Returns null when there is no current session or it holds no userID; otherwise the user is
   * reloaded from Liferay by id rather than rebuilt from the stored session fields.
   */
  public User getCurrentUser(HttpServletRequest request,HttpServletResponse response) {

    User user = null;

    String currentSession = getCurrentSession(request, response);
    if(currentSession != null) {
      Long userID = (Long)Sessions.getInstance().getSessionAttribute(currentSession, "userID");
      if(userID != null) {
        user = getUser(userID);
      }
    }
    return user;
  }
}
