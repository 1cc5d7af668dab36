/*
 * Ties VersionedRepo's work-queue mode to the web application's lifecycle: the servlet container
 * calls contextInitialized at startup to turn it on, and contextDestroyed at shutdown to turn it
 * off, logging each step.
 */
package org.lanvolor.community.web;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.lanvolor.repo.VersionedRepo;

public class VMRCREServletContextListener implements ServletContextListener {
	public void contextDestroyed(javax.servlet.ServletContextEvent sce) {
		System.out.println("VMRCRE ServletContext destroyed");
		VersionedRepo.setUseWorkQueue ( false );
	}

	public void contextInitialized(javax.servlet.ServletContextEvent sce) {
		System.out.println("VMRCRE ServletContext started");
		VersionedRepo.setUseWorkQueue ( true );
	}
}
