/*
 * Queries Windows event channels through wevtutil, turns the returned event XML into '~!~'
 * delimited text lines, and measures the files of a user profile folder. Each channel method first
 * fetches the newest matching event, converts its time with getSystemTime, and goes on only if
 * that event is less than 60 minutes old; it then runs a second query and parses that output.
 * Plain XML output is wrapped by getFormattedOutput before the DOM parsers read it, while rendered
 * output is joined per Event element and passed to parseLine. getUserProfileSize fills the static
 * include and exclude vectors before listContents walks the tree, then hands out the accumulated
 * addProfDir list.
 */
import com.egurkha.util.EgUtilities;
import com.sun.jna.platform.win32.Advapi32Util;

import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TermUserLogOn {

	/**
	 * Channel name placed into both Path attributes of the QueryList queries built in
	 * executeScriptFrmSecurtiy, and passed as the log type to EventLogReader.
	 */
	protected static String uprofileLogType = "Microsoft-Windows-User Profile Service/Operational";
	/**
	 * Set to true by getssnLogonChnlOutput when the newest session event has ID 25; only the
	 * constructor sets it back to false, so once true it stays true for this instance.
	 */
	public boolean isReconnected = false;
	private boolean isDebugOn = false;
	/**
	 * Collects 'path#size' entries while listContents recurses; getUserProfileSize returns this
	 * list and then replaces it with a fresh one, so later calls do not append to a list already
	 * handed out.
	 */
	ArrayList addProfDir = new ArrayList();
	/**
	 * Profile entries, relative to the profile root, whose subtrees listContents descends into;
	 * setIncludeProfileDirs keeps only those that exist, and listContents also uses them as path
	 * prefixes.
	 */
	static String[] profileDir = { "AppData", "Contacts", "Desktop", "Documents", "Favorites", "Downloads", "Links",
			"Music", "Pictures", "Saved Games", "Searches", "Start Menu", "Videos", "NTUSER.DAT", "ntuser.dat.LOG" };
	/**
	 * Static, so shared by every instance: setIncludeProfileDirs replaces it on each
	 * getUserProfileSize call and listContents reads it; entries are lowercase absolute paths with
	 * forward slashes.
	 */
	static Vector inculdeProfileDirTemp = new Vector();
	/**
	 * Static like the include vector; rebuilt by setExcludeProfileDirs and checked first by
	 * listContents, so an excluded folder is skipped even when it lies inside an included one.
	 */
	static Vector excludeProfileDirTemp = new Vector();
	/**
	 * Nested folders are written with a backslash, which setExcludeProfileDirs turns into '/';
	 * 'Recycle.Bin' gets a '$' prefix there before the folder is tested for existence.
	 */
	static String[] excludeFolders = { "AppData\\Local", "AppData\\LocalLow", "Recycle.Bin", "SkyDrive", "Work Folders",
			"Local Settings", "OneDrive", "Dropbox", "ShareFile" };

	public TermUserLogOn() {
		isReconnected = false;
	}

	/**
	 * Static and shared by every instance: getParsedGPLogOutput stores here the lowercased,
	 * domain-stripped user name of each 8001 event, as both key and value, and nothing shown
	 * removes entries.
	 */
	public static Hashtable eventsDataCollected = new Hashtable();

	/**
	 * Finds the latest group policy start (4001) event and, if it happened within
	 * the last hour, returns the parsed group policy events from that record
	 * onwards.
	 * 
	 */
	public ArrayList GetEventLogOutput() {
		String gp_date = "";
		String gp_evt_id = "";
		ArrayList parsedTempGPOut = new ArrayList();
		long gpLogTime = 0;
		long vmSystemTime = 0;
		ArrayList systemTime = null;
		try {
			// /rd:true together with /c:1 asks wevtutil for only the newest 4001 event, in XML
			// form.
			String GPScriptEndXPath = "wevtutil.exe qe Microsoft-Windows-GroupPolicy/Operational /c:1 /rd:true /f:xml /q:\"*[System[(EventID='4001')]] \"";

			EgUtilities util = EgUtilities.createInstance();
			long gpLogTimeSt = System.currentTimeMillis();

			// The result is read as a list whose element 0 holds the output lines and whose
			// element 1 is logged as the error value; fewer than two elements means the command
			// did not run.
			ArrayList TempGPOut = util.getExecOutputLines(GPScriptEndXPath);
			if (isDebugOn)
				System.out.println(" [TermUserLogOn] group policy 4001 record output =>" + TempGPOut);
			long gpLogTimeEt = System.currentTimeMillis();

			if (TempGPOut == null || TempGPOut.size() < 2) {
				System.out.println("We could not run the group policy command =>" + GPScriptEndXPath);
				return null;
			}
			ArrayList gpOutPut = (ArrayList) TempGPOut.get(0);
			ArrayList errList2 = (ArrayList) TempGPOut.get(1);

			if (gpOutPut == null || gpOutPut.size() == 0) {
				System.out.println("We could not collect the group policy command =>" + GPScriptEndXPath
						+ "  and the error value =>" + errList2);
				return null;
			}
			// getParsedGPLogOutput returns one 31-field '~!~' line per event; with /c:1 only the
			// first line is used below.
			ArrayList parsedGPOut = getParsedGPLogOutput(gpOutPut);
			if (parsedGPOut == null || parsedGPOut.size() == 0) {
				System.out.println("We could not parse the group policy ");
				return null;
			}
			if (isDebugOn)
				System.out.println("[TermUserLogon] the the gpolicy parsed output =>" + parsedGPOut);
			String tempLine = (String) parsedGPOut.get(0);

			if (tempLine == null || tempLine.trim().length() == 0) {

				System.out.println(
						"[TermUserLogon] there is no output from Group policy tempLine. So break the loop for the ");
				return null;
			} else {
				tempLine = tempLine.trim();
				// myTokenizer splits on the whole '~!~' string and keeps empty fields, so
				// positions stay fixed: token 0 is the record ID and token 1 the TimeCreated
				// value. More than 17 tokens are required before either is read.
				ArrayList tokens = myTokenizer(tempLine, "~!~");
				if (tokens != null && tokens.size() > 17) {
					gp_evt_id = (String) tokens.get(0);
					int id = Integer.parseInt(gp_evt_id);
					// One is subtracted so the later 'EventRecordID >' query still includes this
					// 4001 record: record 500 becomes 499, and the query returns 500 onward.
					id = id - 1;
					gp_evt_id = id + "";
					gp_date = (String) tokens.get(1);
				}
			}

			if (gp_date == null || gp_date.trim().length() == 0) {
				System.out.println("[TermUserLogon ] there is no group policy data available");
				return null;
			}

			System.out.println("[TermUserLogon ] gp_date ---> " + gp_date + "gp_evt_id ---> " + gp_evt_id
					+ "  for the VM ->");

			String dateCommand = "SystemTime~!~" + gp_date;
			// getSystemTime returns a two-element list whose first element holds the current time
			// and the event time in milliseconds, both as strings.
			parsedTempGPOut = getSystemTime(dateCommand);

			if (parsedTempGPOut != null && parsedTempGPOut.size() == 2) {
				systemTime = (ArrayList) parsedTempGPOut.get(0);
			}
			System.out.println("[TermUserLogon ] systemTime is " + systemTime + "  for the VM ->");
			if (systemTime != null && systemTime.size() >= 2) {

				String vmTime = (String) systemTime.get(0);
				if (vmTime != null && vmTime.length() > 0) {
					vmTime = vmTime.trim();
					vmSystemTime = Long.parseLong(vmTime);
				}
				String gpTimeStr = (String) systemTime.get(1);
				if (gpTimeStr != null && gpTimeStr.trim().length() > 0) {
					gpTimeStr = gpTimeStr.trim();
					gpLogTime = Long.parseLong(gpTimeStr);
				}
			}
			System.out.println("[TermUserLogon ] vmSystemTime ---> " + vmSystemTime + ", gpLogTime--->" + gpLogTime
					+ " for the strVmName:reportingName =>");

			// Both values stay 0 when getSystemTime gave nothing, which the zero-difference check
			// below rejects; a failed timestamp parse gives -1 plus the zone offset, far more than
			// an hour old, which the minute check rejects.
			if (gpLogTime < 0 || vmSystemTime < 0 || vmSystemTime < gpLogTime) {
				System.out.println(
						"[TermUserLogon ] GroupPolicy or System time is less than zero or system time is lesser then the GroupPolicy time for the strVmName:reportingName =>");
				return null;
			}
			long diffValue = vmSystemTime - gpLogTime;
			System.out.println("[TermUserLogon] diffValue " + diffValue);

			if (diffValue <= 0) {
				System.out.println(
						"[TermUserLogon] diff value of system time and group policy time is lesser then or equal to zero. So return !!!");
				return null;
			}
			// Integer division turns milliseconds into whole minutes, so the window is 1 ms up to
			// just under an hour: 3,599,999 ms gives 59 and passes, 3,600,000 ms gives 60 and is
			// rejected.
			diffValue = diffValue / (1000 * 60);
			if (isDebugOn)
				System.out.println("[TermUserLogon] the diffValue of  system time and Group policy time=>" + diffValue);

			if (diffValue < 0 || diffValue >= 60) {
				System.out.println(
						"[TermUserLogon ] diff value of system time and group policy time is zero or greater then 60 min. So there is no users recently logged in");
				return null;
			}

			if (gp_evt_id == null || gp_evt_id.trim().length() == 0) {
				return null;
			}

			gp_evt_id = gp_evt_id.trim();
			// Without /c: this returns every GroupPolicy event newer than gp_evt_id, newest first
			// because of /rd:true.
			String GPcmdWithID = "wevtutil.exe qe  Microsoft-Windows-GroupPolicy/Operational /rd:true /f:xml /q:\"*[System[(EventRecordID >"
					+ gp_evt_id + ")]]\"";
			ArrayList GPIDoutput = util.getExecOutputLines(GPcmdWithID);
			if (isDebugOn)
				System.out.println(
						"[TermUserLogon] event record ID =>" + gp_evt_id + " and the grop policy output =>" + GPIDoutput);
			if (GPIDoutput == null || GPIDoutput.size() == 0) {
				System.out.println("[TermUserLogon] GPIDoutput is null");
				return null;
			}
			ArrayList tempGPIDoutput = (ArrayList) GPIDoutput.get(0);
			if (tempGPIDoutput == null || tempGPIDoutput.size() == 0) {
				System.out.println("[TermUserLogon] tempGPIDoutput is null");
				return null;
			}
			// The whole batch is parsed; as a side effect, each 8001 event in it records its user
			// in eventsDataCollected.
			parsedTempGPOut = getParsedGPLogOutput(tempGPIDoutput);
			if (parsedTempGPOut == null || parsedTempGPOut.size() == 0) {
				System.out.println("[TermUserLogon] parsed group policy outut is null");
				return null;
			}

		} catch (Exception ex) {

			System.out.println("error print:" + ex.getMessage());

			ex.printStackTrace();

		}
		if (isDebugOn)
			System.out.println("[TermUserLogon]  the parsed group policy output =>" + parsedTempGPOut);
		return parsedTempGPOut;
	}

	/**
	 * Reads the newest interactive logon (4624 with logon type 2, 7, 10 or 11) from the Security
	 * log and, when it is less than an hour old, returns it as one 9-field line from
	 * getParsedSecLogOutput, the format executeScriptFrmSecurtiy reads. Each failed step returns
	 * null.
	 */
	public ArrayList getSecurityLogOutput() {
		String sec_date = "";
		ArrayList al = null;
		long secLogTime = 0;
		long vmSystemTime = 0;
		ArrayList systemTime = null;
		ArrayList parsedTempSecOut = new ArrayList();
		try {

			String secScriptEndXPath = "wevtutil.exe qe Security /c:1 /rd:true /f:xml /q:\"*[System[(EventID=4624)]] and *[EventData[Data[@Name='LogonType'] and (Data='2' or Data='7' or Data='10' or Data='11')]]\"";

			EgUtilities util = EgUtilities.createInstance();
			ArrayList outList1 = util.getExecOutputLines(secScriptEndXPath);
			if (outList1 == null || outList1.size() < 2) {
				System.out.println("|getSecurityLogOutput| We could not run the Security Logs command =>"
						+ secScriptEndXPath);
				return null;
			}

			ArrayList secOutPut = (ArrayList) outList1.get(0);
			ArrayList errList2 = (ArrayList) outList1.get(1);
			if (secOutPut == null || secOutPut.size() == 0) {
				System.out.println("|getSecurityLogOutput| We could not collect the Security Logs output and the error"
						+ " value =>" + errList2);
				return null;
			}
			// getParsedXMLFirstTime adds a date and a record ID for every Event it finds, so
			// exactly two entries means exactly one event was returned.
			ArrayList parsedValue = getParsedXMLFirstTime(secOutPut);
			if (parsedValue == null || parsedValue.size() == 0) {
				System.out.println("We could not collect the parsedValue ");
				return null;
			}
			if (parsedValue.size() == 2) {
				sec_date = (String) parsedValue.get(0);
			}
			if (sec_date == null || sec_date.trim().length() == 0) {
				System.out.println("[TermUserLogon ] |getSecurityLogOutput| there is no security log date available");
				return null;
			}
			sec_date = sec_date.trim();
			String dateCommand = "SystemTime~!~" + sec_date;
			al = getSystemTime(dateCommand);

			if (al != null && al.size() == 2) {
				systemTime = (ArrayList) al.get(0);
			}
			if (systemTime != null && systemTime.size() >= 2) {
				String vmTime = (String) systemTime.get(0);
				if (vmTime != null && vmTime.length() > 0) {
					vmTime = vmTime.trim();
					vmSystemTime = Long.parseLong(vmTime);
				}
				String secTimeStr = (String) systemTime.get(1);
				if (secTimeStr != null && secTimeStr.trim().length() > 0) {
					secTimeStr = secTimeStr.trim();
					secLogTime = Long.parseLong(secTimeStr);
				}
			}
			// If the time lookup failed, both values stay 0 and the equal-time check below stops
			// the method.
			if (vmSystemTime < secLogTime) {
				System.out.println(
						"[TermUserLogon] |getSecurityLogOutput| system time is lesser then the security log start time");
				return null;
			}
			long diffValue = vmSystemTime - secLogTime;
			if (diffValue <= 0) {
				System.out.println(
						"[TermUserLogon] |getSecurityLogOutput| diff value of system time and security log time lesser then or equal to zero ");
				return null;
			}
			diffValue = diffValue / (1000 * 60);

			if (isDebugOn)
				System.out.println(
						"[TermUserLogon] |getSecurityLogOutput| diff value of system time and security log time =>"
								+ diffValue);

			if (diffValue < 0 || diffValue >= 60) {
				System.out.println(
						"[TermUserLogon ] |getSecurityLogOutput| diff value of system time and security log time "
								+ " is zero or greater then 60 min. So there is no users recently logged in");
				return null;
			}

			// The same query is run again, this time parsed into the full security line; being
			// /c:1, it yields at most the newest logon.
			String secScriptEndTime = "wevtutil.exe qe Security /c:1 /rd:true /f:xml /q:\"*[System[(EventID=4624)]] and *[EventData[Data[@Name='LogonType'] and (Data='2' or Data='7' or Data='10' or Data='11')]]\"";
			long sec1 = System.currentTimeMillis();
			ArrayList secpolicyLogOut = util.getExecOutputLines(secScriptEndTime);
			long sec2 = System.currentTimeMillis();
			if (isDebugOn)
				System.out.println("the command =>" + secScriptEndTime + "  and output =>" + secpolicyLogOut
						+ " time spend for execution =>" + ((sec2 - sec1) / 1000));
			if (secpolicyLogOut == null || secpolicyLogOut.size() == 0) {
				System.out.println(
						"[TermUserLogon ] |getSecurityLogOutput| there is no output from security log with XML");
				return null;
			}
			if (isDebugOn)
				System.out.println("[TermUserLogon ] |getSecurityLogOutput| the security log  output with XML =>"
						+ secpolicyLogOut);

			ArrayList tmpSecpolicyLogOut = (ArrayList) secpolicyLogOut.get(0);
			if (tmpSecpolicyLogOut == null || tmpSecpolicyLogOut.size() == 0) {
				System.out.println(
						"[TermUserLogon ] |getSecurityLogOutput| there is no output from Security log with XML");
				return null;
			}
			parsedTempSecOut = getParsedSecLogOutput(tmpSecpolicyLogOut);
			System.out.println("[TermUserLogon] |getSecurityLogOutput| the the security log parsed output =>"
					+ parsedTempSecOut);

		}

		catch (Exception ex) {
			ex.printStackTrace();
		}

		return parsedTempSecOut;
	}

	public ArrayList executeScriptFrmSecurtiy(ArrayList securityLogOut) {
		ArrayList userProfileDurationList = new ArrayList();

		try {
			// A null list throws here and is caught below, giving an empty result; any exception
			// ends the whole loop and returns the entries gathered so far.
			int secSize = securityLogOut.size();
			for (int s = 0; s < secSize; s++) {
				String sLine = (String) securityLogOut.get(s);
				if (sLine == null || sLine.trim().length() == 0) {
					continue;
				}
				sLine = sLine.trim();
				// StringTokenizer treats '~' and '!' as separate delimiter characters and drops
				// empty tokens, unlike myTokenizer; the nine tokens follow the field order written
				// by getParsedSecLogOutput.
				StringTokenizer sct = new StringTokenizer(sLine, "~!~");
				if (sct.countTokens() >= 9) {
					String evtRcdID = sct.nextToken();
					String evt_id = sct.nextToken();
					String trgt_usr_id = sct.nextToken();
					String trgtLogonID = sct.nextToken();
					String user_name = sct.nextToken();
					String domain_name = sct.nextToken();
					String sys_time = sct.nextToken();
					String processID = sct.nextToken();
					String newprocessID = sct.nextToken();

					String info = domain_name + "\\" + user_name;
					EventLogReader elr = new EventLogReader();
					// sys_time is the logon's TimeCreated value and trgt_usr_id its target SID, so
					// only profile events from that account at or after the logon are selected.
					String UserProfStartXPath = "<QueryList><Query Id=\"0\" Path=\"" + uprofileLogType
							+ "\"><Select Path=\"" + uprofileLogType
							+ "\">*[System[ (EventID=1) and TimeCreated[@SystemTime>='" + sys_time
							+ "']]] and *[System[Security[@UserID='" + trgt_usr_id + "']]]</Select></Query></QueryList>";
					ArrayList UserProfStartRcrds = EventLogReader.getLatestRecordsBasedOnQuery(UserProfStartXPath,
							uprofileLogType, "userProfileChannel");
					String UserProfEndXPath = "<QueryList><Query Id=\"0\" Path=\"" + uprofileLogType
							+ "\"><Select Path=\"" + uprofileLogType
							+ "\">*[System[(EventID=2) and TimeCreated[@SystemTime>='" + sys_time
							+ "']]] and *[System[Security[@UserID='" + trgt_usr_id + "']]]</Select></Query></QueryList>";
					ArrayList UserProfEndRcrds = EventLogReader.getLatestRecordsBasedOnQuery(UserProfEndXPath,
							uprofileLogType, "userProfileChannel");
					if (UserProfStartRcrds == null || UserProfStartRcrds.size() <= 0 || UserProfEndRcrds == null
							|| UserProfEndRcrds.size() <= 0)
						continue;

					String startline = (String) UserProfStartRcrds.get(0);
					String endline = (String) UserProfEndRcrds.get(0);
					StringTokenizer strtline = new StringTokenizer(startline, "~*~");
					StringTokenizer enline = new StringTokenizer(endline, "~*~");
					// Both records need at least nine tokens split on '~' or '*'; the third token
					// of each is taken as its timestamp.
					if (strtline.countTokens() >= 9 && enline.countTokens() >= 9) {
						String strRecID = strtline.nextToken();
						String evtResource = strtline.nextToken();
						// The end record's first token is parsed as a number and its second
						// skipped, which moves that tokenizer to its third token in step with the
						// start one.
						long strTime = Long.valueOf(enline.nextToken()).longValue();
						enline.nextToken();

						String startprofDurTime = strtline.nextToken();
						String endprofDurTime = enline.nextToken();
						// Only the first 23 characters, the date through three fractional digits,
						// are parsed; a shorter timestamp throws and ends the loop through the
						// catch.
						startprofDurTime = startprofDurTime.substring(0, 23);
						endprofDurTime = endprofDurTime.substring(0, 23);
						SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss.SS");
						long startprofDurTimeInMs = 0;
						long endprofDurTimeInMs = 0;
						Date dateObj;

						dateObj = parser.parse(startprofDurTime);

						startprofDurTimeInMs = dateObj.getTime();
						dateObj = parser.parse(endprofDurTime);
						endprofDurTimeInMs = dateObj.getTime();
						// Dividing by 1000.0 keeps fractions: an end 2,500 ms after the start
						// gives 2.5 seconds.
						double profDrlogTM = (endprofDurTimeInMs - startprofDurTimeInMs) / 1000.0;
						String user_profileDuration = info + "~!~" + profDrlogTM;
						userProfileDurationList.add(user_profileDuration);
					}

				}

			}
			return userProfileDurationList;
		} catch (Exception ex) {
			System.out.println("Error in executeScriptFrmSecurtiy");
		}
		return userProfileDurationList;

	}

	/**
	 * Finds the newest RemoteConnectionManager 261 event and, when it is less than an hour old,
	 * returns every 261 event from that record onward, each rendered and flattened by parseLine
	 * into one '~!~' line.
	 */
	public ArrayList getUsrAuthChnlOutput() {
		String gp_date = "";
		String gp_evt_id = "";
		ArrayList al = null;
		long gpLogTime = 0;
		long vmSystemTime = 0;
		ArrayList systemTime = null;
		ArrayList parsedTempOut = new ArrayList();
		try {

			String scriptEndXPath = "wevtutil.exe qe Microsoft-Windows-TerminalServices-RemoteConnectionManager/Operational /c:1 /rd:true /f:xml /q:\"*[System[(EventID='261')]] \"";
			EgUtilities util = EgUtilities.createInstance();
			ArrayList outList1 = util.getExecOutputLines(scriptEndXPath);
			if (outList1 == null || outList1.size() < 2) {
				System.out.println("We could not run the RemoteConnectionManager command =>" + scriptEndXPath);
				return null;
			}

			ArrayList outPut = (ArrayList) outList1.get(0);
			ArrayList errList2 = (ArrayList) outList1.get(1);
			if (outPut == null || outPut.size() == 0) {
				System.out.println(
						"We could not collect the RemoteConnectionManager command output and the error" + " value =>"
								+ errList2);
				return null;
			}
			ArrayList parsedValue = getParsedXMLFirstTime(outPut);
			if (parsedValue == null || parsedValue.size() == 0) {
				System.out.println("We could not collect the parsedValue ");
				return null;
			}
			if (parsedValue.size() == 2) {
				gp_date = (String) parsedValue.get(0);
				gp_evt_id = (String) parsedValue.get(1);
				// The record ID is lowered by one so that the '>' filter below still includes this
				// record.
				int id = Integer.parseInt(gp_evt_id);
				id = id - 1;
				gp_evt_id = id + "";

			}
			if (gp_date == null || gp_date.trim().length() == 0) {
				System.out.println("[TermUserLogon ] there is no LocalSessionManager date available");
				return null;
			}

			gp_date = gp_date.trim();

			String dateCommand = "SystemTime~!~" + gp_date;
			al = getSystemTime(dateCommand);

			if (al != null && al.size() == 2) {
				systemTime = (ArrayList) al.get(0);
			}
			if (systemTime != null && systemTime.size() >= 2) {

				String vmTime = (String) systemTime.get(0);
				if (vmTime != null && vmTime.length() > 0) {
					vmTime = vmTime.trim();
					vmSystemTime = Long.parseLong(vmTime);
				}
				String gpTimeStr = (String) systemTime.get(1);
				if (gpTimeStr != null && gpTimeStr.trim().length() > 0) {
					gpTimeStr = gpTimeStr.trim();
					gpLogTime = Long.parseLong(gpTimeStr);
				}
			}
			if (vmSystemTime < gpLogTime) {

				System.out.println("[TermUserLogon] system time is lesser then the RemoteConnectionManager");
				return null;
			}
			long diffValue = vmSystemTime - gpLogTime;
			if (diffValue <= 0) {

				System.out.println(
						"[TermUserLogon] diff value of system time and RemoteConnectionManager is lesser then or equal to zero ");
				return null;
			}
			diffValue = diffValue / (1000 * 60);

			System.out.println("[TermUserLogon] the diffValue of  system time and RemoteConnectionManager time=>"
					+ diffValue);

			if (diffValue < 0 || diffValue >= 60) {
				System.out.println(
						"[TermUserLogon ] diff value of system time and group policy time is zero or greater then 60 min. So there is no users recently logged in");
				return null;
			}

			if (gp_evt_id == null || gp_evt_id.trim().length() == 0) {
				return null;
			}

			String netwrkConRcdID = gp_evt_id.trim();
			// /f:Renderedxml adds the RenderingInfo section, which parseLine reads for level,
			// source, task and message.
			String GPcmdWithID = "wevtutil.exe qe Microsoft-Windows-TerminalServices-RemoteConnectionManager/Operational"
					+ " /rd:true /f:Renderedxml /q:\"*[System[(EventRecordID > " + netwrkConRcdID
					+ " ) and (EventID=261)]]\"";
			ArrayList GPIDoutput = util.getExecOutputLines(GPcmdWithID);
			if (isDebugOn)
				System.out.println("[TermUserLogon] RemoteConnectionManager GPIDoutput =>" + GPIDoutput);
			if (GPIDoutput == null || GPIDoutput.size() == 0) {
				System.out.println("[TermUserLogon] RemoteConnectionManager GPIDoutput is null");
				return null;
			}
			ArrayList tempGPIDoutput = (ArrayList) GPIDoutput.get(0);
			if (tempGPIDoutput == null || tempGPIDoutput.size() == 0) {
				System.out.println("[TermUserLogon] RemoteConnectionManager tempGPIDoutput is null");
				return null;
			}
			parsedTempOut = new ArrayList();
			int lineCount = tempGPIDoutput.size();
			boolean isEventTagEnded = true;
			String strPrevLine = "";
			// Lines are gathered, joined with newlines, until one contains '</Event>', and the
			// gathered text then goes to parseLine; a complete single-line event is passed on as
			// it is. For example '<Event>', '<System>…</System>', '</Event>' become one three-line
			// string. Lines after the last '</Event>' are never parsed.
			for (int i = 0; i < lineCount; i++) {
				String line = (String) tempGPIDoutput.get(i);
				if (line == null || line.trim().length() == 0) {
					continue;
				}
				line = line.trim();

				if (line.indexOf("</Event>") == -1) {
					isEventTagEnded = false;
					strPrevLine = strPrevLine + "\n" + line;
					if (isDebugOn)
						System.out.println("[TermUserLogon] userAuth strPrevLine1=>" + strPrevLine);
					continue;
				} else {
					if (!isEventTagEnded) {
						strPrevLine = strPrevLine + "\n" + line;
					} else {
						strPrevLine = strPrevLine + line;
					}
				}
				isEventTagEnded = true;
				parsedTempOut.add(parseLine(strPrevLine));
				strPrevLine = "";
			}
			if (parsedTempOut == null || parsedTempOut.size() == 0) {
				System.out.println("[TermUserLogon] parsed RemoteConnectionManager outut is null");
				return null;
			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}
		System.out.println("[TermUserLogon] RemoteConnectionManager  the parsedTempGPOut=>" + parsedTempOut);
		return parsedTempOut;
	}

	/**
	 * Finds the latest interactive logon (4624) in the security log and, if it
	 * happened within the last hour, returns the parsed remote interactive
	 * (logon type 10) logon events from that record onwards.
	 * 
	 */
	public ArrayList getacLogonChnlOutput() {
		String gp_date = "";
		String gp_evt_id = "";
		ArrayList al = null;
		long gpLogTime = 0;
		long vmSystemTime = 0;
		ArrayList systemTime = null;
		ArrayList parsedTempOut = new ArrayList();
		try {

			// Besides the logon types, this first query also requires winlogon.exe as the process
			// name; the follow-up query below drops that filter.
			String scriptEndXPath = "wevtutil.exe qe Security /c:1 /rd:true /f:xml"
					+ " /q:\"*[System[(EventID=4624)]] and"
					+ " *[EventData[Data[@Name='LogonType'] and (Data='2' or Data='7' or Data='10' or Data='11')]] and"
					+ " *[EventData[Data[@Name='ProcessName'] and (Data='c:\\windows\\system32\\winlogon.exe')]]\"";
			EgUtilities util = EgUtilities.createInstance();
			long t1 = System.currentTimeMillis();
			ArrayList outList1 = util.getExecOutputLines(scriptEndXPath);
			long t2 = System.currentTimeMillis();
			if (outList1 == null || outList1.size() < 2) {
				System.out.println("We could not run the getacLogonChnlOutput command =>" + scriptEndXPath);
				return null;
			}

			ArrayList outPut = (ArrayList) outList1.get(0);
			ArrayList errList2 = (ArrayList) outList1.get(1);
			if (outPut == null || outPut.size() == 0) {
				System.out.println("We could not collect the getacLogonChnlOutput security output and the error"
						+ " value =>" + errList2);
				return null;
			}
			ArrayList parsedValue = getParsedXMLFirstTime(outPut);
			if (parsedValue == null || parsedValue.size() == 0) {
				System.out.println("We could not collect the parsedValue ");
				return null;
			}
			if (parsedValue.size() == 2) {
				gp_date = (String) parsedValue.get(0);
				gp_evt_id = (String) parsedValue.get(1);
				int id = Integer.parseInt(gp_evt_id);
				id = id - 1;
				gp_evt_id = id + "";

			}
			if (gp_date == null || gp_date.trim().length() == 0) {
				System.out.println("[TermUserLogon ] there is no LocalSessionManager date available");
				return null;
			}

			gp_date = gp_date.trim();

			String dateCommand = "SystemTime~!~" + gp_date;
			al = getSystemTime(dateCommand);

			if (al != null && al.size() == 2) {
				systemTime = (ArrayList) al.get(0);
			}
			if (systemTime != null && systemTime.size() >= 2) {

				String vmTime = (String) systemTime.get(0);
				if (vmTime != null && vmTime.length() > 0) {
					vmTime = vmTime.trim();
					vmSystemTime = Long.parseLong(vmTime);
				}
				String gpTimeStr = (String) systemTime.get(1);
				if (gpTimeStr != null && gpTimeStr.trim().length() > 0) {
					gpTimeStr = gpTimeStr.trim();
					gpLogTime = Long.parseLong(gpTimeStr);
				}
			}
			if (vmSystemTime < gpLogTime) {

				System.out.println(
						"[TermUserLogon] system time is lesser then the getacLogonChnlOutput security time");
				return null;
			}
			long diffValue = vmSystemTime - gpLogTime;
			if (diffValue <= 0) {

				System.out.println(
						"[TermUserLogon] diff value of system time and getacLogonChnlOutput security time is lesser then or equal to zero ");
				return null;
			}
			diffValue = diffValue / (1000 * 60);

			if (isDebugOn)
				System.out.println(
						"[TermUserLogon] the diffValue of  system time and getacLogonChnlOutput security time=>"
								+ diffValue);

			if (diffValue < 0 || diffValue >= 60) {
				System.out.println(
						"[TermUserLogon ] diff value of system time and getacLogonChnlOutput security is zero or greater then"
								+ " 60 min. So there is no users recently logged in");
				return null;
			}

			// gp_evt_id is always set by now: unless exactly two values were parsed, gp_date
			// stayed empty and the method already returned.
			String authnctionRcdID = gp_evt_id.trim();
			String GPcmdWithID = "wevtutil.exe qe Security" + " /rd:true /f:Renderedxml /q:\"*[System[(EventRecordID > "
					+ authnctionRcdID
					+ " ) and (EventID=4624)]] and *[EventData[Data[@Name='LogonType'] and (Data='10')]]\"";
			ArrayList GPIDoutput = util.getExecOutputLines(GPcmdWithID);
			if (isDebugOn)
				System.out.println("[TermUserLogon] getacLogonChnlOutput security  =>" + GPIDoutput);
			if (GPIDoutput == null || GPIDoutput.size() == 0) {
				System.out.println("[TermUserLogon] GPIDoutput is null");
				return null;
			}
			ArrayList tempGPIDoutput = (ArrayList) GPIDoutput.get(0);
			if (isDebugOn)
				System.out.println("[TermUserLogon] getacLogonChnlOutput tempGPIDoutput=>" + tempGPIDoutput);
			if (tempGPIDoutput == null || tempGPIDoutput.size() == 0) {
				System.out.println("[TermUserLogon] tempGPIDoutput is null");
				return null;
			}
			parsedTempOut = new ArrayList();
			int lineCount = tempGPIDoutput.size();
			boolean isEventTagEnded = true;
			String strPrevLine = "";
			// Same per-event joining as in getUsrAuthChnlOutput: text is buffered until a line
			// holding '</Event>' closes it.
			for (int i = 0; i < lineCount; i++) {
				String line = (String) tempGPIDoutput.get(i);
				if (line == null || line.trim().length() == 0) {
					continue;
				}
				line = line.trim();
				if (line.indexOf("</Event>") == -1) {
					isEventTagEnded = false;
					strPrevLine = strPrevLine + "\n" + line;
					continue;
				} else {
					if (!isEventTagEnded) {
						strPrevLine = strPrevLine + "\n" + line;
					} else {
						strPrevLine = strPrevLine + line;
					}
				}
				isEventTagEnded = true;
				parsedTempOut.add(parseLine(strPrevLine));
				strPrevLine = "";
			}
			if (parsedTempOut == null || parsedTempOut.size() == 0) {
				System.out.println("[TermUserLogon] parsed group policy outut is null");
				return null;
			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}
		System.out.println("[TermUserLogon]  the acLogonOut=>" + parsedTempOut);
		return parsedTempOut;
	}

	/**
	 * Reads the latest LocalSessionManager logon (21) or reconnect (25) event
	 * and, if it happened within the last hour, returns it parsed and marks a
	 * reconnect in isReconnected.
	 * 
	 */
	public ArrayList getssnLogonChnlOutput() {
		ArrayList parsedTempOut = new ArrayList();
		String gp_date = "";
		ArrayList al = null;
		long gpLogTime = 0;
		long vmSystemTime = 0;
		ArrayList systemTime = null;
		try {
			// Only the newest 21 or 25 event is fetched, first as plain XML, just to check its
			// age.
			String scriptEndXPath = "wevtutil.exe qe  " + "Microsoft-Windows-TerminalServices-LocalSessionManager/Operational "
					+ "/c:1 /rd:true /f:xml /q:\"*[System[(EventID=21 or EventID=25)]]\"";
			EgUtilities util = EgUtilities.createInstance();
			ArrayList outList1 = util.getExecOutputLines(scriptEndXPath);
			if (outList1 == null || outList1.size() < 2) {
				System.out.println("We could not run the LocalSessionManager command =>" + scriptEndXPath);
				return null;
			}

			ArrayList outPut = (ArrayList) outList1.get(0);
			System.out.println(" [TermUserLogon ] getssnLogonChnlOutput outPut =>" + outPut);
			ArrayList errList2 = (ArrayList) outList1.get(1);
			if (outPut == null || outPut.size() == 0) {
				System.out.println("We could not collect the group policy command output and the error" + " value =>"
						+ errList2);
				return null;
			}
			ArrayList parsedValue = getParsedXMLFirstTime(outPut);
			if (parsedValue == null || parsedValue.size() == 0) {
				System.out.println("We could not collect the parsedValue ");
				return null;
			}
			if (parsedValue.size() == 2) {
				gp_date = (String) parsedValue.get(0);
			}
			if (gp_date == null || gp_date.trim().length() == 0) {
				System.out.println("[TermUserLogon ] there is no LocalSessionManager date available");
				return null;
			}

			gp_date = gp_date.trim();

			String dateCommand = "SystemTime~!~" + gp_date;
			al = getSystemTime(dateCommand);

			if (al != null && al.size() == 2) {
				systemTime = (ArrayList) al.get(0);
			}
			if (systemTime != null && systemTime.size() >= 2) {

				String vmTime = (String) systemTime.get(0);
				if (vmTime != null && vmTime.length() > 0) {
					vmTime = vmTime.trim();
					vmSystemTime = Long.parseLong(vmTime);
				}
				String gpTimeStr = (String) systemTime.get(1);
				if (gpTimeStr != null && gpTimeStr.trim().length() > 0) {
					gpTimeStr = gpTimeStr.trim();
					gpLogTime = Long.parseLong(gpTimeStr);
				}
			}
			if (vmSystemTime < gpLogTime) {

				System.out.println("[TermUserLogon] system time is lesser then the LocalSessionManager");
				return null;
			}
			long diffValue = vmSystemTime - gpLogTime;
			if (diffValue <= 0) {

				System.out.println(
						"[TermUserLogon] diff value of system time and LocalSessionManager is lesser then or equal to zero ");
				return null;
			}
			diffValue = diffValue / (1000 * 60);

			if (isDebugOn)
				System.out.println("[TermUserLogon] the diffValue of  system time and LocalSessionManager=>"
						+ diffValue);

			if (diffValue < 0 || diffValue >= 60) {
				System.out.println(
						"[TermUserLogon ] diff value of system time and LocalSessionManager is zero or greater then 60 min. So there is no users recently logged in");
				return null;
			}
			// The same single newest event is fetched again, rendered, so the result list holds at
			// most one parsed line.
			String GPcmdWithID = "wevtutil.exe qe  " + "Microsoft-Windows-TerminalServices-LocalSessionManager/Operational "
					+ "/c:1 /rd:true /f:Renderedxml /q:\"*[System[(EventID=21 or EventID=25)]]\"";
			ArrayList GPIDoutput = util.getExecOutputLines(GPcmdWithID);
			if (isDebugOn)
				System.out.println("[TermUserLogon] GPIDoutput =>" + GPIDoutput);
			if (GPIDoutput == null || GPIDoutput.size() == 0) {
				System.out.println("[TermUserLogon] GPIDoutput is null");
				return null;
			}
			ArrayList tempGPIDoutput = (ArrayList) GPIDoutput.get(0);
			if (tempGPIDoutput == null || tempGPIDoutput.size() == 0) {
				System.out.println("[TermUserLogon] tempGPIDoutput is null");
				return null;
			}
			parsedTempOut = new ArrayList();
			int lineCount = tempGPIDoutput.size();
			boolean isEventTagEnded = true;
			String strPrevLine = "";
			// Same per-event joining as in getUsrAuthChnlOutput, with each step printed.
			for (int i = 0; i < lineCount; i++) {
				String line = (String) tempGPIDoutput.get(i);
				if (line == null || line.trim().length() == 0) {
					continue;
				}
				line = line.trim();
				System.out.println("[TermUserLogon] ssnlogon the line =>" + line);

				if (line.indexOf("</Event>") == -1) {
					isEventTagEnded = false;
					strPrevLine = strPrevLine + "\n" + line;
					System.out.println("[TermUserLogon] ssnlogon strPrevLine1=>" + strPrevLine);
					continue;
				} else {
					if (!isEventTagEnded) {
						strPrevLine = strPrevLine + "\n" + line;
					} else {
						strPrevLine = strPrevLine + line;
					}
				}
				isEventTagEnded = true;
				System.out.println("[TermUserLogon] ssnlogon strPrevLine2=>" + strPrevLine);
				parsedTempOut.add(parseLine(strPrevLine));
				strPrevLine = "";
			}
			if (parsedTempOut == null || parsedTempOut.size() == 0) {
				System.out.println("[TermUserLogon] parsed LocalSessionManager is null. So return !!!");
				return null;
			}
			// Field 5 of a parseLine line is the event ID (record ID, level, date, source, task,
			// then ID); 25 sets isReconnected, while 21 leaves it unchanged.
			String reconCheck = (String) parsedTempOut.get(0);
			if (reconCheck != null && reconCheck.trim().length() > 0) {
				ArrayList tokens = myTokenizer(reconCheck, "~!~");
				if (tokens != null && tokens.size() > 5) {
					String evt_id = (String) tokens.get(5);
					int id = Integer.parseInt(evt_id);
					if (id == 25)
						isReconnected = true;
				}
			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		System.out.println("[TermUserLogon]  the ssnLogonOut=>" + parsedTempOut);
		return parsedTempOut;
	}

	/**
	 * Parses an ISO-style timestamp to epoch milliseconds, keeping three fractional digits:
	 * ':59.2355686Z' becomes ':59.235Z'. A 'Z' is appended when a 'T' is present without one. The
	 * pattern quotes 'Z' as a literal, so the text is read in the JVM default time zone; any
	 * failure, including a missing '.', returns -1.
	 */
	private long cvtDateToLong(String st_date) {
		long evttime = 0;
		try {
			int period = st_date.lastIndexOf(".");
			int z = st_date.indexOf("Z");
			int t = st_date.indexOf("T");
			if (t > 0 && z < 0) {
				st_date = st_date + "Z";
			}

			z = st_date.indexOf("Z");
			String fst = st_date.substring(0, period + 4);
			String sec = st_date.substring(z);
			String orgin_dt = fst + sec;
			if (orgin_dt == null)
				return evttime;
			DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			Date parsedDate = null;
			try {
				parsedDate = fmt.parse(orgin_dt);
			} catch (Exception e) {
				e.printStackTrace();
			}

			evttime = parsedDate.getTime();
		} catch (Exception ee) {
			System.out.println(ee);
			evttime = -1;
		}
		return evttime;

	}

	/**
	 * This method is used for converting the XML to a "~!~" separated line ( XML to Simple Text)
	 * 
	 * @param outputLine
	 *            XML Input
	 * @return String "~!~" separated format.
	 * 
	 */
	private static String parseLine(String outputLine) {
		// When the text holds several Event elements, only the line for the last one is returned,
		// since ddLine is rebuilt for each. Fields, in order: record ID, level name, TimeCreated,
		// source, task, event ID, message, user, computer, keywords. Blank or unparsable input
		// gives an empty string.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		InputSource is = null;
		Document doc = null;
		NodeList eventNode = null;
		NodeList systemNode = null;
		NodeList eventDataNode = null;
		NodeList renderingInfoNode = null;
		Element element = null;
		String seperator = "~!~";
		String ddLine = "";

		try {
			// The parser rejects any input containing a DOCTYPE declaration; if the feature is
			// unsupported, the exception is caught below and an empty string returned.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			db = dbf.newDocumentBuilder();

			if (outputLine == null || outputLine.trim().length() == 0) {
				return ddLine;
			}
			try {
				is = new InputSource(new StringReader(outputLine.trim()));

				doc = db.parse(is);
			} catch (Exception e) {
				System.out.println("[TermUserLogon] parseLine Error Captured");
				e.printStackTrace();
			}

			if (doc == null) {
				return ddLine;
			}

			eventNode = doc.getElementsByTagName("Event");
			int eventLength = eventNode.getLength();
			for (int e = 0; e < eventLength; e++) {
				element = (Element) eventNode.item(e);
				if (element == null) {
					continue;
				}
				systemNode = element.getElementsByTagName("System");

				eventDataNode = element.getElementsByTagName("EventData");
				renderingInfoNode = element.getElementsByTagName("RenderingInfo");

				// Level, Provider, Task and Message come from RenderingInfo, present only in
				// rendered output; when it is absent the lookups return '-', and the System values
				// are used for source and level instead.
				String recordIDStr = getElementValue(systemNode, "EventRecordID");
				String evtType = getElementValue(renderingInfoNode, "Level");
				String evtDate = getAttributeValue(systemNode, "TimeCreated", "SystemTime");

				String evtSrc = getElementValue(renderingInfoNode, "Provider");
				String category = getElementValue(renderingInfoNode, "Task");

				String eventID = getElementValue(systemNode, "EventID");
				String message = getElementValue(renderingInfoNode, "Message");
				String user = getAttributeValue(systemNode, "Security", "UserID");
				String computer = getElementValue(systemNode, "Computer");
				String keywords = getElementValue(renderingInfoNode, "keywords");
				String channelName = getElementValue(systemNode, "Channel");

				if (evtSrc == null || evtSrc.trim().length() == 0 || evtSrc.trim().equals("-")) {
					evtSrc = getAttributeValue(systemNode, "Provider", "Name");
				}

				if (evtType == null || evtType.trim().length() == 0 || evtType.trim().equals("-")) {
					evtType = getElementValue(systemNode, "Level");
					evtType = getLevelName(evtType);
				}

				// fails the event when the record ID is not numeric
				Long.parseLong(recordIDStr);

				// Everything through the 'Microsoft-Windows-' prefix is cut:
				// 'Microsoft-Windows-TerminalServices-LocalSessionManager' becomes
				// 'TerminalServices-LocalSessionManager'.
				if (evtSrc.indexOf("Microsoft-Windows-") >= 0) {
					int src_index = evtSrc.indexOf("Microsoft-Windows-");
					src_index = src_index + "Microsoft-Windows-".length() - 1;
					evtSrc = evtSrc.substring(src_index + 1, evtSrc.length());
				}
				if (category.equalsIgnoreCase("N/A")) {
					category = "None";
				}

				if (message == null || message.trim().length() == 0 || message.equalsIgnoreCase("-")) {
					message = "N/A";
				}

				if (user == null || user.length() == 0 || user.equalsIgnoreCase("-")) {
					user = "N/A";
				} else {
					// The Security UserID attribute holds a SID, which getUserName resolves to an
					// account name; if that fails, the SID itself is kept.
					user = getUserName(user);
				}

				if (computer == null || computer.length() == 0) {
					computer = "N/A";
				}

				// Lengths are capped per field: 127 for user and computer, 1999 for a message over
				// 2000, 255 for a source over 256, and 31 for a category over 32.
				if (user.length() > 127) {
					user = user.substring(0, 127);
				}

				if (computer.length() > 127) {
					computer = computer.substring(0, 127);
				}

				if (message.length() > 2000) {
					message = message.substring(0, 1999);
				}

				if (evtSrc.length() > 256) {
					evtSrc = evtSrc.substring(0, 255);
				}

				if (category.length() > 32) {
					category = category.substring(0, 31);
				}

				if (message == null || message.length() == 0) {
					message = "N/A";
				}

				eventID = eventID.trim();
				ddLine = recordIDStr + seperator + evtType + seperator + evtDate + seperator + evtSrc;
				ddLine = ddLine + seperator + category + seperator + eventID;

				ddLine = ddLine + seperator + message + seperator + user;
				ddLine = ddLine + seperator + computer + seperator + keywords;

				// Events from the two AppLocker channels get an eleventh field with the FileHash,
				// which is '-' when absent.
				if (channelName.equalsIgnoreCase("Microsoft-Windows-AppLocker/EXE and DLL")
						|| channelName.equalsIgnoreCase("Microsoft-Windows-AppLocker/MSI and Script")) {
					// get file hash ....
					String fileHash = getEventFileHash(element);
					ddLine = ddLine + seperator + fileHash;
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			return ddLine;
		} finally {
			is = null;
			doc = null;
			db = null;
		}

		return ddLine;
	}

	/**
	 * Reads FileHash under any RuleAndFileData element of the event; the result is '-' when none
	 * has text.
	 */
	private static String getEventFileHash(Element e) {
		String fileHash = "-";
		try {
			NodeList ruleAndFileDataNode = null;

			NodeList userDataNode = e.getElementsByTagName("UserData");
			if (userDataNode != null) {
				ruleAndFileDataNode = e.getElementsByTagName("RuleAndFileData");
			}
			if (ruleAndFileDataNode != null) {
				fileHash = getElementValue(ruleAndFileDataNode, "FileHash");
			}
		} catch (Exception el) {
			el.printStackTrace();
		}

		return fileHash;
	}

	/**
	 * Uses Advapi32Util from JNA to look up the account for the SID string; blank, 'N/A' or '-'
	 * give 'N/A', and a lookup exception gives back the SID.
	 */
	private static String getUserName(String sidStr) {
		String username = "N/A";
		try {
			if (sidStr == null || sidStr.trim().length() == 0 || sidStr.equalsIgnoreCase("N/A")
					|| sidStr.equalsIgnoreCase("-")) {
				return username;
			}

			String temp = Advapi32Util.getAccountBySid(sidStr).name;
			if (temp != null && temp.trim().length() > 0) {
				username = temp;
			}

		} catch (Exception e) {
			System.out.println("[EventFilterBase] getUserName() sidStr = " + sidStr);
			username = sidStr;
			e.printStackTrace();
		}

		return username;
	}

	/**
	 * Collapses multi-line, tab-separated text into one line: blank lines are dropped and each
	 * line's tab-separated parts are joined by single spaces, so 'A\n\tB\tC' gives 'A B C'. On an
	 * exception the input is returned unchanged.
	 */
	private static String getMessage(String str) {
		String message = "N/A";
		try {
			StringBuffer sb = new StringBuffer();
			StringTokenizer st = new StringTokenizer(str, "\n");
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				if (line == null || line.trim().length() == 0) {
					continue;
				}
				line = line.trim();
				String tabLine = "";
				boolean isTabFound = false;
				StringTokenizer st1 = new StringTokenizer(line, "\t");
				while (st1.hasMoreTokens()) {
					isTabFound = true;
					String tab = st1.nextToken();
					if (tab == null || tab.trim().length() == 0) {
						continue;
					}
					if (tabLine.length() == 0) {
						tabLine = tab.trim();
					} else {
						tabLine = tabLine + " " + tab.trim();
					}
				}
				if (isTabFound) {
					tabLine = tabLine.trim();
					line = tabLine;
				}
				sb.append(" " + line.trim());
			}
			message = sb.toString();
			message = message.trim();
		} catch (Exception e) {
			e.printStackTrace();
			return str;
		}

		return message;
	}

	/**
	 * Maps the numeric System Level to a name: 0 and 4 Information, 1 Critical, 2 Error, 3
	 * Warning, 5 Verbose; any other value is returned as given, and blank or 'null' gives '-'.
	 */
	private static String getLevelName(String levelNo) {
		String levelName = "-";
		if (levelNo == null || levelNo.trim().length() == 0 || levelNo.trim().equalsIgnoreCase("null")) {
			return levelName;
		}

		try {
			levelNo = levelNo.trim();

			if (levelNo.equals("4") || levelNo.equals("0")) {
				levelName = "Information";
			} else if (levelNo.equals("2")) {
				levelName = "Error";
			} else if (levelNo.equals("1")) {
				levelName = "Critical";
			} else if (levelNo.equals("3")) {
				levelName = "Warning";
			} else if (levelNo.equals("5")) {
				levelName = "Verbose";
			} else {
				levelName = levelNo;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return levelName;
	}

	/**
	 * Looks only at direct children of each node in the list, matching the child name regardless
	 * of case. Within one node, the first child carrying the attribute ends the search, but a
	 * later node in the list can overwrite the value. '-' is returned when nothing matches or the
	 * value is blank.
	 */
	protected static String getAttributeValue(NodeList givenNodeList, String nodeName, String attributeName) {
		String value = "-";
		try {
			int length = givenNodeList.getLength();
			for (int i = 0; i < length; i++) {
				Node node = givenNodeList.item(i);
				if (node != null) {
					NodeList childNodes = node.getChildNodes();
					int childNodeCount = childNodes.getLength();
					for (int c = 0; c < childNodeCount; c++) {
						Node child = childNodes.item(c);
						String childNodeName = child.getNodeName();
						if (childNodeName != null && childNodeName.equalsIgnoreCase(nodeName)) {
							NamedNodeMap nodeMap = child.getAttributes();
							if (nodeMap != null) {
								Node attribute = nodeMap.getNamedItem(attributeName);
								if (attribute != null) {
									String nodeValue = attribute.getNodeValue();
									if (nodeValue != null && nodeValue.trim().length() > 0) {
										value = nodeValue.trim();
									}
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Takes the trimmed text of the first direct child with the given name (case ignored) that has
	 * non-blank text; as in getAttributeValue, a later node in the list overwrites an earlier
	 * result. The default is '-'.
	 */
	protected static String getElementValue(NodeList givenNodeList, String name) {
		String value = "-";
		Node node = null;
		NodeList childNodes = null;
		Node child = null;

		try {
			int length = givenNodeList.getLength();
			for (int i = 0; i < length; i++) {
				node = givenNodeList.item(i);
				if (node != null) {
					childNodes = node.getChildNodes();
					int childNodeCount = childNodes.getLength();
					for (int c = 0; c < childNodeCount; c++) {
						child = childNodes.item(c);
						String nodeName = child.getNodeName();
						if (nodeName == null || (!nodeName.equalsIgnoreCase(name))) {
							continue;
						}
						String nodeVale = child.getTextContent();
						if (nodeVale != null && nodeVale.trim().length() != 0) {
							value = nodeVale.trim();
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			node = null;
			childNodes = null;
			child = null;
		}
		return value;
	}

	/**
	 * Wraps the lines with getFormattedOutput, parses each resulting chunk, and builds one
	 * 31-field '~!~' line per Event: record ID, date, level, event ID, correlation ID, then the
	 * named Data values, ending with the GPO list. A field the event does not carry is written as
	 * the text 'null'. Null is returned only when nothing was formatted.
	 */
	public ArrayList getParsedGPLogOutput(ArrayList outList) {

		ArrayList output = new ArrayList();
		String outputData = "";
		try {
			ArrayList aList = getFormattedOutput(outList);

			if (aList == null || aList.size() == 0) {
				return null;
			}

			int size = aList.size();

			for (int idx = 0; idx < size; idx++) {
				String event_id = null;
				String level = null;
				String computerName = null;
				String date = null;
				String user = null;
				String elapsedTime = null;
				String state = null;
				String sessionId = null;
				String operDesc = null;
				String operElapsedTime = null;
				String dcDiscoveryTime = null;
				String cscElapsedTime = null;
				String errorCode = null;
				String cscExtName = null;
				String cscExtId = null;
				String session = null;
				String correlation_id = null;
				String evtRcdID = null;
				String cseDisplayName = null;
				String backrndProc = null;
				String asyncProc = null;
				String princCNname = null;
				String princDNname = null;
				String dcName = null;
				String dcDNname = null;
				String filesParam = null;
				String bandwidth = null;
				String slow_lnk = null;
				String thresh = null;
				String linkDesc = null;
				String gpoIdandName = null;
				String strLine = (String) aList.get(idx);

				if (strLine == null || strLine.length() == 0) {
					continue;
				}
				strLine = strLine.trim();
				// Escaped angle brackets become real ones before parsing, so escaped markup inside
				// the text is parsed as elements rather than as character data.
				if (strLine.indexOf("&lt;") > -1 || strLine.indexOf("&gt;") > -1) {
					strLine = replace(strLine, "&lt;", "<");
					strLine = replace(strLine, "&gt;", ">");
				}
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder db;
					db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(strLine));
					Document doc;
					doc = db.parse(is);
					NodeList nodes = doc.getElementsByTagName("Event");
					for (int i = 0; i < nodes.getLength(); i++) {
						Element element = (Element) nodes.item(i);
						if (element == null) {
							continue;
						}
						event_id = getXmlParsing(element, "EventID");
						level = getXmlParsing(element, "Level");
						evtRcdID = getXmlParsing(element, "EventRecordID");
						// Correlation's ActivityID and TimeCreated's SystemTime are attributes,
						// read through the three-argument getElementValue; the other values are
						// element text from getXmlParsing.
						correlation_id = getElementValue(element, "Correlation", "ActivityID");
						computerName = getXmlParsing(element, "Computer");
						date = getElementValue(element, "TimeCreated", "SystemTime");

						gpoIdandName = null;
						// The Data fields belong to this event alone: one it does not carry stays null.
						user = elapsedTime = state = sessionId = operDesc = operElapsedTime = null;
						dcDiscoveryTime = cscElapsedTime = errorCode = cscExtName = cscExtId = session = cseDisplayName = null;
						backrndProc = asyncProc = princCNname = princDNname = dcName = dcDNname = filesParam = null;
						bandwidth = slow_lnk = thresh = linkDesc = null;
						NodeList node = element.getElementsByTagName("Data");
						for (int temp = 0; temp < node.getLength(); temp++) {
							Node nNode = node.item(temp);
							if (nNode == null || nNode.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							Element eElement = (Element) nNode;
							if (eElement == null) {
								continue;
							}

							String usr = eElement.getAttribute("Name");
							if (usr == null || usr.trim().length() == 0) {
								continue;
							}
							usr = usr.trim();
							// an empty Data element has no text: its field stays null
							if (eElement.getFirstChild() == null) {
								continue;
							}
							// Each Data element is matched by its Name attribute, case ignored;
							// 'Parameter' counts only in 5017 events, 'LinkDescription' only in
							// 5314, and 'GPOInfoList' only in 5312.
							if (usr.equalsIgnoreCase("PrincipalSamName")) {
								user = eElement.getFirstChild().getNodeValue();
								user = user.toLowerCase();
							} else if (usr.equalsIgnoreCase("PolicyElaspedTimeInSeconds")) {
								elapsedTime = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("NotificationType")) {
								state = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("SessionId")) {
								sessionId = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("OperationDescription")) {
								operDesc = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("OperationElaspedTimeInMilliSeconds")) {
								operElapsedTime = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("DCDiscoveryTimeInMilliSeconds")) {
								dcDiscoveryTime = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("CSEElaspedTimeInMilliSeconds")) {
								cscElapsedTime = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("ErrorCode")) {
								errorCode = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("CSEExtensionName")) {
								cscExtName = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("CSEExtensionId")) {
								cscExtId = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("Session")) {
								session = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("DescriptionString")) {
								cseDisplayName = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("IsBackgroundProcessing")) {
								backrndProc = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("IsAsyncProcessing")) {
								asyncProc = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("PrincipalCNName")) {
								princCNname = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("PrincipalDomainName")) {
								princDNname = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("DCName")) {
								dcName = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("DCDomainName")) {
								dcDNname = eElement.getFirstChild().getNodeValue();
							} else if (event_id.equalsIgnoreCase("5017") && usr.equalsIgnoreCase("Parameter")) {
								filesParam = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("BandwidthInkbps")) {
								bandwidth = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("IsSlowLink")) {
								slow_lnk = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("ThresholdInkbps")) {
								thresh = eElement.getFirstChild().getNodeValue();
							} else if (event_id.equalsIgnoreCase("5314") && usr.equalsIgnoreCase("LinkDescription")) {
								linkDesc = eElement.getFirstChild().getNodeValue();
							} else if (event_id.equalsIgnoreCase("5312") && usr.equalsIgnoreCase("GPOInfoList")) {
								// Every GPO element anywhere in the event is read, not only those
								// under this Data element. Each with an ID and a Name adds
								// 'ID~#~Name', with entries joined by '~$~', so two give
								// 'X~#~First~$~Y~#~Second'. The list is reset to empty at the
								// first GPO, so it stays null only when the event has none.
								NodeList nodes1 = element.getElementsByTagName("GPO");
								if (nodes1 != null) {
									for (int temp1 = 0; temp1 < nodes1.getLength(); temp1++) {
										if (temp1 == 0) {
											gpoIdandName = "";
										}
										String gpoId = null;
										String groupPolicyName = null;
										Node nNode1 = nodes1.item(temp1);
										if (nNode1 == null) {
											continue;
										}
										Element eElement1 = (Element) nNode1;
										gpoId = eElement1.getAttribute("ID");
										groupPolicyName = getXmlParsing(eElement1, "Name");
										if (gpoId.trim().length() == 0 || groupPolicyName == null) {
											continue;
										}
										gpoId = gpoId.trim();
										groupPolicyName = groupPolicyName.trim();
										gpoIdandName = gpoIdandName + (gpoIdandName.length() > 0 ? "~$~" : "") + gpoId + "~#~" + groupPolicyName;
									}
								}
							}
						}

						outputData = evtRcdID + "~!~" + date + "~!~" + level + "~!~" + event_id + "~!~"
								+ correlation_id + "~!~" + elapsedTime + "~!~" + computerName + "~!~" + user + "~!~"
								+ state + "~!~" + sessionId + "~!~" + operDesc + "~!~" + operElapsedTime + "~!~"
								+ dcDiscoveryTime + "~!~" + cscElapsedTime + "~!~" + errorCode + "~!~" + cscExtName
								+ "~!~" + cscExtId + "~!~" + session + "~!~" + cseDisplayName + "~!~" + backrndProc
								+ "~!~" + asyncProc + "~!~" + princCNname + "~!~" + princDNname + "~!~" + dcName
								+ "~!~" + dcDNname + "~!~" + filesParam + "~!~" + bandwidth + "~!~" + slow_lnk
								+ "~!~" + thresh + "~!~" + linkDesc + "~!~" + gpoIdandName;

						output.add(outputData);

						if (event_id.equalsIgnoreCase("8001")) {
							if (isDebugOn)
								System.out.println("8001 event record is completed fully for this user =>" + user);
							user = user.toLowerCase();
							if (user.indexOf("\\") > 0) {
								int ind = user.indexOf("\\");
								user = user.substring(ind + 1);
							}
							eventsDataCollected.put(user, user);
						}

					}

				} catch (Exception e) {
					// The error is printed and the loop moves on to the next chunk; lines already
					// added stay in the output.
					System.out.println("[" + this.getClass().getName() + "]  Error in  readData() " + e);
					e.printStackTrace();
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return output;
	}

	/**
	 * Works like getParsedGPLogOutput but for 4624 logons, giving nine '~!~' fields: record ID,
	 * event ID, target SID, target logon ID, user name, domain, date, process ID and new process
	 * ID. User and domain are lowercased, and missing values appear as 'null'.
	 */
	public ArrayList getParsedSecLogOutput(ArrayList outList) {
		ArrayList output = new ArrayList();
		ArrayList aList = null;
		String out = "";
		try {

			aList = getFormattedOutput(outList);

			if (aList == null || aList.size() == 0) {
				return null;
			}

			int size = aList.size();

			for (int idx = 0; idx < size; idx++) {
				String event_id = null;
				String evtRcdID = null;
				String date = null;
				String trgtUsrSid = null;
				String user_name = null;
				String domain_name = null;
				String trgtLogonID = null;
				String newprocessID = null;
				String processID = null;
				String strLine = (String) aList.get(idx);

				if (strLine == null || strLine.length() == 0) {
					continue;
				}
				strLine = strLine.trim();

				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder db;
					db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(strLine));
					Document doc;
					doc = db.parse(is);
					NodeList nodes = doc.getElementsByTagName("Event");
					for (int i = 0; i < nodes.getLength(); i++) {
						Element element = (Element) nodes.item(i);

						event_id = getXmlParsing(element, "EventID");
						evtRcdID = getXmlParsing(element, "EventRecordID");
						date = getElementValue(element, "TimeCreated", "SystemTime");
						// Reset for each Event, so a value from an earlier event in the chunk
						// cannot carry over.
						trgtUsrSid = user_name = domain_name = trgtLogonID = processID = newprocessID = null;
						NodeList singlenode = element.getElementsByTagName("Data");
						for (int temp = 0; temp < singlenode.getLength(); temp++) {
							Node nNode = singlenode.item(temp);
							if (nNode == null || nNode.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							Element eElement = (Element) nNode;
							if (eElement == null) {
								continue;
							}

							String usr = eElement.getAttribute("Name");
							if (usr == null || usr.trim().length() == 0) {
								continue;
							}
							usr = usr.trim();
							if (eElement.getFirstChild() == null) {
								continue;
							}
							if (usr.equalsIgnoreCase("TargetUserSid")) {
								trgtUsrSid = eElement.getFirstChild().getNodeValue();

							} else if (usr.equalsIgnoreCase("TargetUserName")) {
								user_name = eElement.getFirstChild().getNodeValue();
								user_name = user_name.toLowerCase();
							} else if (usr.equalsIgnoreCase("TargetDomainName")) {
								domain_name = eElement.getFirstChild().getNodeValue();
								domain_name = domain_name.toLowerCase();
							} else if (usr.equalsIgnoreCase("TargetLogonId")) {
								trgtLogonID = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("ProcessId")) {
								processID = eElement.getFirstChild().getNodeValue();
							} else if (usr.equalsIgnoreCase("NewProcessId")) {
								newprocessID = eElement.getFirstChild().getNodeValue();
							}
						}
						out = evtRcdID + "~!~" + event_id + "~!~" + trgtUsrSid + "~!~" + trgtLogonID + "~!~" + user_name
								+ "~!~" + domain_name + "~!~" + date + "~!~" + processID + "~!~" + newprocessID;

						output.add(out);

					}

				} catch (Exception e) {
					System.out.println("[" + this.getClass().getName() + "]  Error in  readData() " + e);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return output;
	}

	/**
	 * Splits on the whole delimiter string, trims each piece and keeps empty ones: 'a~!~~!~b'
	 * gives 'a', '' and 'b'. A string without the delimiter gives a one-element list; null or
	 * empty gives an empty list.
	 */
	public ArrayList myTokenizer(String str, String delimiter) {
		if (str == null || str.length() == 0) {
			return new ArrayList();
		}

		ArrayList tokens = new ArrayList();
		int j;
		String sub = null;
		int i = 0;

		try {
			for (j = str.indexOf(delimiter); j >= 0; j = str.indexOf(delimiter, i)) {
				sub = str.substring(i, j).trim();
				tokens.add(sub);
				i = j + delimiter.length();
			}
			sub = str.substring(i).trim();
			tokens.add(sub);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return tokens;
	}

	/**
	 * The caller's list is changed in place: '<Events>' is inserted at the front and '</Events>'
	 * appended, giving the Event elements a single root. Lines starting with '<Events>' mark chunk
	 * starts, and each chunk's lines are joined with spaces into one string. Null or empty input
	 * gives null.
	 */
	private ArrayList getFormattedOutput(ArrayList temp) {
		ArrayList aList = new ArrayList();
		try {
			if (temp == null || temp.size() == 0) {
				return null;
			}

			ArrayList outList = temp;
			outList.add(0, "<Events>");
			outList.add("</Events>");
			String flag = "<Events>";
			int bline = 0;
			int diff = 0;
			int[] index = new int[outList.size()];
			for (int i = 0; i < outList.size(); i++) {
				String line = (String) outList.get(i);
				if (line.startsWith(flag)) {
					bline++;
					index[bline - 1] = i;
				}
			}
			String firstLine = "";
			if (index[0] != 0) {
				for (int k = 0; k < index[0]; k++) {
					firstLine += " " + outList.get(k);
				}
				aList.add(new String(firstLine));
			}

			// Each chunk runs from one '<Events>' start to the next, and the last one runs to the
			// end; normally only the inserted first line starts with '<Events>', so the whole
			// output becomes one string.
			for (int i = 0; i < bline; i++) {
				String cline = " ";
				int size = i + 1;
				if (size == bline) {
					for (int b = index[i]; b < outList.size(); b++) {

						cline += " " + outList.get(b);
					}
					aList.add(new String(cline));
					break;
				} else {
					for (int j = index[i]; j < index[i + 1]; j++) {
						cline += " " + (String) outList.get(j);
					}
					aList.add(new String(cline));
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aList;

	}

	/**
	 * Returns the trimmed value of the first child node of the first matching descendant that has
	 * children; for an element holding only text, that is its text. A blank value or a missing tag
	 * gives null.
	 */
	private String getXmlParsing(Element nElement, String tagName) {
		String nodeValue = null;
		int i, j;
		try {
			NodeList node = nElement.getElementsByTagName(tagName);
			if (node == null) {
				return nodeValue;
			}
			int nodeLength = node.getLength();
			for (i = 0; i < nodeLength; i++) {
				Element node_val = (Element) node.item(i);
				if (node_val == null) {
					continue;
				}
				NodeList children = node_val.getChildNodes();
				if (children == null) {
					continue;
				}
				int childLength = children.getLength();
				for (j = 0; j < childLength; j++) {
					Node child = children.item(j);
					if (child == null) {
						continue;
					}
					nodeValue = child.getNodeValue();
					if (nodeValue == null || nodeValue.trim().length() == 0) {
						nodeValue = null;
					}
					nodeValue = nodeValue.trim();
					return nodeValue;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return nodeValue;

	}

	/**
	 * Returns attribute cVal of the last pVal descendant; an empty or missing attribute gives
	 * null, and that null also replaces any earlier match.
	 */
	private String getElementValue(Element element, String pVal, String cVal) {
		String val = null;
		try {
			NodeList nn = element.getElementsByTagName(pVal);
			if (nn == null) {
				return null;
			}
			for (int temp = 0; temp < nn.getLength(); temp++) {
				Node nNode = nn.item(temp);
				if (nNode == null || nNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element eElement = (Element) nNode;
				if (eElement == null) {
					continue;
				}
				val = eElement.getAttribute(cVal);
				if (val == null || val.trim().length() == 0) {
					val = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return val;
	}

	/**
	 * This method is used to get the user profile size
	 * 
	 * @param user
	 *            logon name of the profile
	 * 
	 * @return list holding the profile file entries ( path#size ) and an empty
	 *         error list
	 * 
	 */
	public ArrayList getUserProfileSize(String user) {
		// The system drive is read by running 'Echo %SystemDrive%' and taking the first output
		// line; with a drive of 'C:' and user 'name', the profile path is 'C:/Users/name'.
		String cmd = "Echo %SystemDrive%";
		ArrayList listofDatas = new ArrayList();
		Hashtable totalFileSize = new Hashtable();

		try {
			EgUtilities util = EgUtilities.createInstance();
			ArrayList output = util.getExecOutputLines(cmd);

			if (output == null || output.size() < 2) {
				return new ArrayList();
			}

			ArrayList sysDriveOut = (ArrayList) output.get(0);
			if (sysDriveOut == null || sysDriveOut.size() == 0) {
				return new ArrayList();
			}

			String sysDrive = (String) sysDriveOut.get(0);
			if (sysDrive == null || sysDrive.length() == 0) {
				return new ArrayList();
			}

			sysDrive = sysDrive.trim();

			String directoryName = sysDrive + "/Users" + "/" + user;
			System.out.println("[TermUserLogon] [getUserProfileSize] directoryName =>" + directoryName);
			File directory = new File(directoryName);
			// If that folder is missing, the USERPROFILE value of the running process is used
			// instead; directoryName keeps the SystemDrive path and is still what listContents
			// compares against.
			if (directory == null || (!directory.exists())) {
				System.out.println(
						"[TermUserLogon] [getUserProfileSize] drive not exists directoryName  =>" + directoryName);
				ArrayList output1 = util.getExecOutputLines("echo %USERPROFILE%");
				if (output1 == null || output1.size() < 2) {
					return new ArrayList();
				}

				ArrayList sysDriveOut1 = (ArrayList) output1.get(0);
				if (sysDriveOut1 == null || sysDriveOut1.size() == 0) {
					return new ArrayList();
				}
				String userprofileDrive = (String) sysDriveOut1.get(0);
				if (userprofileDrive == null || userprofileDrive.length() == 0) {
					return new ArrayList();
				}
				userprofileDrive = userprofileDrive.trim();
				File usrDirectory = new File(userprofileDrive);

				if (usrDirectory == null || (!usrDirectory.exists())) {
					return new ArrayList();
				}
				directory = usrDirectory;
			}
			System.out.println("[TermUserLogon] [getUserProfileSize] user profile directory =>" + directory);
			// Both vectors must be rebuilt before listContents, which reads them; being static,
			// they hold this profile's paths until the next call.
			setIncludeProfileDirs(directory);
			setExcludeProfileDirs(directory);
			listContents(directory, user, directoryName);
			ArrayList erroList = new ArrayList();
			// The result is [file entries, empty error list]; addProfDir is then replaced so the
			// next call starts empty. An exception returns what was gathered so far, possibly an
			// empty list.
			listofDatas.add(addProfDir);
			listofDatas.add(erroList);
			addProfDir = new ArrayList();
		} catch (Exception e) {
			return listofDatas;
		}
		return listofDatas;
	}

	private void setIncludeProfileDirs(File userRootDirFileObj) {
		String includeProfileDirName = "";
		File includeProfileFileObj = null;
		inculdeProfileDirTemp = new Vector();

		// add include profile dirs to vector
		int profileDirLength = profileDir.length;
		for (int k = 0; k < profileDirLength; k++) {
			// Each candidate is built as root + '/' + name, lowercased, with backslashes turned
			// into '/', to match the form listContents uses: 'C:\Users\name' with 'Documents'
			// gives 'c:/users/name/documents'. Only paths that exist are kept.
			includeProfileDirName = userRootDirFileObj.getAbsolutePath() + "/" + profileDir[k];
			includeProfileDirName = includeProfileDirName.trim().toLowerCase();
			includeProfileDirName = includeProfileDirName.replace('\\', '/');
			includeProfileFileObj = new File(includeProfileDirName);
			if (includeProfileFileObj != null && includeProfileFileObj.exists()) {
				inculdeProfileDirTemp.add(includeProfileDirName);
			}
		}
		System.out.println("[TermUserLogon] inculdeProfileDirTemp " + inculdeProfileDirTemp);
	}

	private void setExcludeProfileDirs(File userRootDirFileObj) {
		String excludeProfileDirName = "";
		File excludeProfileFileObj = null;
		excludeProfileDirTemp = new Vector();

		// add excluded profile dirs to vector
		int excludeFolderSize = excludeFolders.length;
		for (int k = 0; k < excludeFolderSize; k++) {
			String excludeFolderName = excludeFolders[k];
			if (excludeFolderName.equalsIgnoreCase("Recycle.Bin")) {
				excludeFolderName = "$" + excludeFolderName;
			}
			// Normalized the same way as the include paths; 'AppData\Local' becomes
			// '.../appdata/local', so that subfolder is skipped even though AppData itself is
			// included.
			excludeProfileDirName = userRootDirFileObj.getAbsolutePath() + "/" + excludeFolderName;
			excludeProfileDirName = excludeProfileDirName.trim().toLowerCase();
			excludeProfileDirName = excludeProfileDirName.replace('\\', '/');
			excludeProfileFileObj = new File(excludeProfileDirName);
			if (excludeProfileFileObj != null && excludeProfileFileObj.exists()) {
				excludeProfileDirTemp.add(excludeProfileDirName);
			}
		}
		System.out.println("[TermUserLogon] excludeProfileDirTemp " + excludeProfileDirTemp);
	}

	/**
	 * Recurses through the profile tree, appending 'lowercased path#length' for each file it sees.
	 * An excluded directory is skipped; one in the include set, or lying under directoryName + '/'
	 * + a profileDir entry, is descended into; any other directory is passed over. A folder whose
	 * list() gives null adds nothing.
	 */
	private void listContents(File file, String user, String directoryName) {
		try {

			String[] fileNames = file.list();
			if (fileNames == null || fileNames.length <= 0) {
				return;
			}

			String profileRootPath = "";
			boolean doRecursive;

			int profileDirLength = profileDir.length;
			int fileNamesLength = fileNames.length;
			for (int i = 0; i < fileNamesLength; i++) {
				File file1 = new File(file, fileNames[i]);
				if (file1.isDirectory()) {
					String dirPath = file1.getAbsolutePath();
					dirPath = dirPath.toLowerCase();
					dirPath = dirPath.replace('\\', '/');
					// dirPath is lowercased with '/' separators like the vector entries, because
					// contains() compares exact strings.
					if (excludeProfileDirTemp.contains(dirPath)) {
						continue;
					}
					doRecursive = false;
					if (!inculdeProfileDirTemp.contains(dirPath)) {
						// check for profile dir path
						// if it matches / starts with, do recursive
						for (int j = 0; j < profileDirLength; j++) {
							// directoryName keeps its case from the caller, so it is lowercased
							// here: 'C:/Users/name/AppData' becomes 'c:/users/name/appdata', which
							// a dirPath of 'c:/users/name/appdata/roaming' then matches.
							profileRootPath = directoryName + "/" + profileDir[j];
							profileRootPath = profileRootPath.toLowerCase();
							// Only a profile folder and paths below it match, not a sibling such as
							// "documentsold". Files at the profile root are always listed; deeper
							// files only within directories that are descended into.
							if ((dirPath + "/").startsWith(profileRootPath + "/")) {
								doRecursive = true;
							}
						}
					} else {
						doRecursive = true;
					}
					if (doRecursive) {
						listContents(file1, user, directoryName);
					}
					continue;
				}
				String filePath = file1.getAbsolutePath();
				filePath = filePath.replace('\\', '/');
				filePath = filePath.toLowerCase();
				File file_new = new File(filePath);
				long fileLength = file_new.length();
				// File.length() gives bytes, and 0 for a path that does not exist.
				String fileEntry = filePath + "#" + fileLength;
				addProfDir.add(fileEntry);
				continue;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Formats the instant as UTC text and parses it back with cvtDateToLong, which reads it in the
	 * JVM default zone; with a default zone of UTC+1 the result is the input minus 3,600,000 ms.
	 * Returns -1 when that parse fails.
	 */
	private long getLocalToUTCDateInMillis(long dateTime) {
		long utcTime = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateTime);
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date time = calendar.getTime();
		SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		outputFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		System.out.println("[getLocalToUTCDateInMillis] inputDate in millis==>" + outputFmt.format(time));
		String formatTime = outputFmt.format(time);
		if (formatTime != null && formatTime.trim().length() > 0) {
			formatTime = formatTime.trim();
			utcTime = cvtDateToLong(formatTime);
		}
		return utcTime;
	}

	public static void main(String s[]) {

	}

	/**
	 * Takes 'SystemTime~!~<timestamp>' and returns [[now, eventTime], []], both as millisecond
	 * strings; eventTime stays 0 when nothing follows the separator.
	 */
	private ArrayList getSystemTime(String commandToExecute) {
		long sysTime = System.currentTimeMillis();
		ArrayList list = myTokenizer(commandToExecute, "~!~");
		long eventTime = 0;
		Date date = new Date();
		String timeZone = Calendar.getInstance().getTimeZone().getID();
		// The offset is the local zone's offset at the current moment, not at the event's time.
		long offset = TimeZone.getTimeZone(timeZone).getOffset(date.getTime());

		if (list != null && list.size() >= 2) {
			String gpDate = (String) list.get(1);
			if (gpDate != null && gpDate.trim().length() > 0) {
				// Upper-casing keeps the 'T' separator in the case the parse pattern expects.
				gpDate = gpDate.trim().toUpperCase();
				if (gpDate.indexOf(".") > -1) {
					// 2019-10-10T09:04:59.2355686Z
					String milliStr = gpDate.substring(gpDate.indexOf(".") + 1);
					// A fraction longer than four characters is cut to three digits, which also
					// drops the trailing 'Z': '.2355686Z' becomes '.235'.
					if (milliStr.trim().length() > 4) {
						milliStr = milliStr.substring(0, 3);
					}
					gpDate = gpDate.substring(0, gpDate.indexOf(".") + 1) + milliStr;
				}
				// The text is parsed as local wall time and the offset added back, which yields
				// the instant the text names when read as UTC: with a +19,800,000 ms offset,
				// parsing as local lands that much early, and adding it restores the UTC reading.
				// A parse failure yields -1 plus the offset.
				long gpDateInMillis = cvtDateToLong(gpDate, timeZone);
				// shift the parsed event time by the local time zone offset
				eventTime = gpDateInMillis + offset;
			}
		}

		ArrayList outList = new ArrayList();
		outList.add(sysTime + "");
		outList.add(eventTime + "");
		ArrayList data = new ArrayList();
		data.add(outList);
		data.add(new ArrayList());

		return data;

	}

	/**
	 * Parses up to milliseconds in the given zone; SimpleDateFormat.parse(String) ignores trailing
	 * text such as the 'Z' after a short fraction. A ParseException returns -1.
	 */
	private long cvtDateToLong(String strDate, String timeZone) {

		try {
			strDate = strDate.trim();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			ParsePosition pos = new ParsePosition(0);
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
			Date parsedDate = formatter.parse(strDate);
			return parsedDate.getTime();

		} catch (ParseException ee) {
			System.out.println(ee);
			return -1;
		}

	}

	/**
	 * For every Event in the output, adds its TimeCreated SystemTime and then its EventRecordID,
	 * so one event gives two entries. Callers run /c:1 queries and read index 0 as the date and
	 * index 1 as the record ID; a missing attribute or record ID is added as null.
	 */
	public ArrayList getParsedXMLFirstTime(ArrayList outList) {
		ArrayList data = new ArrayList();
		String date = "";
		String evtRcdID = "";

		try {
			ArrayList aList = getFormattedOutput(outList);
			System.out.println("check alist" + aList);

			if (aList == null || aList.size() == 0) {
				return null;
			}

			int size = aList.size();

			for (int idx = 0; idx < size; idx++) {
				String strLine = (String) aList.get(idx);

				if (strLine == null || strLine.trim().length() == 0) {
					continue;
				}
				strLine = strLine.trim();

				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder db;
					db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(strLine));
					Document doc;
					doc = db.parse(is);
					NodeList nodes = doc.getElementsByTagName("Event");
					for (int i = 0; i < nodes.getLength(); i++) {

						Element element = (Element) nodes.item(i);

						if (element != null) {

							date = getElementValue(element, "TimeCreated", "SystemTime");
							evtRcdID = getXmlParsing(element, "EventRecordID");

							data.add(date);

							data.add(evtRcdID);

							System.out.println("data12345:" + data);
						}
					}
				} catch (Exception e) {
					System.out.println("[" + this.getClass().getName() + "]  Error in  readData() " + e);
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {

		}
		return data;

	}

	/**
	 * Replaces every literal occurrence, scanning left to right: replacing '&lt;' with '<' in
	 * 'a&lt;b&lt;' gives 'a<b<'. search must not be empty, because indexOf of an empty string is
	 * always 0 and the loop would not end.
	 */
	public static String replace(String manString, String search, String repVal) {
		StringBuffer sb_tmp = new StringBuffer();
		while (manString.indexOf(search) > -1) {
			sb_tmp.append(manString.substring(0, manString.indexOf(search)) + repVal);
			manString = manString.substring(manString.indexOf(search) + search.length(), manString.length());
		}
		if (manString.length() > 0) {
			sb_tmp.append(manString);
		}
		return sb_tmp.toString();
	}

}
