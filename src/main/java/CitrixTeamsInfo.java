/*
 * Reports an installed application's version from the registry, whether a local TCP listener is
 * found through netstat, and one line per WebRTC virtual channel row from WMI. getCitrixTeamsInfo
 * runs these steps in order and returns early when no version is found, so the listener check and
 * the WMI query run only when a version exists. Each output line is a label and a value separated
 * by a colon.
 */
import com.egurkha.util.EgUtilities;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.COM.WbemcliUtil;
import com.sun.jna.platform.win32.WinReg;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CitrixTeamsInfo {
	/**
	 * Constant names double as the WMI property names read by the query.
	 */
	private enum Citrix_VirtualChannel_Webrtc_Enum{
		SessionID, Component_VersionTypescript
	};

	private final WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Webrtc_Enum> webRTCQuery = new WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Webrtc_Enum>("Citrix_VirtualChannel_Webrtc_Enum", Citrix_VirtualChannel_Webrtc_Enum.class);
	private WmiQueryHandler wmiQueryHandler;

	public ArrayList getCitrixTeamsInfo() {
		wmiQueryHandler = new WmiQueryHandler();
		ArrayList outList = new ArrayList();

		String version = getTeamsInfo();

		// Example: no version yields ["DisplayVersion:"]; version 1.2, with the listener found and
		// one row for session 2, yields DisplayVersion:1.2, MediaEngine:Enabled,
		// WebRTCSessions:2;<component version>.
		if (version == null || version.trim().length() == 0) {
			outList.add("DisplayVersion:");
			return outList;
		} else {
			// Teams version
			outList.add("DisplayVersion:" + version);

			// Media Engine
			boolean isEnabled = isMSMediaEngineEnabled();

			if (isEnabled) {
				outList.add("MediaEngine:Enabled");
			} else {
				outList.add("MediaEngine:Disabled");
			}
		}

		try {
			// A failed query or zero rows leave just the version and engine lines; an exception
			// after some rows keeps the rows already added.
			WbemcliUtil.WmiResult<Citrix_VirtualChannel_Webrtc_Enum> webRTCResult = wmiQueryHandler.queryWMI("Root\\Citrix\\HDX", webRTCQuery);

			// if error return
			if (webRTCResult == null) {
				return outList;
			}

			int resultCount = webRTCResult.getResultCount();

			// if there are no sessions
			if (resultCount == 0) {
				return outList;
			}

			// if there are one or more sessions

			for (int i = 0; i < resultCount; i++) {
				int sessionID = wmiQueryHandler.getInt(webRTCResult, Citrix_VirtualChannel_Webrtc_Enum.SessionID, i);
				String componentVersion = wmiQueryHandler.getString(webRTCResult, Citrix_VirtualChannel_Webrtc_Enum.Component_VersionTypescript, i);

				String outStr = "";

				outStr = "WebRTCSessions:" + sessionID + ";" + componentVersion;

				outList.add(outStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return outList;
	}

	/**
	 * Reads DisplayVersion from the uninstall entry under the Wow6432Node branch and trims it; a
	 * missing key or value throws, and the result becomes "".
	 */
	private String getTeamsInfo() {
		String version = "";

		try {
			String key = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{731F6BAA-A986-45A4-8936-7C3AAAAA760B}";
			String valueName = "DisplayVersion";

			String temp = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, valueName);

			if (temp != null && temp.trim().length() > 0) {
				version = temp.trim();
			}
		} catch (Exception e) {
			version = "";
		}

		return version;
	}

	private boolean isMSMediaEngineEnabled() {
		boolean isEnabled = false;

		try {
			String cmd = "netstat -an | find \"9002\"";

			EgUtilities utils = EgUtilities.createInstance();
			ArrayList retArray = utils.getExecOutputLines(cmd);

			// output array should have atlease 2 elements, there is one array
			// for output and 1 for error lines
			if (retArray == null || retArray.size() < 2) {
				return isEnabled;
			}

			// Only element 0, the output lines, is examined; error lines are ignored.
			ArrayList outArr = (ArrayList) retArray.get(0);
			if (outArr == null || outArr.size() == 0) {
				return isEnabled;
			}

			for (int i = 0, size = outArr.size(); i < size; i++) {
				String line = (String) outArr.get(i);
				if (line == null || line.trim().length() == 0) {
					continue;
				}

				line = line.trim();
				//  TCP    127.0.0.1:9002         0.0.0.0:0              LISTENING
				StringTokenizer st = new StringTokenizer(line);
				if (st.countTokens() < 4) {
					continue;
				}

				String prot = st.nextToken().trim();  // TCP
				String localAddr = st.nextToken().trim(); // 127.0.0.1:9002
				String remoteAddr = st.nextToken().trim(); // 0.0.0.0:0
				String status = st.nextToken().trim(); // LISTENING

				if (prot.startsWith("TCP") && localAddr.equalsIgnoreCase("127.0.0.1:9002")) {
					return true;
				}
			}
		} catch (Exception e) {
		}

		return isEnabled;
	}

	public static void main(String args[]) {
		CitrixTeamsInfo info = new CitrixTeamsInfo();
		ArrayList outList = info.getCitrixTeamsInfo();
		System.out.println("WebRTC " + outList);
	}
}
