/*
 * Installs an in-memory portal with one company, two users, a user group, a site and two role
 * grants, then queries LiferayRightsAndRoles about that data. The queries cover a login with the
 * right password and with a wrong one, the group listing and three role checks. main calls
 * portal() before it creates the rights object, so the data exists when the queries run.
 */
package org.lanvolor.examples;

import org.lanvolor.community.liferay.LiferayRightsAndRoles;
import org.lanvolor.stubs.liferay.InMemoryPortal;
import org.lanvolor.utils.Utils;
import org.lanvolor.webtools.RightsAndRoles;

/**
 * The portal's part, on the Liferay stand-in: a company, users, a user group, a site and roles;
 * then the plug-in answers who is who.
 */
public class LiferayExample {

	public static InMemoryPortal portal() throws Exception {
		// Long.parseLong throws NumberFormatException when the setting is missing or not a number;
		// every add call below reuses this company number.
		long company = Long.parseLong(Utils.getSysConfig().getProperty("LiferayCompanyDefault"));
		InMemoryPortal portal = InMemoryPortal.install();
		portal.addCompany(company);
		portal.addUser(company, 101, "alice", "secret", "alice@example.org", "Alice", "", "Ashby", "Editor");
		portal.addUser(company, 102, "bob", "hunter2", "bob@example.org", "Bob", "B.", "Brown", "Reader");
		// The trailing ids 101 and 102 are the two users added above.
		portal.addUserGroup(company, 201, "Transcribers", "people who transcribe", 101, 102);
		portal.addSite(company, 301, 0, "ECM", "Editio Critica Maior", "the ECM site", 101);
		portal.addRole("Administrator", 101);
		// User 101 gets this role only under site 301, which main checks through the ECM group.
		portal.addGroupRole(101, 301, "Site Administrator");
		return portal;
	}

	public static void main(String[] args) throws Exception {
		portal();
		LiferayRightsAndRoles rr = new LiferayRightsAndRoles();
		RightsAndRoles.User alice = rr.authenticateUser("alice", "secret", "from the example");
		System.out.println("authenticated: "+alice);
		System.out.println("wrong password: "+rr.authenticateUser("alice", "guess", null));
		for(RightsAndRoles.UserGroup g : rr.getUserGroups(-1, true)) System.out.println("group "+g.getID()+" "+g.getName()+" "+g.getUsers());
		System.out.println("alice is Administrator: "+rr.hasRole(alice, "Administrator", null));
		System.out.println("alice is Site Administrator of ECM: "+rr.hasRole(alice, "Site Administrator", rr.getUserGroup("ECM")));
		System.out.println("bob is Administrator: "+rr.hasRole(rr.getUser("bob"), "Administrator", null));
	}
}
