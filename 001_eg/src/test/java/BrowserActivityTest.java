import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class BrowserActivityTest
{
	/** Right after vmggetcpu ran, the result is built from GetCPU's fresh cache: [out, err]. */
	@Test
	public void buildsFromFreshGetCPUCache()
	{
		GetCPU.getInstance().getGetCPUData();
		ArrayList out = BrowserActivity.getInstance().getBrowserActivityData();
		assertEquals(2, out.size());
	}
}
