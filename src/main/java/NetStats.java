/*
 * Every public method here follows one pattern under the shared lock: if the cached output for
 * that key is under cachePeriod old it is returned as is, otherwise a new [out, err] pair is
 * built, out is filled, and the pair and the current time are stored as the new cache. errList is
 * never filled. The statistics helpers append a blank line, a title, a blank line and padded "name
 * = value" rows, or nothing when the IP helper call fails.
 */
import com.sun.jna.platform.win32.IPHlpAPI;
import com.sun.jna.platform.win32.WinError;

import java.util.ArrayList;

/**
 * In-process collector behind the "netstat /s" and "netstat -an -p tcp" keys, giving their lines
 * as netstat prints them. getNetStatsData: the TCP and UDP statistics sections for IPv4 and IPv6
 * (IP helper GetTcpStatisticsEx/GetUdpStatisticsEx); getNetStatsDDData: the IPv4 TCP connection
 * table (GetExtendedTcpTable). Each is cached for 10 seconds; what cannot be read is left out.
 */
public class NetStats {

	/**
	 * One lock for getInstance and both readers, so only one refresh runs at a time and the cache
	 * fields are read and written under it.
	 */
	public static String syncString = new String("NetStats");

	private static NetStats netStatsObj = null;
	// netstat's names of the MIB_TCP_STATE values 1 to 12
	private static String[] tcpStates = { "", "CLOSED", "LISTENING", "SYN_SENT", "SYN_RECEIVED", "ESTABLISHED", "FIN_WAIT_1",
			"FIN_WAIT_2", "CLOSE_WAIT", "CLOSING", "LAST_ACK", "TIME_WAIT", "DELETE_TCB" };

	/**
	 * The two outputs keep separate timestamps so they expire independently; starting at 0 makes
	 * the first call of each one refresh.
	 */
	private static long lastRunTime = 0;
	private static long lastDDRunTime = 0;
	/**
	 * 10,000 ms.
	 */
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();
	private static ArrayList lastDDResults = new ArrayList();

	private NetStats() {
	}

	public static NetStats getInstance() {
		// The outer check skips the lock once the singleton exists; the inner one stops two
		// threads that both saw null from each creating an instance.
		if (netStatsObj == null) {
			synchronized (syncString) {
				if (netStatsObj == null) {
					netStatsObj = new NetStats();
				}
			}
		}
		return netStatsObj;
	}

	public ArrayList getNetStatsData() {
		synchronized (syncString) {
			// With lastRunTime at 5,000 a call at 14,999 gets the cached list (9,999 < 10,000) and
			// one at 15,000 refreshes; callers within the period share the same list object.
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			ArrayList outputList = new ArrayList();
			ArrayList outList = new ArrayList();
			ArrayList errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);
			// IPv4 then IPv6 TCP, then the same for UDP; an exception stops the remaining sections
			// but keeps the lines already added.
			try {
				addTcpStatistics(outList, IPHlpAPI.AF_INET, "IPv4");
				addTcpStatistics(outList, IPHlpAPI.AF_INET6, "IPv6");
				addUdpStatistics(outList, IPHlpAPI.AF_INET, "IPv4");
				addUdpStatistics(outList, IPHlpAPI.AF_INET6, "IPv6");
			} catch (Exception ex) {
				System.out.println("[NetStats] protocol statistics not read: " + ex);
			}
			// Partial or empty output is cached too, so a failing read is tried again only after
			// the period.
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	public ArrayList getNetStatsDDData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastDDRunTime) < cachePeriod && lastDDResults != null) {
				return lastDDResults;
			}
			ArrayList outputList = new ArrayList();
			ArrayList outList = new ArrayList();
			ArrayList errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);
			try {
				IPHlpAPI.MIB_TCPTABLE_OWNER_PID table = TcpRowDetails.getTcpTable(true, IPHlpAPI.TCP_TABLE_CLASS.TCP_TABLE_OWNER_PID_ALL);
				// A null table leaves out empty, with no header.
				if (table != null) {
					outList.add("");
					outList.add("Active Connections");
					outList.add("");
					outList.add("  Proto  Local Address          Foreign Address        State");
					for (int i = 0; i < table.dwNumEntries; i++) {
						IPHlpAPI.MIB_TCPROW_OWNER_PID row = table.table[i];
						// State 5 prints ESTABLISHED; 0 or a value past 12 prints the number
						// itself.
						String state = (row.dwState > 0 && row.dwState < tcpStates.length) ? tcpStates[row.dwState] : "" + row.dwState;
						// the remote end of a listening socket has no meaning; netstat shows port 0
						int remotePort = row.dwState == IPHlpAPI.MIB_TCP_STATE.MIB_TCP_STATE_LISTEN ? 0 : row.dwRemotePort;
						// Columns: two spaces, the protocol in 7, local and foreign end points in
						// 23 each, then the state.
						outList.add("  " + pad("TCP", 7) + pad(TcpRowDetails.endPoint(row.dwLocalAddr, row.dwLocalPort), 23)
								+ pad(TcpRowDetails.endPoint(row.dwRemoteAddr, remotePort), 23) + state);
					}
				}
			} catch (Exception ex) {
				System.out.println("[NetStats] TCP connections not read: " + ex);
			}
			lastDDResults = outputList;
			lastDDRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	private void addTcpStatistics(ArrayList outList, int family, String version) {
		IPHlpAPI.MIB_TCPSTATS stats = new IPHlpAPI.MIB_TCPSTATS();
		// When a family cannot be read, for example IPv6, its section is left out, heading
		// included.
		if (IPHlpAPI.INSTANCE.GetTcpStatisticsEx(stats, family) != WinError.NO_ERROR) {
			return;
		}
		outList.add("");
		outList.add("TCP Statistics for " + version);
		outList.add("");
		// Names are padded to 36 so every "=" lines up.
		outList.add("  " + pad("Active Opens", 36) + "= " + unsigned(stats.dwActiveOpens));
		outList.add("  " + pad("Passive Opens", 36) + "= " + unsigned(stats.dwPassiveOpens));
		outList.add("  " + pad("Failed Connection Attempts", 36) + "= " + unsigned(stats.dwAttemptFails));
		outList.add("  " + pad("Reset Connections", 36) + "= " + unsigned(stats.dwEstabResets));
		outList.add("  " + pad("Current Connections", 36) + "= " + unsigned(stats.dwCurrEstab));
		outList.add("  " + pad("Segments Received", 36) + "= " + unsigned(stats.dwInSegs));
		outList.add("  " + pad("Segments Sent", 36) + "= " + unsigned(stats.dwOutSegs));
		outList.add("  " + pad("Segments Retransmitted", 36) + "= " + unsigned(stats.dwRetransSegs));
	}

	private void addUdpStatistics(ArrayList outList, int family, String version) {
		IPHlpAPI.MIB_UDPSTATS stats = new IPHlpAPI.MIB_UDPSTATS();
		if (IPHlpAPI.INSTANCE.GetUdpStatisticsEx(stats, family) != WinError.NO_ERROR) {
			return;
		}
		outList.add("");
		outList.add("UDP Statistics for " + version);
		outList.add("");
		// UDP names use a 22-wide column.
		outList.add("  " + pad("Datagrams Received", 22) + "= " + unsigned(stats.dwInDatagrams));
		outList.add("  " + pad("No Ports", 22) + "= " + unsigned(stats.dwNoPorts));
		outList.add("  " + pad("Receive Errors", 22) + "= " + unsigned(stats.dwInErrors));
		outList.add("  " + pad("Datagrams Sent", 22) + "= " + unsigned(stats.dwOutDatagrams));
	}

	private long unsigned(int dword) {
		// Widens the DWORD without sign extension: -1 becomes 4294967295.
		return dword & 0xFFFFFFFFL;
	}

	// left-justified in a column of the given width, with at least one space after it
	private String pad(String text, int width) {
		// "TCP" at width 7 becomes "TCP" plus four spaces; text of 22 characters at width 22 still
		// gets one space, making 23.
		StringBuffer str = new StringBuffer(text);
		do {
			str.append(' ');
		} while (str.length() < width);
		return str.toString();
	}
}
