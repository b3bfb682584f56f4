/*
 * Exercises EgUtilities command execution, which returns [stdout lines, stderr lines], or null
 * when the program cannot start. Also covers LogFileReader reading from a byte offset.
 */
package com.egurkha.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class EgUtilitiesTest {

	@Test
	public void returnsStdoutAndStderrLines() {
		ArrayList out = EgUtilities.createInstance().getExecOutputLines("echo one  two");
		// The doubled space collapses to one because echo receives one and two as separate
		// arguments.
		assertEquals("[[one two], []]", out.toString());
		out = EgUtilities.createInstance().getExecOutputLines("ls /nonexistent-dir-eg");
		assertEquals(2, out.size());
		assertEquals(0, ((ArrayList) out.get(0)).size());
		assertTrue(((ArrayList) out.get(1)).size() > 0);
		assertNull(EgUtilities.createInstance().getExecOutputLines("no-such-program-eg"));
	}

	@Test
	public void interruptEndsTheCommand() throws Exception {
		final ArrayList[] result = new ArrayList[1];
		Thread t = new Thread() {
			public void run() {
				result[0] = EgUtilities.createInstance().getExecOutputLines("sleep 30");
			}
		};
		long start = System.currentTimeMillis();
		t.start();
		Thread.sleep(500);
		// Interrupting the calling thread must end the 30-second sleep: the thread finishes within
		// 5 seconds and still returns both lists.
		t.interrupt();
		t.join(5000);
		assertFalse(t.isAlive());
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(2, result[0].size());
	}

	@Test
	public void logReaderStartsAtOffset() throws Exception {
		File f = File.createTempFile("server-metrics", ".json");
		f.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(f);
		fos.write("first\nsecond\nthird\n".getBytes("UTF-8"));
		fos.close();
		// Offset 6 skips the six bytes of "first\n", so reading begins at second; an offset equal
		// to the file length gives no lines.
		ArrayList lines = new LogFileReader(f.getPath(), 6, "none").readAllLines();
		assertEquals("[second, third]", lines.toString());
		assertEquals(0, new LogFileReader(f.getPath(), f.length(), "UTF-8").readAllLines().size());
	}
}
