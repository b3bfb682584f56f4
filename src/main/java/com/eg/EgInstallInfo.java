package com.eg;

import java.io.File;
import java.net.InetAddress;

/**
 * Where the agent is installed, its version and this VM's host name.
 */
public class EgInstallInfo {

	public static String version = "7.2.4";

	private static String installDir = "";

	public static void setInstallDir(String dir) {
		if (dir == null) {
			dir = "";
		}
		// Callers append "/lib/...", so a trailing separator is dropped.
		while (dir.length() > 1 && (dir.endsWith("/") || dir.endsWith("\\"))) {
			dir = dir.substring(0, dir.length() - 1);
		}
		installDir = dir;
	}

	public static String getInstallDir() {
		return installDir;
	}

	public static String getHostName() {
		String hostName = System.getenv("COMPUTERNAME");
		try {
			if (hostName == null || hostName.trim().length() == 0) {
				hostName = InetAddress.getLocalHost().getHostName();
			}
		} catch (Exception ex) {
		}
		return hostName;
	}

	/**
	 * Renames from to to, replacing an existing target.
	 */
	public static boolean fileRename(String from, String to) {
		File target = new File(to);
		if (target.exists() && !target.delete()) {
			return false;
		}
		return new File(from).renameTo(target);
	}
}
