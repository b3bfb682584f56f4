import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
	 * [empty out, empty err], not an exception that ends the thread.
	 */
	@Test
	public void failingWindowsCallGivesEmptyOutput() {
		assertEquals("[[], []]", OSMemory.getInstance().getOSMemoryData().toString());
	}
}
