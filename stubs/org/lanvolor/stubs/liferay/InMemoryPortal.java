// STAND-IN for a Liferay 6.2 portal (see the class comment and the README).
package org.lanvolor.stubs.liferay;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.servlet.http.Cookie;

import com.liferay.portal.NoSuchCompanyException;
import com.liferay.portal.NoSuchGroupException;
import com.liferay.portal.NoSuchRoleException;
import com.liferay.portal.NoSuchUserException;
import com.liferay.portal.NoSuchUserGroupException;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.util.CookieKeys;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.UnicodeFormatter;
import com.liferay.portal.model.Company;
import com.liferay.portal.model.Group;
import com.liferay.portal.model.User;
import com.liferay.portal.model.UserGroup;
import com.liferay.portal.security.auth.AuthenticatedUserUUIDStore;
import com.liferay.portal.security.auth.AuthenticatedUserUUIDStoreUtil;
import com.liferay.portal.service.CompanyLocalService;
import com.liferay.portal.service.GroupLocalService;
import com.liferay.portal.service.UserGroupLocalService;
import com.liferay.portal.service.UserGroupRoleLocalService;
import com.liferay.portal.service.UserLocalService;
import com.liferay.util.Encryptor;

/**
 * STAND-IN for a Liferay 6.2 portal, which is the host of the rights-and-roles plug-in and is not
 * available here. It keeps companies, users with passwords, user groups, sites and roles in
 * memory, and registers them through Liferay's own hooks: PortalBeanLocatorUtil serves
 * java.lang.reflect.Proxy services and models, AuthenticatedUserUUIDStoreUtil the signed-in
 * UUIDs, PropsUtil the encryption settings. Passwords, memberships and roles are checked for
 * real; unknown ids throw Liferay's NoSuch* exceptions.
 */
public class InMemoryPortal {

	final Map<Long, Key> companies = new HashMap<Long, Key>();
	final Map<Long, Map<String, Object>> users = new LinkedHashMap<Long, Map<String, Object>>();
	final Map<Long, Map<String, Object>> userGroups = new LinkedHashMap<Long, Map<String, Object>>();
	final Map<Long, Map<String, Object>> sites = new LinkedHashMap<Long, Map<String, Object>>();
	final Map<String, Set<Long>> companyRoles = new HashMap<String, Set<Long>>();
	final Map<String, Set<String>> groupRoles = new HashMap<String, Set<String>>();
	final Set<String> uuids = new HashSet<String>();

	private static InMemoryPortal installed = null;

	/** The portal properties the plug-in's Liferay calls read, at the portal's defaults. */
	static final Map<Object, String> PROPERTIES = new HashMap<Object, String>();
	static {
		PROPERTIES.put("company.encryption.algorithm", "AES");
		PROPERTIES.put("company.encryption.key.size", "128");
		PROPERTIES.put("session.enable.persistent.cookies", "true");
	}

	/**
	 * Creates the portal and registers its services with Liferay's locators, once: the portal's
	 * service utilities keep the services they first locate. A later call empties the portal.
	 */
	public static synchronized InMemoryPortal install() {
		if(installed!=null) {
			for(Map<?, ?> m : new Map<?, ?>[] {installed.companies, installed.users, installed.userGroups, installed.sites, installed.companyRoles, installed.groupRoles}) m.clear();
			installed.uuids.clear();
			return installed;
		}
		final InMemoryPortal portal = installed = new InMemoryPortal();
		final Map<String, Object> services = new HashMap<String, Object>();
		for(Class<?> c : new Class<?>[] {UserLocalService.class, GroupLocalService.class, UserGroupLocalService.class, UserGroupRoleLocalService.class, CompanyLocalService.class}) {
			services.put(c.getName(), Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, portal.new Services()));
		}
		PortalBeanLocatorUtil.setBeanLocator((BeanLocator)Proxy.newProxyInstance(BeanLocator.class.getClassLoader(), new Class<?>[] {BeanLocator.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if(m.getName().equals("locate") && args[0] instanceof String) return services.get(args[0]);
				if(m.getName().equals("getClassLoader")) return InMemoryPortal.class.getClassLoader();
				if(m.getName().equals("getNames")) return services.keySet().toArray(new String[0]);
				// Any BeanLocator method other than locate, getClassLoader and getNames throws
				// UnsupportedOperationException here, which Liferay's locator does not do.
				throw new UnsupportedOperationException(m.getName());
			}
		}));
		PropsUtil.setProps((Props)Proxy.newProxyInstance(Props.class.getClassLoader(), new Class<?>[] {Props.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				// Any key outside PROPERTIES reads as null here, as does every Props method other
				// than get, whereas Liferay answers from its portal properties and their defaults.
				return m.getName().equals("get") ? PROPERTIES.get(args[0]) : null;
			}
		}));
		new AuthenticatedUserUUIDStoreUtil().setAuthenticatedUserUUIDStore(new AuthenticatedUserUUIDStore() {
			public boolean exists(String uuid) { return portal.uuids.contains(uuid); }
			public boolean register(String uuid) { return portal.uuids.add(uuid); }
			public boolean unregister(String uuid) { return portal.uuids.remove(uuid); }
		});
		return portal;
	}

	public void addCompany(long companyID) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		companies.put(companyID, generator.generateKey());
	}

	public void addUser(long companyID, long userID, String screenName, String password, String email, String first, String middle, String last, String jobTitle) {
		Map<String, Object> u = model("UserId", userID, "CompanyId", companyID, "ScreenName", screenName, "EmailAddress", email,
				"FirstName", first, "MiddleName", middle, "LastName", last, "JobTitle", jobTitle);
		u.put("password", password);
		users.put(userID, u);
	}

	public void addUserGroup(long companyID, long userGroupID, String name, String description, long... userIDs) {
		userGroups.put(userGroupID, model("UserGroupId", userGroupID, "CompanyId", companyID, "Name", name, "Description", description, "members", set(userIDs)));
	}

	public void addSite(long companyID, long groupID, long parentGroupID, String name, String descriptiveName, String description, long... userIDs) {
		sites.put(groupID, model("GroupId", groupID, "CompanyId", companyID, "ParentGroupId", parentGroupID, "Name", name,
				"DescriptiveName", descriptiveName, "Description", description, "TypeLabel", "open", "Site", true, "members", set(userIDs)));
	}

	/** A regular role held company-wide. */
	public void addRole(String roleName, long... userIDs) {
		companyRoles.put(roleName, set(userIDs));
	}

	/** A role held in one site or user group. */
	public void addGroupRole(long userID, long groupID, String roleName) {
		if(!groupRoles.containsKey(userID+"/"+groupID)) groupRoles.put(userID+"/"+groupID, new HashSet<String>());
		groupRoles.get(userID+"/"+groupID).add(roleName);
	}

	/** Signs the user in as the portal does: registers a UUID and gives the login cookies. */
	public Cookie[] signIn(long userID) throws Exception {
		long companyID = (Long)users.get(userID).get("CompanyId");
		String uuid = userID+"."+UUID.randomUUID();
		AuthenticatedUserUUIDStoreUtil.register(uuid);
		return new Cookie[] {cookie("USER_UUID", Encryptor.encrypt(companies.get(companyID), uuid)), cookie("COMPANY_ID", Long.toString(companyID))};
	}

	/** A cookie as the portal writes it: the values of its encoded cookies in hex. */
	public static Cookie cookie(String name, String value) {
		return new Cookie(name, CookieKeys.isEncodedCookie(name) ? UnicodeFormatter.bytesToHex(value.getBytes()) : value);
	}

	static Set<Long> set(long... ids) {
		Set<Long> s = new HashSet<Long>();
		for(long id : ids) s.add(id);
		return s;
	}

	static Map<String, Object> model(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for(int i=0; i<pairs.length; i+=2) m.put((String)pairs[i], pairs[i+1]);
		return m;
	}

	/** A model object answering its getters from the map. */
	static <T> T proxy(Class<T> type, final Map<String, Object> fields) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if(m.getName().equals("toString")) return fields.toString();
				if(m.getName().equals("hashCode")) return System.identityHashCode(proxy);
				// Equality here is by identity, so two proxies for the same user are not equal,
				// whereas Liferay's model objects compare by primary key. Any getter not held in
				// the map, and every setter, throws UnsupportedOperationException instead of
				// returning or storing a value.
				if(m.getName().equals("equals")) return proxy==args[0];
				if(m.getName().startsWith("get") && (args==null || args.length==0) && fields.containsKey(m.getName().substring(3))) return fields.get(m.getName().substring(3));
				throw new UnsupportedOperationException(m.getName());
			}
		}));
	}

	<T> List<T> proxies(Class<T> type, Map<Long, Map<String, Object>> table, Long companyID, Long memberID) {
		List<T> retVal = new ArrayList<T>();
		for(Map.Entry<Long, Map<String, Object>> e : table.entrySet()) {
			if(companyID!=null && !companyID.equals(e.getValue().get("CompanyId"))) continue;
			if(memberID!=null && !((Set<?>)e.getValue().get("members")).contains(memberID)) continue;
			retVal.add(proxy(type, e.getValue()));
		}
		return retVal;
	}

	List<User> usersOf(Map<String, Object> group) {
		List<User> retVal = new ArrayList<User>();
		if(group!=null) for(Object id : (Set<?>)group.get("members")) retVal.add(proxy(User.class, users.get(id)));
		return retVal;
	}

	Map<String, Object> byName(Map<Long, Map<String, Object>> table, long companyID, String name) {
		for(Map<String, Object> m : table.values()) {
			if(m.get("CompanyId").equals(companyID) && m.get("Name").equals(name)) return m;
		}
		return null;
	}

	/** The portal services, by method name and argument count. */
	class Services implements InvocationHandler {
		public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
			String name = m.getName()+"/"+(a==null ? 0 : a.length);
			String service = m.getDeclaringClass().getSimpleName();
			if(service.equals("CompanyLocalService") && name.equals("getCompanyById/1")) {
				final Key key = companies.get(a[0]);
				if(key==null) throw new NoSuchCompanyException("No company "+a[0]);
				return proxy(Company.class, model("CompanyId", a[0], "KeyObj", key));
			}
			if(service.equals("UserLocalService")) {
				if(name.equals("getUserById/1")) {
					if(!users.containsKey(a[0])) throw new NoSuchUserException("No user "+a[0]);
					return proxy(User.class, users.get(a[0]));
				}
				if(name.equals("getUserByScreenName/2") || name.equals("authenticateByScreenName/6")) {
					Map<String, Object> u = null;
					for(Map<String, Object> c : users.values()) {
						if(c.get("CompanyId").equals(a[0]) && c.get("ScreenName").equals(a[1])) u = c;
					}
					if(name.startsWith("get")) {
						if(u==null) throw new NoSuchUserException("No user "+a[1]);
						return proxy(User.class, u);
					}
					if(u==null) return 0;
					// The password is compared as plain text against the stored string and the
					// header and parameter arguments are ignored, whereas Liferay checks against
					// the user's encrypted stored password.
					if(!u.get("password").equals(a[2])) return -1;
					@SuppressWarnings("unchecked")
					Map<String, Object> results = (Map<String, Object>)a[5];
					results.put("userId", u.get("UserId"));
					return 1;
				}
				if(name.equals("getUserGroupUsers/1")) return usersOf(userGroups.get(a[0]));
				if(name.equals("getGroupUsers/1")) return usersOf(sites.get(a[0]));
				if(name.equals("hasRoleUser/4")) {
					if(!companyRoles.containsKey(a[1])) throw new NoSuchRoleException("No role "+a[1]);
					return companyRoles.get(a[1]).contains(a[2]);
				}
			}
			if(service.equals("UserGroupLocalService")) {
				if(name.equals("getUserGroup/1")) {
					if(!userGroups.containsKey(a[0])) throw new NoSuchUserGroupException("No user group "+a[0]);
					return proxy(UserGroup.class, userGroups.get(a[0]));
				}
				if(name.equals("getUserGroup/2")) {
					Map<String, Object> g = byName(userGroups, (Long)a[0], (String)a[1]);
					if(g==null) throw new NoSuchUserGroupException("No user group "+a[1]);
					return proxy(UserGroup.class, g);
				}
				if(name.equals("getUserUserGroups/1")) return proxies(UserGroup.class, userGroups, null, (Long)a[0]);
				if(name.equals("getUserGroups/1") && a[0] instanceof Long) return proxies(UserGroup.class, userGroups, (Long)a[0], null);
			}
			if(service.equals("GroupLocalService")) {
				if(name.equals("getGroup/1")) {
					if(!sites.containsKey(a[0])) throw new NoSuchGroupException("No group "+a[0]);
					return proxy(Group.class, sites.get(a[0]));
				}
				if(name.equals("getGroup/2")) {
					Map<String, Object> g = byName(sites, (Long)a[0], (String)a[1]);
					if(g==null) throw new NoSuchGroupException("No group "+a[1]);
					return proxy(Group.class, g);
				}
				if(name.equals("getUserGroups/2") && a[1] instanceof Boolean) return proxies(Group.class, sites, null, (Long)a[0]);
				if(name.equals("getGroups/3") && a[2] instanceof Boolean) {
					List<Group> retVal = new ArrayList<Group>();
					for(Map<String, Object> g : sites.values()) {
						if(g.get("CompanyId").equals(a[0]) && g.get("ParentGroupId").equals(a[1]) && g.get("Site").equals(a[2])) retVal.add(proxy(Group.class, g));
					}
					return retVal;
				}
			}
			if(service.equals("UserGroupRoleLocalService") && name.equals("hasUserGroupRole/3") && a[2] instanceof String) {
				Set<String> roles = groupRoles.get(a[0]+"/"+a[1]);
				return roles!=null && roles.contains(a[2]);
			}
			// Any service method not handled above throws UnsupportedOperationException instead of
			// doing what the Liferay service would.
			throw new UnsupportedOperationException(service+"."+name);
		}
	}
}
