import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

public class GetCPUTest
{
	/**
	 * A failed refresh still publishes [null, null] and the time; right after vmggetcpu ran,
	 * BrowserActivity builds its [out, err] from that fresh cache (no data here).
	 */
	@Test
	public void failedRefreshFeedsBrowserActivity()
	{
		GetCPU.getInstance().getGetCPUData();
		ArrayList out = BrowserActivity.getInstance().getBrowserActivityData();
		assertEquals(2, out.size());
		assertEquals(0, ((ArrayList) out.get(0)).size());
		assertEquals(2, GetCPU.cacheResults.size());
		assertNull(GetCPU.cacheResults.get(0));
		assertNull(GetCPU.cacheResults.get(1));
		assertEquals(true, GetCPU.lastRunTime > 0);
	}
}
