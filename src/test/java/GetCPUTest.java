import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class GetCPUTest
{
	/**
	 * Right after a failed vmggetcpu refresh, BrowserActivity builds its [out, err] from that fresh
	 * cache (no data here).
	 */
	@Test
	public void failedRefreshFeedsBrowserActivity()
	{
		GetCPU.getInstance().getGetCPUData();
		ArrayList out = BrowserActivity.getInstance().getBrowserActivityData();
		assertEquals(2, out.size());
		assertEquals(0, ((ArrayList) out.get(0)).size());
	}
}
