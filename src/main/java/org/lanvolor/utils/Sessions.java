/*
 * Keeps one shared in-memory registry of per-session attribute maps, each keyed by a random hex
 * hash. createSession must run first: setting an attribute on an unknown hash does nothing, and
 * reading from an unknown hash gives null.
 */
package org.lanvolor.utils;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sessions kept in memory, each under a random hash, with named attributes.
 */
public class Sessions {

	private static final Sessions instance = new Sessions();
	private final SecureRandom random = new SecureRandom();
	/**
	 * Both levels are concurrent maps so requests can read and write at once; these maps reject
	 * null keys and values, which is why the methods below guard against null.
	 */
	private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();

	public static Sessions getInstance() {
		return instance;
	}

	public String createSession() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuffer hash = new StringBuffer();
		// Each byte becomes two lowercase hex digits (a byte of -1 gives "ff"), so every hash is
		// 32 characters long.
		for(byte b : bytes) hash.append(String.format("%02x", b));
		sessions.put(hash.toString(), new ConcurrentHashMap<String, Object>());
		return hash.toString();
	}

	public void setSessionAttribute(String sessionHash, String name, Object value) {
		Map<String, Object> session = sessions.get(sessionHash);
		if(session==null) return;
		// A null value removes the attribute, since the concurrent map cannot hold null.
		if(value==null) session.remove(name);
		else session.put(name, value);
	}

	/** Null for an unknown session or attribute. */
	public Object getSessionAttribute(String sessionHash, String name) {
		Map<String, Object> session = sessionHash==null ? null : sessions.get(sessionHash);
		return session==null ? null : session.get(name);
	}

	public void closeSession(String sessionHash) {
		if(sessionHash!=null) sessions.remove(sessionHash);
	}
}
