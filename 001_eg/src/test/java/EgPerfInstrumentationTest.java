import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EgPerfInstrumentationTest
{
	/** Without PDH (CPdh cannot load here) every read is the callers' "no data" null, not an Error. */
	@Test
	public void noPdhGivesNull()
	{
		EgPerfInstrumentation perf = new EgPerfInstrumentation();
		assertNull(perf.getCounterValue("Memory", new String[] { "Page Faults/sec" }));
		// The second touch of CPdh fails with NoClassDefFoundError instead of the first's
		// ExceptionInInitializerError.
		assertNull(perf.getCounterValue("Process", new String[] { "_Total" }, new String[] { "ID Process" }));
		assertNull(EgPerfInstrumentation.discoverInstances("Process"));
		perf.stop();
	}

	/** A collector's main path: WinMemory reports no data as empty output. */
	@Test
	public void winMemoryWithoutPdhIsEmpty()
	{
		java.util.ArrayList out = WinMemory.getInstance().getWinMemoryData();
		org.junit.Assert.assertEquals(2, out.size());
		org.junit.Assert.assertEquals(0, ((java.util.ArrayList) out.get(0)).size());
	}
}
