/*
 * Writes a small managers ini file and checks that IniFile lists sections and keys in file order.
 */
package com.eg;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class IniFileTest {

	@Test
	public void readsSectionsAndKeysInFileOrder() throws Exception {
		File f = File.createTempFile("eg_managers", ".ini");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("[PRIMARY]\nmgr2=x\n[mgr2]\nurl = http://h:7077/a=b\nssl=false\nproxy=true\n[SECONDARY]\nmgr1=\n");
		w.close();
		IniFile ini = new IniFile(f.getPath());
		assertArrayEquals(new String[] { "PRIMARY", "mgr2", "SECONDARY" }, ini.getSubjects());
		assertArrayEquals(new String[] { "url", "ssl", "proxy" }, ini.getVariables("mgr2"));
		// Only the first = splits key from value, so the url keeps its a=b, and the spaces around
		// = are dropped; absent keys and sections give null.
		assertEquals("http://h:7077/a=b", ini.getValue("mgr2", "url"));
		assertNull(ini.getValue("mgr2", "natUrl"));
		assertNull(ini.getVariables("NONE"));
	}

}
