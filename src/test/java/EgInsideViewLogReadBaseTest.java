/*
 * Checks that EgInsideViewLogReadBase reads only the tail of the logon log, keeps
 * LogSummaryInformation lines, and returns nothing for a missing file.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class EgInsideViewLogReadBaseTest
{
	/** Only summary lines wholly inside the last readLen bytes come back, as [lines, []]. */
	@Test
	public void readsSummaryLinesOfTheWindowOnly() throws Exception
	{
		File log = File.createTempFile("vmlm", ".txt");
		log.deleteOnExit();
		String old = "2024-01-01T10:00:00.000 INFO <LogonMonitor> [LogonMonitor::LogSummaryInformation] Logon Time: 99.00 seconds\r\n";
		String cut = "2024-01-02T10:00:00.000 INFO <LogonMonitor> [LogonMonitor::LogSummaryInformation] Shell Load Time: 8.00 seconds\r\n";
		String other = "2024-01-02T10:00:00.100 INFO <LogonMonitor> [LogonMonitor::Other] x\r\n";
		String last = "2024-01-02T10:00:01.000 INFO <LogonMonitor> [LogonMonitor::LogSummaryInformation] Logon Time: 12.50 seconds\r\n";
		FileOutputStream out = new FileOutputStream(log);
		out.write((old + cut + other + last).getBytes("UTF-8"));
		out.close();

		// The window is other + last + 5 bytes, so it begins 5 bytes before the end of cut. Only
		// part of cut is inside and it must be dropped; other lies wholly inside but is not a
		// summary line, which leaves only last.
		EgInsideViewLogReadBase reader = new EgInsideViewLogReadBase(other.length() + last.length() + 5);
		reader.logFile = log;
		ArrayList result = reader.getUserLogOnValues();
		assertEquals(2, result.size());
		ArrayList lines = (ArrayList) result.get(0);
		assertEquals(1, lines.size());
		// The returned line has no CRLF, so it matches last trimmed.
		assertEquals(last.trim(), lines.get(0));
		assertEquals(0, ((ArrayList) result.get(1)).size());

		reader.logFile = new File(log.getPath() + ".missing");
		// A missing file gives an empty list, not [[], []].
		assertEquals(0, reader.getUserLogOnValues().size());
	}
}
