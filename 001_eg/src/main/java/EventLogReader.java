import java.util.ArrayList;

/**
 * Structured event-log queries. Minimal first version.
 */
public class EventLogReader
{
	public EventLogReader()
	{
	}

	public static ArrayList getLatestRecordsBasedOnQuery(String queryXml, String logPath, String channelTag)
	{
		return new ArrayList();
	}
}
