package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs command lines for the collectors and returns [stdout lines, stderr lines].
 */
public class EgUtilities {

	private EgUtilities() {
	}

	public static EgUtilities createInstance() {
		return new EgUtilities();
	}

	public ArrayList getExecOutputLines(String cmdLine) {
		return getExecOutputLines(cmdLine, null);
	}

	/**
	 * Standard input is closed at once, so a PowerShell run does not wait for input.
	 */
	public ArrayList getExecOutputLinesForPSCommand(String cmdLine) {
		return getExecOutputLines(cmdLine, null);
	}

	/**
	 * Runs cmdLine as Runtime.exec splits it. Null when it cannot start; an interrupt of the
	 * calling thread ends the process and returns what was read so far.
	 */
	public ArrayList getExecOutputLines(String cmdLine, String encoding) {
		final Process process;
		try {
			process = Runtime.getRuntime().exec(cmdLine);
		} catch (Exception ex) {
			return null;
		}
		ArrayList outLines = new ArrayList();
		ArrayList errLines = new ArrayList();
		Thread outReader = startReader(process.getInputStream(), encoding, outLines);
		Thread errReader = startReader(process.getErrorStream(), encoding, errLines);
		try {
			process.getOutputStream().close();
			process.waitFor();
			outReader.join();
			errReader.join();
		} catch (Exception ex) {
			// interrupted: the process is ended, what was read so far is returned
		} finally {
			process.destroy();
		}
		ArrayList result = new ArrayList();
		synchronized (outLines) {
			result.add(new ArrayList(outLines));
		}
		synchronized (errLines) {
			result.add(new ArrayList(errLines));
		}
		return result;
	}

	private static Thread startReader(final InputStream in, final String charset, final ArrayList lines) {
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader br = new BufferedReader(charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset));
					String line = null;
					while ((line = br.readLine()) != null) {
						synchronized (lines) {
							lines.add(line);
						}
					}
					br.close();
				} catch (Exception ex) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		return reader;
	}
}
