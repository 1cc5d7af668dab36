package org.lanvolor.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

public class HTTPUtils {

	/** Escapes text for XML text and attributes; null gives "". */
	public static String canonize(String text) {
		if(text==null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * GET when params is null, else a POST of params (form-encoded unless contentType is given);
	 * basic authentication when userName is given. Up to tries attempts; the body, or an empty
	 * buffer when all failed.
	 */
	public static StringBuffer postURL(String url, String params, String contentType, String userName, String password, int tries) {
		for(int t=0; t<tries; t++) {
			try {
				URLConnection conn = new URL(url).openConnection();
				if(userName!=null) {
					conn.setRequestProperty("Authorization", "Basic "+Base64.getEncoder().encodeToString((userName+":"+(password==null ? "" : password)).getBytes("UTF-8")));
				}
				if(params!=null) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", contentType!=null ? contentType : "application/x-www-form-urlencoded");
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					out.write(params.getBytes("UTF-8"));
					out.close();
				}
				if(conn instanceof HttpURLConnection && ((HttpURLConnection)conn).getResponseCode()>=400) continue;
				InputStream is = conn.getInputStream();
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for(int len; (len = is.read(buffer))>-1;) bytes.write(buffer, 0, len);
				is.close();
				return new StringBuffer(bytes.toString("UTF-8"));
			} catch(Exception e) {}
		}
		return new StringBuffer();
	}
}
