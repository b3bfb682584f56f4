import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.IPHlpAPI;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;

/**
 * The IPv4 TCP connections of this machine with their owning process and round-trip time, one
 * row "pid;localIp:port;remoteIp:port;latencyMs" each. The latency is the smoothed RTT of the
 * connection's path statistics; it is -1 when those cannot be read.
 */
public class TcpRowDetails
{
	/** TCP_TABLE_OWNER_PID_CONNECTIONS: every connection but the listeners. */
	private static final int TCP_TABLE_OWNER_PID_CONNECTIONS = 4;
	/** TCP_ESTATS_TYPE TcpConnectionEstatsPath */
	private static final int TCP_CONNECTION_ESTATS_PATH = 3;

	/**
	 * The extended-statistics calls of iphlpapi.dll, which jna-platform does not declare.
	 */
	interface IpHlpEStats extends StdCallLibrary
	{
		IpHlpEStats INSTANCE = Native.load("IPHLPAPI", IpHlpEStats.class);

		int SetPerTcpConnectionEStats(MIB_TCPROW row, int estatsType, Pointer rw, int rwVersion, int rwSize, int offset);

		int GetPerTcpConnectionEStats(MIB_TCPROW row, int estatsType, Pointer rw, int rwVersion, int rwSize, Pointer ros,
				int rosVersion, int rosSize, Pointer rod, int rodVersion, int rodSize);
	}

	/** MIB_TCPROW: addresses and ports in network byte order. */
	@Structure.FieldOrder({ "dwState", "dwLocalAddr", "dwLocalPort", "dwRemoteAddr", "dwRemotePort" })
	public static class MIB_TCPROW extends Structure
	{
		public int dwState;
		public int dwLocalAddr;
		public int dwLocalPort;
		public int dwRemoteAddr;
		public int dwRemotePort;
	}

	/** TCP_ESTATS_PATH_ROD_v0 is 40 ULONGs; SmoothedRtt (ms) is the 28th. */
	private static final int PATH_ROD_SIZE = 40 * 4;
	private static final int SMOOTHED_RTT_OFFSET = 27 * 4;

	public static ArrayList getTcpConnections()
	{
		ArrayList rows = new ArrayList();
		try
		{
			IPHlpAPI.MIB_TCPTABLE_OWNER_PID table = getTcpTable(false, TCP_TABLE_OWNER_PID_CONNECTIONS);
			for (int i = 0; table != null && i < table.dwNumEntries; i++)
			{
				IPHlpAPI.MIB_TCPROW_OWNER_PID row = table.table[i];
				rows.add(row.dwOwningPid + ";" + endPoint(row.dwLocalAddr, row.dwLocalPort) + ";"
						+ endPoint(row.dwRemoteAddr, row.dwRemotePort) + ";" + getLatency(row));
			}
		}
		catch (Exception ex)
		{
			System.out.println("[TcpRowDetails] getTcpConnections failed: " + ex);
		}
		catch (LinkageError err)
		{
			System.out.println("[TcpRowDetails] getTcpConnections failed: " + err);
		}
		return rows;
	}

	/**
	 * The IPv4 TCP table of the given TCP_TABLE_CLASS (sorted when order is true); null when it
	 * cannot be read.
	 */
	static IPHlpAPI.MIB_TCPTABLE_OWNER_PID getTcpTable(boolean order, int tableClass)
	{
		IntByReference size = new IntByReference(0);
		int status = IPHlpAPI.INSTANCE.GetExtendedTcpTable(null, size, order, IPHlpAPI.AF_INET, tableClass, 0);
		Memory buf = null;
		// The table may grow between the size query and the read.
		for (int tries = 0; tries < 3 && status == WinError.ERROR_INSUFFICIENT_BUFFER; tries++)
		{
			buf = new Memory(size.getValue());
			status = IPHlpAPI.INSTANCE.GetExtendedTcpTable(buf, size, order, IPHlpAPI.AF_INET, tableClass, 0);
		}
		if (status != WinError.ERROR_SUCCESS || buf == null)
		{
			return null;
		}
		return new IPHlpAPI.MIB_TCPTABLE_OWNER_PID(buf);
	}

	/**
	 * Turns on path statistics for the connection (they are off until asked for) and reads its
	 * smoothed RTT; -1 when either call fails.
	 */
	private static long getLatency(IPHlpAPI.MIB_TCPROW_OWNER_PID ownerRow)
	{
		try
		{
			MIB_TCPROW row = new MIB_TCPROW();
			row.dwState = ownerRow.dwState;
			row.dwLocalAddr = ownerRow.dwLocalAddr;
			row.dwLocalPort = ownerRow.dwLocalPort;
			row.dwRemoteAddr = ownerRow.dwRemoteAddr;
			row.dwRemotePort = ownerRow.dwRemotePort;

			// TCP_ESTATS_PATH_RW_v0 { BOOLEAN EnableCollection; }
			Memory rw = new Memory(1);
			rw.setByte(0, (byte) 1);
			IpHlpEStats.INSTANCE.SetPerTcpConnectionEStats(row, TCP_CONNECTION_ESTATS_PATH, rw, 0, 1, 0);

			Memory rod = new Memory(PATH_ROD_SIZE);
			rod.clear();
			int status = IpHlpEStats.INSTANCE.GetPerTcpConnectionEStats(row, TCP_CONNECTION_ESTATS_PATH, null, 0, 0, null, 0, 0,
					rod, 0, PATH_ROD_SIZE);
			if (status != WinError.ERROR_SUCCESS)
			{
				return -1;
			}
			return rod.getInt(SMOOTHED_RTT_OFFSET) & 0xffffffffL;
		}
		catch (Exception ex)
		{
			return -1;
		}
		catch (LinkageError err)
		{
			return -1;
		}
	}

	/**
	 * "a.b.c.d:port" from a network-order address and port.
	 */
	static String endPoint(int addr, int port)
	{
		int hostPort = ((port & 0xff) << 8) | ((port >> 8) & 0xff);
		return (addr & 0xff) + "." + ((addr >> 8) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >>> 24) & 0xff) + ":" + hostPort;
	}
}
