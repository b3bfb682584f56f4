import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

public class InsideViewUserLogonTest
{
	/** Off UTC, the Z stamp of the newest 4001 event (a minute ago, from the tests' wevtutil.exe)
	 *  is read as UTC, so the logon counts as recent. */
	@Test
	public void recentGroupPolicyStartIsReadAsUtc()
	{
		TimeZone old = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try
		{
			ArrayList lines = new InsideViewUserLogon("").GetEventLogOutput();
			assertTrue(lines != null && lines.size() > 0);
		}
		finally
		{
			TimeZone.setDefault(old);
		}
	}

	/** An empty Data element leaves its field null instead of dropping the event. */
	@Test
	public void emptyDataElementKeepsTheEvent()
	{
		String event = "<Event xmlns='http://schemas.microsoft.com/win/2004/08/events/event'><System><EventID>5017</EventID>"
				+ "<EventRecordID>7</EventRecordID></System><EventData><Data Name='ErrorCode'></Data></EventData></Event>";
		ArrayList out = new InsideViewUserLogon("").getParsedGPLogOutput(new ArrayList(Arrays.asList(new String[] { event })));
		assertEquals(1, out.size());
		assertEquals("null", ((String) out.get(0)).split("~!~")[14]);
	}
}
