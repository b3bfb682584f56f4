import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TcpRowDetailsTest
{
	/** Without iphlpapi the rows are an empty list, which VmRcaTcpResMon reads as no connections. */
	@Test
	public void noIpHelperGivesNoRows()
	{
		assertEquals(0, TcpRowDetails.getTcpConnections().size());
	}
}
