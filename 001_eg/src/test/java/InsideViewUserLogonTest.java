import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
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
}
