package com.eg;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Reads lib/eg_managersetup.ini, the details of the eG manager this agent reports to.
 */
public class EgManagerObject {

	/**
	 * Returns the key=value pairs of the file, or null when there is no such file.
	 */
	public static Properties loadEgManagerIniFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			props.load(fis);
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
			}
		}
		return props;
	}

	public static boolean fileRename(String from, String to) {
		return EgInstallInfo.fileRename(from, to);
	}
}
