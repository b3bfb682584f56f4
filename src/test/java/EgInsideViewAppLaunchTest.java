/*
 * Installs a shell script as bin/AppLaunch.exe and checks that EgInsideViewAppLaunch runs it on a
 * VmgAppLaunchTestThread and returns its stdout and stderr lines.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a bin/AppLaunch.exe shell script through EgInsideViewAppLaunch and its VmgAppLaunchTestThread.
 */
public class EgInsideViewAppLaunchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String install(String script) throws Exception {
		File exe = new File(tmp.getRoot(), "bin/AppLaunch.exe");
		exe.getParentFile().mkdirs();
		Files.write(exe.toPath(), ("#!/bin/sh\n" + script).getBytes("UTF-8"));
		exe.setExecutable(true);
		return tmp.getRoot().getAbsolutePath();
	}

	private static void awaitRunEnd() throws Exception {
		// Polls the static isThreadStarted flag for up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && VmgAppLaunchTestThread.isThreadStarted; i++)
			Thread.sleep(50);
		assertFalse(VmgAppLaunchTestThread.isThreadStarted);
	}

	@Test
	public void returnsLinesOfFinishedRun() throws Exception {
		String dir = install("echo launched notepad 120\necho no calc >&2\n");
		// This first call starts the run. Its lines are expected from the next execute call, which
		// starts another run, hence the final wait.
		new EgInsideViewAppLaunch(dir).execute();
		awaitRunEnd();
		ArrayList result = new EgInsideViewAppLaunch(dir).execute();
		assertEquals(Arrays.asList("launched notepad 120"), result.get(0));
		assertEquals(Arrays.asList("no calc"), result.get(1));
		awaitRunEnd();
	}

}
