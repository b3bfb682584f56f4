import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EventLogReaderTest
{
	/** Without the event log API the query is null, which TermUserLogOn skips. */
	@Test
	public void noEventLogApiGivesNull()
	{
		String q = "<QueryList><Query Id=\"0\" Path=\"Application\"><Select Path=\"Application\">*</Select></Query></QueryList>";
		assertNull(EventLogReader.getLatestRecordsBasedOnQuery(q, "Application", "test"));
	}
}
