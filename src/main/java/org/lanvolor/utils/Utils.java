package org.lanvolor.utils;

import java.io.InputStream;
import java.util.Properties;

public class Utils {

	private static Properties sysConfig = null;

	/**
	 * The settings of sysconfig.properties on the classpath, read once; a JVM -D property of the
	 * same name overrides a key.
	 */
	public static synchronized Properties getSysConfig() {
		if(sysConfig==null) {
			Properties p = new Properties();
			try {
				InputStream is = Utils.class.getResourceAsStream("/sysconfig.properties");
				if(is!=null) {
					p.load(is);
					is.close();
				}
			} catch(Exception e) {
				throw new IllegalStateException("Cannot read sysconfig.properties", e);
			}
			for(String key : System.getProperties().stringPropertyNames()) {
				if(p.containsKey(key)) p.setProperty(key, System.getProperty(key));
			}
			sysConfig = p;
		}
		return sysConfig;
	}
}
