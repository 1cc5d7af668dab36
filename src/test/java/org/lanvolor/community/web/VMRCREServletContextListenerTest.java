/*
 * Checks that initializing the servlet context listener turns on VersionedRepo's work queue and
 * destroying it turns the queue off, with a null event passed both times.
 */
package org.lanvolor.community.web;

import static org.junit.Assert.*;

import org.junit.Test;
import org.lanvolor.repo.VersionedRepo;

public class VMRCREServletContextListenerTest {

	@Test
	public void workQueueFollowsTheApplication() {
		VMRCREServletContextListener listener = new VMRCREServletContextListener();
		listener.contextInitialized(null);
		assertTrue(VersionedRepo.getUseWorkQueue());
		listener.contextDestroyed(null);
		assertFalse(VersionedRepo.getUseWorkQueue());
	}
}
