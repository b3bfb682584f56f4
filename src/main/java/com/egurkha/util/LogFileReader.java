/*
 * Reads every line of a file from a byte offset to its end in one call, decoding with the given
 * charset or the platform default.
 */
package com.egurkha.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads a log file from a byte offset to its end.
 */
public class LogFileReader {

	private String fileName;
	private long startOffset;
	private String encoding;

	/**
	 * encoding "none" means the platform default.
	 */
	public LogFileReader(String fileName, long startOffset, String encoding) {
		this.fileName = fileName;
		this.startOffset = startOffset;
		this.encoding = encoding;
	}

	public ArrayList readAllLines() throws Exception {
		ArrayList lines = new ArrayList();
		FileInputStream fis = new FileInputStream(fileName);
		try {
			long skipped = 0;
			// skip may move fewer bytes than asked, so it repeats until the offset is reached or
			// skip makes no progress.
			while (skipped < startOffset) {
				long n = fis.skip(startOffset - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
			// Decoding starts exactly at the byte offset, so the offset should fall on a character
			// boundary.
			InputStreamReader isr = (encoding == null || encoding.equalsIgnoreCase("none")) ? new InputStreamReader(fis) : new InputStreamReader(fis, encoding);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			fis.close();
		}
		return lines;
	}
}
