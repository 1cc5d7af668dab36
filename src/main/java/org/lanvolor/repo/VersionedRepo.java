package org.lanvolor.repo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.lanvolor.utils.Utils;

/**
 * Files of the transcription repository, a git work tree under the VersionedRepoRoot setting.
 */
public class VersionedRepo {

	private static boolean useWorkQueue = false;

	public static void setUseWorkQueue(boolean val) {
		useWorkQueue = val;
	}

	public static boolean getUseWorkQueue() {
		return useWorkQueue;
	}

	/**
	 * The text of path as it stands, or as committed in versionHash; null when absent.
	 */
	public static StringBuffer getFile(String path, String userID, String versionHash) {
		File root = new File(Utils.getSysConfig().getProperty("VersionedRepoRoot"));
		try {
			if(versionHash==null || versionHash.trim().length()<1) {
				File f = new File(root, path);
				return f.isFile() ? new StringBuffer(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : null;
			}
			Process p = new ProcessBuilder("git", "-C", root.getPath(), "show", versionHash.trim()+":"+path).redirectErrorStream(false).start();
			InputStream is = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int len; (len = is.read(buffer))>-1;) out.write(buffer, 0, len);
			return p.waitFor()==0 ? new StringBuffer(out.toString("UTF-8")) : null;
		} catch(Exception e) {
			return null;
		}
	}
}
