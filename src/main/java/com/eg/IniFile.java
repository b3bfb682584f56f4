/*
 * Parses a UTF-8 INI file once, in the constructor, into three structures that the getters only
 * read. subjects holds section names in first-seen order, variables maps each section to its keys
 * in first-seen order, and values maps section + newline + key to the value text.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * An INI file: [Section] lines, then key=value lines split at the first '='. Sections and keys
 * keep their file order.
 */
public class IniFile {

	private ArrayList subjects = new ArrayList();
	private Hashtable variables = new Hashtable();
	private Hashtable values = new Hashtable();

	public IniFile(String path) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			String section = null;
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
					// A section header that appears again is merged into the first one, so its
					// keys are appended rather than starting a new entry.
					if (!variables.containsKey(section)) {
						subjects.add(section);
						variables.put(section, new ArrayList());
					}
					continue;
				}
				int ind = line.indexOf('=');
				// Lines before any header, lines without '=', and lines starting with '=' (ind 0)
				// are dropped. "a=b=c" gives key a and value b=c.
				if (section == null || ind <= 0) {
					continue;
				}
				String key = line.substring(0, ind).trim();
				ArrayList keys = (ArrayList) variables.get(section);
				// A repeated key keeps its first position, but the put below makes the last value
				// win.
				if (!keys.contains(key)) {
					keys.add(key);
				}
				values.put(section + "\n" + key, line.substring(ind + 1).trim());
			}
		} finally {
			br.close();
		}
	}

	public String getValue(String subject, String variable) {
		return (String) values.get(subject + "\n" + variable);
	}

	public String[] getSubjects() {
		return (String[]) subjects.toArray(new String[0]);
	}

	public String[] getVariables(String subject) {
		ArrayList keys = (ArrayList) variables.get(subject);
		if (keys == null) {
			return null;
		}
		return (String[]) keys.toArray(new String[0]);
	}
}
