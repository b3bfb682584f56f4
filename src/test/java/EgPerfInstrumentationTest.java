import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EgPerfInstrumentationTest
{
	/**
	 * Without PDH every read is the callers' "no data" null, not a thrown error: here JNA refuses
	 * pdh.dll's calling convention (an IllegalArgumentException) and CPdh cannot load (a
	 * LinkageError, caught by discoverInstances).
	 */
	@Test
	public void noPdhGivesNull()
	{
		EgPerfInstrumentation perf = new EgPerfInstrumentation();
		assertNull(perf.getCounterValue("Memory", new String[] { "Page Faults/sec" }));
		assertNull(EgPerfInstrumentation.discoverInstances("Process"));
		perf.stop();
	}
}
