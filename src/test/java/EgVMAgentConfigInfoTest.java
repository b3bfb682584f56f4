/*
 * Checks how the agent settings file is parsed and cached, through static fields the test sets
 * directly. Setting lastUpdateTime to 0 forces a reread; without it, cached values stay for 15
 * minutes.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class EgVMAgentConfigInfoTest {

	@Test
	public void useJniOffOnlyWhenSetToAnotherValue() throws Exception {
		File f = File.createTempFile("egvmagent_config", ".ini");
		f.deleteOnExit();
		EgVMAgentConfigInfo.egvmagentConfigFile = f.getPath();
		write(f, "[VMAGENT_SETTINGS]\nUseJNI=no\nTimeToCheckManagerConnection=abc\n");
		EgVMAgentConfigInfo.lastUpdateTime = 0;
		assertFalse(EgVMAgentConfigInfo.isUseJni());
		// The unparseable value abc falls back to 15 minutes in milliseconds, 15 * 60 * 1000 =
		// 900000.
		assertEquals(15 * 60 * 1000L, EgVMAgentConfigInfo.getTimeToCheckManagerConnection());

		write(f, "[VMAGENT_SETTINGS]\nUseJNI= Yes \nTimeToCheckManagerConnection=5\n");
		assertFalse(EgVMAgentConfigInfo.isUseJni()); // reread only after 15 minutes
		EgVMAgentConfigInfo.lastUpdateTime = 0;
		assertTrue(EgVMAgentConfigInfo.isUseJni());
		// After the reread, 5 minutes becomes 300000 ms, and the padded Yes turns UseJNI on.
		assertEquals(5 * 60 * 1000L, EgVMAgentConfigInfo.timeToCheckMgrCon);
	}

	private static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}
}
