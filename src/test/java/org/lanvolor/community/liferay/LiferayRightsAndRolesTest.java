/*
 * Exercises the Liferay-backed RightsAndRoles against an in-memory portal seeded with sample
 * users, groups and sites. It covers authentication, user lookup by id, by name and by sign-in
 * cookies, group and site lookup, role checks, and opening and closing sessions through the
 * session cookie. Servlet requests and responses are dynamic proxies that answer only the cookie
 * calls.
 */
package org.lanvolor.community.liferay;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import com.liferay.portal.service.CompanyLocalServiceUtil;
import com.liferay.util.Encryptor;
import org.junit.Test;
import org.lanvolor.examples.LiferayExample;
import org.lanvolor.stubs.liferay.InMemoryPortal;
import org.lanvolor.utils.Sessions;
import org.lanvolor.webtools.RightsAndRoles;

/** Liferay rights and roles on the portal stand-in. */
public class LiferayRightsAndRolesTest {

	InMemoryPortal portal;
	LiferayRightsAndRoles rr;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh seeded portal and a new LiferayRightsAndRoles; the constructor
		// also makes it the shared RightsAndRoles instance.
		portal = LiferayExample.portal();
		rr = new LiferayRightsAndRoles();
	}

	static HttpServletRequest request(final Cookie... cookies) {
		// Only getCookies is answered and every other call returns null, which would throw if the
		// code under test called a method returning a primitive. Called with no cookies,
		// getCookies gives an empty array, not null.
		return (HttpServletRequest)Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if(m.getName().equals("getCookies")) return cookies;
				return null;
			}
		});
	}

	static HttpServletResponse response(final List<Cookie> sent) {
		// addCookie calls are recorded, in order, into the caller's list; everything else is
		// ignored.
		return (HttpServletResponse)Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if(m.getName().equals("addCookie")) sent.add((Cookie)args[0]);
				return null;
			}
		});
	}

	@Test
	public void authenticate() {
		// The third argument ends up as a userData element in the user document.
		RightsAndRoles.User u = rr.authenticateUser("bob", "hunter2", "data");
		assertEquals("102", u.getInternalUserID());
		assertEquals("bob@example.org", u.getEmailAddress());
		assertEquals("Reader", u.getJobTitle());
		assertEquals("Bob B. Brown", u.getFullName());
		assertTrue(u.toString().contains("<userData>data</userData>"));
		// A wrong password and an unknown user name both give null instead of throwing.
		assertNull(rr.authenticateUser("bob", "wrong", null));
		assertNull(rr.authenticateUser("carol", "hunter2", null));
		// blank names are skipped in the full name
		assertTrue(rr.getUser("alice").toString().contains("<FullName>Alice Ashby</FullName>"));
	}

	@Test
	public void users() throws Exception {
		// Lookups by internal id and by screen name; unknown ones give null.
		assertEquals("alice", rr.getUser(101L).getUserName());
		assertNull(rr.getUser(999L));
		assertNull(rr.getUser("nobody"));
		// signIn returns the portal's login cookies, and the user is found from them.
		assertEquals("bob", rr.getUser(request(portal.signIn(102))).getUserName());
		assertNull(rr.getUser(request()));
		Cookie[] cookies = portal.signIn(101);
		// A second sign-in of the same user must leave the cookies from the first one working.
		portal.signIn(101);
		assertEquals("alice", rr.getUser(request(cookies)).getUserName());
		// The user id part exists, but the encrypted UUID is not one the portal stored, so no user
		// is returned.
		Cookie[] stranger = {InMemoryPortal.cookie("USER_UUID", Encryptor.encrypt(CompanyLocalServiceUtil.getCompanyById(10154).getKeyObj(), "101.unknown")), cookies[1]};
		assertNull("a UUID the store does not hold", rr.getUser(request(stranger)));
	}

	@Test
	public void groups() {
		// A user group added with id 301 is found by that id.
		portal.addUserGroup(10154, 301, "Shadow", "a user group with a site's id", 102);
		assertEquals("Shadow", rr.getUserGroup(301).getName());
		assertEquals("Transcribers", rr.getUserGroup(201).getName());
		// A site is found by its id, by its short name and by its descriptive name alike; getName
		// reports the descriptive name.
		portal.addSite(10154, 302, 0, "IGNTP", "International Greek NT Project", "", 102);
		assertEquals("International Greek NT Project", rr.getUserGroup(302).getName());
		assertNull(rr.getUserGroup(999));
		assertEquals(201, rr.getUserGroup("Transcribers").getID());
		assertEquals(302, rr.getUserGroup("IGNTP").getID());
		assertEquals(302, rr.getUserGroup("International Greek NT Project").getID());
		assertNull(rr.getUserGroup("Nobody"));

		// Counts include sites as well as user groups; the second user's three include the group
		// and the site added above.
		assertEquals(2, rr.getUserGroups(101, false).size());
		assertEquals(3, rr.getUserGroups(102, false).size());
		int members = 0;
		// An id of -1 lists every group; with full details each carries its member screen names:
		// two for group 201, and only the second user for site 302.
		for(RightsAndRoles.UserGroup g : rr.getUserGroups(-1, true)) {
			if(g.getID()==201) members = g.getUsers().size();
			if(g.getID()==302) assertEquals("[bob]", g.getUsers().toString());
		}
		assertEquals(2, members);
		// Without full details the member lists stay empty.
		for(RightsAndRoles.UserGroup g : rr.getUserGroups(-1, false)) assertEquals(0, g.getUsers().size());
	}

	@Test
	public void roles() {
		RightsAndRoles.User alice = rr.getUser("alice");
		RightsAndRoles.User bob = rr.getUser("bob");
		RightsAndRoles.UserGroup ecm = rr.getUserGroup("ECM");
		// With a null group the portal-wide role is checked; with a group the site role is
		// checked, so a portal role asked for within a site is false.
		assertTrue(rr.hasRole(alice, "Administrator", null));
		assertFalse(rr.hasRole(bob, "Administrator", null));
		assertFalse(rr.hasRole(alice, "Unknown", null));
		assertTrue(rr.hasRole(alice, "Site Administrator", ecm));
		assertFalse(rr.hasRole(bob, "Site Administrator", ecm));
		assertFalse(rr.hasRole(alice, "Administrator", ecm));
	}

	@Test
	public void sessions() {
		RightsAndRoles.User alice = rr.authenticateUser("alice", "secret", null);
		List<Cookie> sent = new ArrayList<Cookie>();
		// Opening a session sends one cookie whose value is the returned hash and whose max age of
		// -1 keeps it only for the browser session.
		String hash = rr.openSession(alice, response(sent));
		assertEquals(hash, sent.get(0).getValue());
		assertEquals(-1, sent.get(0).getMaxAge());
		// The full name is copied into the shared session registry under "fullName".
		assertEquals("Alice Ashby", Sessions.getInstance().getSessionAttribute(hash, "fullName"));
		String xml = alice.toString();
		// The user document now also holds the session hash and the user's groups and sites.
		assertTrue(xml, xml.contains("<SessionHash>"+hash+"</SessionHash>"));
		assertTrue(xml, xml.contains("<UserGroup name=\"Transcribers\""));
		assertTrue(xml, xml.contains("name=\"Editio Critica Maior\""));

		// The request cookie is rebuilt from the name the response used.
		Cookie session = new Cookie(sent.get(0).getName(), hash);
		assertEquals("alice", rr.getCurrentUser(request(session), response(sent)).getUserName());
		assertNull(rr.getCurrentUser(request(), response(sent)));
		// Closing sends a second cookie that expires the first; after that, the same request
		// cookie no longer yields a user.
		rr.closeSession(hash, response(sent));
		assertEquals("", sent.get(1).getValue());
		assertEquals(0, sent.get(1).getMaxAge());
		assertEquals("/", sent.get(1).getPath());
		assertNull(rr.getCurrentUser(request(session), response(sent)));
	}
}
