import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WevtapiUtil;
import com.sun.jna.platform.win32.Wevtapi;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winevt;
import com.sun.jna.ptr.IntByReference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Runs a structured (QueryList) event-log query and returns the matching records newest first,
 * one line each with the system fields joined by "~*~":
 * recordId~*~provider~*~timeCreated~*~eventId~*~level~*~task~*~processId~*~threadId~*~computer~*~userSid~*~channel.
 * timeCreated is UTC in the event XML form, e.g. 2019-10-10T09:04:59.2350000Z. An empty field is
 * written as "-" so that a tokenizer never shifts the fields after it.
 */
public class EventLogReader
{
	private static final int BATCH = 50;
	private static final int NEXT_TIMEOUT = 10000;
	/** EVT_VARIANT: an 8-byte value union, then Count and Type. */
	private static final int VARIANT_SIZE = 16;
	private static final long EPOCH_DIFF_100NS = 116444736000000000L;

	private static final int[] FIELDS = { Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemEventRecordId,
			Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemProviderName, Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemTimeCreated,
			Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemEventID, Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemLevel,
			Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemTask, Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemProcessID,
			Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemThreadID, Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemComputer,
			Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemUserID, Winevt.EVT_SYSTEM_PROPERTY_ID.EvtSystemChannel };

	public EventLogReader()
	{
	}

	/**
	 * Null when the query cannot be run (bad query, missing channel, no event log API); the
	 * channelTag only names the caller's query in the log.
	 */
	public static ArrayList getLatestRecordsBasedOnQuery(String queryXml, String logPath, String channelTag)
	{
		ArrayList records = new ArrayList();
		Winevt.EVT_HANDLE query = null;
		Winevt.EVT_HANDLE context = null;
		try
		{
			query = Wevtapi.INSTANCE.EvtQuery(null, logPath, queryXml,
					Winevt.EVT_QUERY_FLAGS.EvtQueryChannelPath | Winevt.EVT_QUERY_FLAGS.EvtQueryReverseDirection);
			if (query == null)
			{
				System.out.println("[EventLogReader] " + channelTag + " query failed, error " + Kernel32.INSTANCE.GetLastError());
				return null;
			}
			context = Wevtapi.INSTANCE.EvtCreateRenderContext(0, null, Winevt.EVT_RENDER_CONTEXT_FLAGS.EvtRenderContextSystem);
			if (context == null)
			{
				return null;
			}
			Winevt.EVT_HANDLE[] events = new Winevt.EVT_HANDLE[BATCH];
			IntByReference returned = new IntByReference();
			while (Wevtapi.INSTANCE.EvtNext(query, BATCH, events, NEXT_TIMEOUT, 0, returned))
			{
				for (int i = 0; i < returned.getValue(); i++)
				{
					try
					{
						IntByReference count = new IntByReference();
						Memory values = WevtapiUtil.EvtRender(context, events[i], Winevt.EVT_RENDER_FLAGS.EvtRenderEventValues, count);
						records.add(toLine(values));
					}
					finally
					{
						Wevtapi.INSTANCE.EvtClose(events[i]);
					}
				}
			}
			int error = Kernel32.INSTANCE.GetLastError();
			if (error != WinError.ERROR_NO_MORE_ITEMS)
			{
				System.out.println("[EventLogReader] " + channelTag + " read stopped, error " + error);
			}
		}
		catch (Exception ex)
		{
			System.out.println("[EventLogReader] " + channelTag + " failed: " + ex);
			return null;
		}
		catch (LinkageError err)
		{
			System.out.println("[EventLogReader] " + channelTag + " failed: " + err);
			return null;
		}
		finally
		{
			try
			{
				if (context != null)
					Wevtapi.INSTANCE.EvtClose(context);
				if (query != null)
					Wevtapi.INSTANCE.EvtClose(query);
			}
			catch (Throwable ignore)
			{
			}
		}
		return records;
	}

	private static String toLine(Memory values)
	{
		StringBuilder line = new StringBuilder();
		for (int f = 0; f < FIELDS.length; f++)
		{
			String text = variantText(values, FIELDS[f] * VARIANT_SIZE);
			if (text == null || text.trim().length() == 0)
			{
				text = "-";
			}
			if (f > 0)
			{
				line.append("~*~");
			}
			line.append(text.trim());
		}
		return line.toString();
	}

	/**
	 * The text of one rendered EVT_VARIANT (scalar types only); null for an empty value.
	 */
	private static String variantText(Memory values, int offset)
	{
		int type = values.getInt(offset + 12) & 0x7f;
		switch (type)
		{
			case 1: // String
				Pointer p = values.getPointer(offset);
				return p == null ? null : p.getWideString(0);
			case 4: // Byte
				return String.valueOf(values.getByte(offset) & 0xff);
			case 6: // UInt16
				return String.valueOf(values.getShort(offset) & 0xffff);
			case 8: // UInt32
				return String.valueOf(values.getInt(offset) & 0xffffffffL);
			case 10: // UInt64
				return Long.toUnsignedString(values.getLong(offset));
			case 17: // FileTime
				return fileTimeToIso(values.getLong(offset));
			case 19: // Sid
				Pointer sid = values.getPointer(offset);
				return sid == null ? null : Advapi32Util.convertSidToStringSid(new WinNT.PSID(sid));
			default:
				return null;
		}
	}

	/**
	 * FILETIME (100 ns since 1601, UTC) as yyyy-MM-ddTHH:mm:ss.fffffffZ.
	 */
	private static String fileTimeToIso(long fileTime)
	{
		long since1970 = fileTime - EPOCH_DIFF_100NS;
		long millis = Math.floorDiv(since1970, 10000L);
		long ticks = Math.floorMod(since1970, 10000000L);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String fraction = String.valueOf(10000000L + ticks).substring(1);
		return format.format(new Date(millis)) + "." + fraction + "Z";
	}
}
