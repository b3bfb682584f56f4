import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class InsideViewClientMetrics
{
	/**
	 * Shared by all instances: element 0 is the first-hop address and element 1 the ISP address,
	 * each " " when not found. A successful trace replaces it with a clone.
	 */
	public static ArrayList IpFromTracePathList = new ArrayList();
	/**
	 * Lowercased keys mapped to vendor names; getVendorDetails rebuilds it.
	 */
	public static Hashtable vendorDet = new Hashtable();

	private static int count = 0;
	/**
	 * Call counter for getIpFromTracePathCmd that cycles from 0 to 17; the trace runs when it is
	 * 0.
	 */
	private static int count2 = 0;
	private String installDir = "";
	private boolean isDebugOn = false;

	public InsideViewClientMetrics(String inst)
	{
		this.installDir = inst;
	}

	public ArrayList callPingTestThread()
	{
		ArrayList finalSts = new ArrayList();
		try {
			// Without both addresses from a prior trace, nothing is pinged and a bare empty list
			// is returned instead of the usual two-list pair.
			if (IpFromTracePathList == null || IpFromTracePathList.size() < 2)
			{
				return new ArrayList();
			}

			String curIp = (String) IpFromTracePathList.get(0);
			String isp = (String) IpFromTracePathList.get(1);
			String dnsSt = "8.8.8.8";
			// -5 marks a value that could not be measured; it stays when a ping's parsed result
			// has fewer than two entries.
			double lan_lat = -5;
			double lan_pl = -5;
			double isp_pl = -5;
			double isp_lat = -5;
			double dns_pl = -5;
			double dns_lat = -5;
			ArrayList mainlist = new ArrayList();

			String cmd = "ping -n 5 -w 1000 -4 " + curIp;
			mainlist = getValues(cmd);
			if (mainlist != null && (mainlist.size() >= 2))
			{
				lan_pl = (Double) mainlist.get(0);
				lan_lat = (Double) mainlist.get(1);
			}

			// The ISP entry is " " when parseIPOutput found no public hop, so the trim check skips
			// that ping.
			if (isp != null && isp.trim().length() > 0)
			{
				cmd = "ping -n 5 -w 1000 -4 " + isp;

				mainlist = getValues(cmd);
				if (mainlist != null && (mainlist.size() >= 2))
				{
					isp_pl = (Double) mainlist.get(0);
					isp_lat = (Double) mainlist.get(1);
				}
			}

			if (dnsSt != null && dnsSt.trim().length() > 0)
			{
				cmd = "ping -n 5 -w 1000 -4 " + dnsSt;

				mainlist = getValues(cmd);
				if (mainlist != null && (mainlist.size() >= 2))
				{
					dns_pl = (Double) mainlist.get(0);
					dns_lat = (Double) mainlist.get(1);
				}
			}

			// ISP latency is capped at the DNS latency, so 40 against 25 reports 25. A failed DNS
			// ping (-5) leaves the ISP value as measured.
			if (dns_lat >= 0 && isp_lat > dns_lat)
				isp_lat = dns_lat;
			
			// The order is latency then loss, for LAN, then ISP, then DNS. An exception earlier
			// leaves this list partly filled or empty.
			finalSts.add(new Double(lan_lat));
			finalSts.add(new Double(lan_pl));
			finalSts.add(new Double(isp_lat));
			finalSts.add(new Double(isp_pl));
			finalSts.add(new Double(dns_lat));
			finalSts.add(new Double(dns_pl));
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList output = new ArrayList();
		output.add(finalSts);
		output.add(new ArrayList());
		return output;
	}

	/**
	 * Runs the command and parses Windows ping text, returning [loss percent, latency]. When the
	 * command gives no output, that null or empty result is returned as it is.
	 */
	public ArrayList getValues(String cmd)
	{
		ArrayList output = new ArrayList();
		ArrayList stdoutCollector = new ArrayList();

		ArrayList PingOp = EgUtilities.createInstance().getExecOutputLines(cmd);
		if (PingOp == null || PingOp.size() == 0)
			return PingOp;

		stdoutCollector = (ArrayList) PingOp.get(0);

		double lat = -5;
		double pl = -5;
		int size = stdoutCollector.size();
		long rep = -5;

		// Three kinds of line are read: each "Reply" line feeds the largest reply time into rep,
		// the "Lost ... loss" line gives the loss percent, and the "Minimum/Maximum/Average" line
		// gives the average.
		for (int i = 0; i < size; i++)
		{
			String st = (String)stdoutCollector.get(i);
			if (st == null)
				continue;
			st = st.trim();
			/*
Ping statistics for 192.168.100.157:
    Packets: Sent = 5, Received = 5, Lost = 0 (0% loss),
Approximate round trip times in milli-seconds:
    Minimum = 0ms, Maximum = 0ms, Average = 0ms
			 */
			if (st.startsWith("Reply"))
			{
				// A reply containing "time=12ms" gives 12. Replies shown as "time<1ms" have no
				// "time=" and are skipped.
				int ind = st.indexOf("time=");
				if (ind >= 0)
				{
					String rest = st.substring(ind + 5);
					System.out.println("[InsideViewClientMetrics]rest " + rest);
					ind = rest.indexOf("ms");
					rest = rest.substring(0, ind);
					System.out.println("[InsideViewClientMetrics] Final rest " + rest);
					try {
						int val = (new Integer(rest)).intValue();
						// rep starts at -5, so the first reply time is taken outright and later
						// ones only if they are larger.
						if (rep < +0)
							rep = val;
						else if (rep < val)
							rep = val;
					} catch (Exception e) {
						//continue
					}
				}
			}
			else if ((st.indexOf("Lost") > 0) && (st.indexOf("loss") > 0))
			{
				// Packet lost info
				StringTokenizer str = new StringTokenizer(st, ",");
				// For "Packets: Sent = 5, Received = 4, Lost = 1 (20% loss)," the third comma
				// field is "Lost = 1 (20% loss)", and the text between "(" and "%" gives 20.
				int toks = str.countTokens();
				if (toks >= 3)
				{
					str.nextToken();
					str.nextToken();
					st = str.nextToken();
					st = st.trim();
					int ind1 = st.indexOf("%");
					int ind2 = st.indexOf("(");
					if (ind1 > 0)
					{
						st = st.substring(ind2 + 1, ind1);
						pl = getDoubleValue(st);
					}
				}
			}
			else if ((st.indexOf("Average") > 0) && (st.indexOf("Maximum") > 0))
			{
				// For "Minimum = 10ms, Maximum = 30ms, Average = 20ms", the third field yields 20
				// from the text between "=" and "ms".
				StringTokenizer str = new StringTokenizer(st, ",");
				int toks = str.countTokens();
				if (toks >= 3)
				{
					str.nextToken();
					str.nextToken();
					st = str.nextToken();
					int ind1 = st.indexOf("ms");
					st = st.substring(st.indexOf("=") + 1, ind1);
					if (st != null)
						lat = getDoubleValue(st.trim());
				}
			}
		}
		// The average times the five pings sent gives an estimated total of all reply times.
		double avgTime = lat * 5;

		// When replies were parsed, at least two arrived and the loss is known, the returned
		// latency is replaced by the gap between that total and the largest reply, divided by
		// replies minus one. For example, an average of 20, a maximum of 30 and no loss give (100
		// - 30) / 4 = 17.5.
		if (rep > 0)
		{
			// pl is a percentage, so succL is the number of the five replies received: 5 at 0%
			// loss, 4 at 20%. A missing loss line (-5) gives 5.25, but the pl check below
			// excludes it.
			double succL = (1 - pl / 100) * 5;

			if (succL >= 2)
			{
				if (pl >= 0)
				{
					double div = (succL - 1);
					double jit = 0;
					if (avgTime > rep)
						jit = avgTime - rep;
					else
						jit = rep - avgTime;

					lat = jit / div;
				}
			}
		}
		output.add(new Double(pl));
		output.add(new Double(lat));

		return output;
	}

	/**
	 * Parses "netsh wlan show interface" into one string of ten fields joined by "~!~". The signal
	 * percent comes first, then name, description, GUID, physical address, SSID, network type,
	 * connection mode, profile and BSSID, with "-" for any field not found.
	 */
	public ArrayList getWifiSignalInfo()
	{
		ArrayList finalSts = new ArrayList();

		ArrayList stdoutCollector = new ArrayList();
		int noValue = 0;
		try {
			String cmd = "netsh wlan show interface";
			ArrayList PingOp = EgUtilities.createInstance().getExecOutputLines(cmd);

			// Output is parsed only when the result holds both a stdout list and a stderr list.
			if (PingOp != null && PingOp.size() >= 2)
			{
				stdoutCollector = (ArrayList) PingOp.get(0);
				if (stdoutCollector != null && stdoutCollector.size() > 0)
				{
					String deviceName = "-";
					String deviceDescription = "-";
					String deviceGUID = "-";
					String devicePhysicalAddress = "-";
					String deviceSSID = "-";
					String deviceSSIDType = "-";
					String deviceConnectionMode = "-";
					String deviceProfile = "-";
					String deviceBSSID = "-";
					double deviceSignalStrength = 0;

					int size = stdoutCollector.size();
					for (int i = 0; i < size; i++) {
						String str = (String) stdoutCollector.get(i);
						if (str == null || str.length() == 0)
							continue;
						str = str.trim();
						if (str.indexOf("The Wireless AutoConfig Service (wlansvc) is not running.") > -1 || str.indexOf("There is no wireless interface on the system") > -1) {
							noValue = 1;
							break;
						}
						if (str.startsWith("Name")) {
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0))
									deviceName = str.trim();
							}
						} else if (str.startsWith("Description")) {
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0))
									deviceDescription = str.trim();
							}
						} else if (str.startsWith("GUID")) {
							System.out.println("ClientMetrics str is " +str);
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0))
									deviceGUID = str.trim();
								System.out.println("ClientMetrics GUID is " +deviceGUID);
							}
							else{
								System.out.println("ClientMetrics in else case str is " +str);
							}
						} else if (str.startsWith("Physical address")) {
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0)) {
									devicePhysicalAddress = str.trim();
								}
							}
						} else if (str.startsWith("SSID")) {
							// A "BSSID" line does not start with "SSID", so it passes this test
							// and reaches its own branch below.
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0))
									deviceSSID = str.trim();
							}
						} else if (str.startsWith("BSSID")) {
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0))
									deviceBSSID = str.trim();
							}
						} else if (str.startsWith("Network type")) {
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0)) {
									deviceSSIDType = str.trim();
								}
							}
						} else if (str.startsWith("Connection mode")) {
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0))
									deviceConnectionMode = str.trim();
							}
						} else if (str.startsWith("Profile")) {
							int ind = str.indexOf(":");
							if (ind > 0) {
								str = str.substring(ind + 1);
								if (str != null && (str.trim().length() > 0))
									deviceProfile = str.trim();
							}
						} else if (str.startsWith("Signal")) {
							//Signal             : 98%
							int ind = str.indexOf("Signal");
							if (ind > -1) {
								// "Signal : 98%" splits on ":" into a second field "98%"; the
								// percent sign is cut off and 98 is parsed, while unparsable text
								// gives 0.
								StringTokenizer tel = new StringTokenizer(str, ":");
								int counts = tel.countTokens();
								if (counts >= 2) {
									tel.nextToken();
									str = tel.nextToken();
									str = str.trim();
									if (str != null && str.endsWith("%")) {
										str = str.substring(0, str.length() - 1);
									}
									try {
										deviceSignalStrength = Double.parseDouble(str);
									} catch (Exception e) {
										deviceSignalStrength = 0d;
									}
								}
							}
						}
					}
					String str = deviceSignalStrength + "~!~" + deviceName + "~!~" + deviceDescription + "~!~" + deviceGUID
							+ "~!~" + devicePhysicalAddress + "~!~" + deviceSSID + "~!~" + deviceSSIDType
							+ "~!~" + deviceConnectionMode + "~!~" + deviceProfile+ "~!~" + deviceBSSID;
					if (str != null)
						finalSts.add(str);
				}
			}
			if (noValue == 1)//If the WLAN service is not running or there is no wireless interface, then dont send any details
			{
				finalSts = new ArrayList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList output = new ArrayList();
		output.add(finalSts);
		output.add(new ArrayList());
		return output;
	}

	/**
	 * Returns the cached addresses on most calls. It reruns the trace on the first call of each
	 * 18-call cycle, or earlier when the cache is null or empty.
	 */
	public ArrayList getIpFromTracePathCmd()
	{
		ArrayList list = new ArrayList();
		try {
			if (count2 > 0 && (IpFromTracePathList == null || IpFromTracePathList.size() == 0))//If the previous run gave no IP addresses, run the trace again
			{
				list = getIpFromTracePathCmd(true);
			}

			if (count2 == 0)
			{
				list = getIpFromTracePathCmd(true);
				if (isDebugOn)
				{
					System.out.println("ClientMetricsTest - IpFromTracePathList is " + IpFromTracePathList);
				}
			}
			else
			{
				// When the early rerun above ran, this picks up the list it stored.
				list = IpFromTracePathList;
			}
			count2++;
			if(count2 >= 18)//Refresh the trace every 18 calls
				count2 = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList output = new ArrayList();
		output.add(list);
		output.add(new ArrayList());
		return output;
	}

	public ArrayList getIpFromTracePathCmd(boolean currTime)
	{
		String cmdToRun = "tracert -d -h 3 8.8.8.8";
		try {
			ArrayList stdoutCollector = new ArrayList();
			ArrayList stderrCollector = new ArrayList();

			ArrayList PingOp = EgUtilities.createInstance().getExecOutputLines(cmdToRun);

			// The exec result is read as [stdout lines, stderr lines].
			if (PingOp == null || PingOp.size() < 2)//stdout & stderr
			{
				System.out.println("We could not run the traceCert command =>" + cmdToRun);
				return null;
			}

			stdoutCollector = (ArrayList) PingOp.get(0);
			stderrCollector = (ArrayList) PingOp.get(1);
			if (stdoutCollector == null || stdoutCollector.size() < 2) {
				System.out.println("We could not collect the TraceCert IP command output and the error value =>" + stderrCollector);
				return null;
			}
			ArrayList list = parseIPOutput(stdoutCollector);
			if(list == null || list.size() < 2)
				System.out.println("parsed output doesn't have both local and ISP IP -->" + list);

			// The list is stored even when the message above reports a missing address.
			IpFromTracePathList = (ArrayList)list.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return IpFromTracePathList;
	}


	/**
	 * Picks the first-hop address and the first later hop whose address is not site-local,
	 * returning [first, second] with " " for each one not found.
	 */
	private ArrayList parseIPOutput(ArrayList stdoutCollector)
	{
		ArrayList list = new ArrayList();
		try
		{
			//OUTPUT TO PARSE:
			/*
			 Tracing route to 8.8.8.8 over a maximum of 3 hops

			 1    iptm       192.168.100.129   16.558
			  2    LOCALHOST  <none> pmtu 1500
			  3   google-public-dns-a.google.com[8.8.8.8]   62.151
			  */

			String firstIp = " ";
			String secondIp = " ";

			int size = stdoutCollector.size();
			for(int i = 0; i < size; i++)
			{
				String str = (String) stdoutCollector.get(i);
				if(str == null)
					continue;
				str = str.trim();

				if(str.length() == 0)
					continue;

				// Skips the banner lines and hops reported as LOCALHOST or with a pmtu note.
				if(str.indexOf("LOCALHOST") < 0 && str.indexOf("pmtu") < 0 && str.indexOf("Tracing route") < 0 && str.indexOf("over a maximum") < 0)
				{
					/*1     <1 ms    <1 ms    <1 ms  192.168.100.129

        MyTokenizer will be very useful here

					 */
					ArrayList myList = myTokenizer(str, "  ");
					System.out.println("ClientMetrics list =>" + myList);
					// For the sample line above, splitting on double spaces gives "1", "", "<1
					// ms", "", "<1 ms", "", "<1 ms" and then the address. The address therefore
					// sits at index 7, and shorter lines are skipped.
					if(myList.size() < 8)
						continue;
					String Ip = (String)myList.get(7);
					if(Ip != null && (Ip.trim().length() != 0))
					{
						// A hop line starting with "1" is the gateway. Later hops are kept only if
						// they are public, and the first public one ends the scan.
						if(str.startsWith("1"))
						{
							firstIp = Ip.trim();
						}
						else
						{
							InetAddress ia = null;
							try {
								// A literal address is parsed without a name lookup; a failure
								// skips the line.
								ia = InetAddress.getByName(Ip);

							} catch (Exception e) {
								System.out.println("***************** ClientMetrics - getByName of " + Ip + " failed " + e.toString());
								continue;
							}

							//By this condition, we specifically want to get ISP IP address - For that first we should get gateway's IP address, then ISP IP address - which is usually available once we get public IP address
							if(!ia.isSiteLocalAddress())
							{
								secondIp = Ip.trim();
								break; //Add break here as we can get specific IP address and we dont have the requirement of getting other IP addresses.
							}
							else
								continue;
						}
					}
				}
			}
			if(firstIp == null || firstIp.trim().length() == 0)
				firstIp = " ";
			if(secondIp == null || secondIp.trim().length() == 0)
				secondIp = " ";

			list.add(firstIp);
			list.add(secondIp);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}


	/**
	 * Parses a number, returning 0 for null, blank or unparsable text. A failed first parse is
	 * retried with commas turned into dots, so "12,5" gives 12.5; text without commas is retried
	 * with dots turned into commas instead.
	 */
	public double getDoubleValue(String serverProcessCountStr)
	{
		if (serverProcessCountStr == null || (serverProcessCountStr.trim().length() == 0))
			return 0;
		double result = 0;
		try
		{
			result = (Double.parseDouble(serverProcessCountStr));
		}
		catch (Exception ex)
		{
			if (serverProcessCountStr.indexOf(",") >= 0)
			{	
				String res = serverProcessCountStr.replace(',', '.');
				try {
					result = (Double.parseDouble(res));
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
			else
			{
				//Server numParts format is with , : Fix currently is to use , over .
				String res = serverProcessCountStr.replace('.', ',');
				try {
					result = (Double.parseDouble(res));
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Splits on the whole separator string, not on single characters, trimming each field and
	 * keeping the empty fields between adjacent separators. For example, "a  b    c" with "  "
	 * gives "a", "b", "", "c".
	 */
	public ArrayList myTokenizer(String line, String ch)
	{
		if (line == null || line.length() == 0)
		{
			return new ArrayList();
		}
		ArrayList st = new ArrayList();
		String toks = null;
		int start_ind = 0;
		try {
			int ind = line.indexOf(ch);//will return the starting index of the required string within the provided string
			while (ind >= 0)
			{
				toks = line.substring(start_ind, ind).trim();
				st.add(toks);
				start_ind = ind + ch.length();
				ind = line.indexOf(ch, start_ind);
			}

			toks = line.substring(start_ind).trim();
			st.add(toks);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return st;
	}

	/**
	 * Loads "key:value" lines from bin\oui.txt under the install directory into a new vendorDet
	 * table. Keys are lowercased and the first value seen for a key is kept; only the text between
	 * the first and second ":" becomes the value. On a read error, the entries loaded so far are
	 * returned.
	 */
	private Hashtable getVendorDetails()
	{
		vendorDet = new Hashtable();
		BufferedReader br = null;

		try {

			br = new BufferedReader(new FileReader(this.installDir + "\\bin\\oui.txt"));

			String sCurrentLine = "";

			while ((sCurrentLine = br.readLine()) != null) {
				sCurrentLine = sCurrentLine.trim();
				StringTokenizer str = new StringTokenizer(sCurrentLine, ":");
				int toks = str.countTokens();

				if (toks < 2)
					continue;

				String st = str.nextToken();
				String val = str.nextToken();
				val = val.trim();
				if (st == null || (st.trim().length() == 0) || (val == null || (val.trim().length() == 0)))
					continue;

				st = st.trim().toLowerCase();
				val = val.trim();

				if (vendorDet != null && (vendorDet.containsKey(st) == false)) {
					vendorDet.put(st, val);
				}
			}
			br.close();
		} catch (Exception e) {
			if (br != null) {
				try {
					br.close();
				} catch (Exception ee) {

				}
			}
			e.printStackTrace();
		}
		return vendorDet;
	}

}
