import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Failure paths of the in-process system collectors that EgInsideViewPushHelper.run() relies on
 * when the Windows APIs are not there (as on this machine).
 */
public class SystemCollectorsTest {

	/** Without PDH data DiskActivity gives null, so the push helper runs the external tool. */
	@Test
	public void diskActivityWithoutPdhLetsTheCallerRunTheTool() {
		assertNull(DiskActivity.getInstance().getDiskActivityData());
	}

	/**
	 * The push helper's loop catches nothing around these calls: a failing Windows call must give
	 * [empty out, empty err], not an Error that ends the thread.
	 */
	@Test
	public void failingWindowsCallsGiveEmptyOutput() {
		ArrayList[] results = { NetStats.getInstance().getNetStatsData(), NetStats.getInstance().getNetStatsDDData(),
				WindowsServices.getInstance().getWindowsServicesData(), OSMemory.getInstance().getOSMemoryData(),
				OSMemory.getInstance().getTotalMemory(), DiskSpace.getInstance().getDiskSpaceData(),
				WindowsProcesses.getInstance().getProcessesData() };
		for (int i = 0; i < results.length; i++) {
			assertEquals("result " + i, 2, results[i].size());
			assertTrue("result " + i, ((ArrayList) results[i].get(0)).isEmpty());
			assertTrue("result " + i, ((ArrayList) results[i].get(1)).isEmpty());
		}
	}
}
