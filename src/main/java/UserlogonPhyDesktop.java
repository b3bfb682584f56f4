import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Logon measures of a user on a physical desktop, read with TermUserLogOn's event-log readers.
 * getAllMeasures returns one list holding what the RDS path stores under six keys, each line
 * prefixed with that key and "~!~": vmgterm-ssnlogon, vmgtermlogonevent, vmgtermseclogout,
 * vmgtermuserprofile, vmgterm-usrauthchnl, vmgterm-aclogon. A user who reconnected, or whose
 * logon has finished (event 8001), is kept in eventsDataCollected and gets no lines until the push
 * helper clears it on a session change.
 */
public class UserlogonPhyDesktop {

	/**
	 * Lower-case user names whose logon data has been collected, mapped to themselves.
	 */
	public static Hashtable eventsDataCollected = new Hashtable();

	public UserlogonPhyDesktop() {
	}

	public ArrayList getAllMeasures(String user) {
		ArrayList lines = new ArrayList();
		if (user == null || user.trim().length() == 0 || eventsDataCollected.containsKey(user)) {
			return lines;
		}
		TermUserLogOn termLogOn = new TermUserLogOn();

		addLines(lines, "vmgterm-ssnlogon", termLogOn.getssnLogonChnlOutput());
		// A reconnect has no new logon to measure, as on the RDS path.
		if (termLogOn.isReconnected) {
			eventsDataCollected.put(user, user);
			return lines;
		}
		ArrayList logonEventOutput = termLogOn.GetEventLogOutput();
		if (logonEventOutput == null || logonEventOutput.size() == 0) {
			return lines;
		}
		addLines(lines, "vmgtermlogonevent", logonEventOutput);

		ArrayList secLogOutput = termLogOn.getSecurityLogOutput();
		if (secLogOutput != null && secLogOutput.size() > 0) {
			ArrayList userProfileDurList = termLogOn.executeScriptFrmSecurtiy(secLogOutput);
			if (userProfileDurList != null && userProfileDurList.size() > 0) {
				String profileDur = (String) userProfileDurList.get(0);
				if (profileDur != null && profileDur.trim().length() > 0) {
					secLogOutput.add(profileDur.trim());
				}
			}
			addLines(lines, "vmgtermseclogout", secLogOutput);
		}

		ArrayList profileOutput = termLogOn.getUserProfileSize(user);
		if (profileOutput != null && profileOutput.size() > 0) {
			addLines(lines, "vmgtermuserprofile", (ArrayList) profileOutput.get(0));
		}
		addLines(lines, "vmgterm-usrauthchnl", termLogOn.getUsrAuthChnlOutput());
		addLines(lines, "vmgterm-aclogon", termLogOn.getacLogonChnlOutput());

		// As on the RDS path, the logon counts as collected once TermUserLogOn has seen its 8001.
		if (TermUserLogOn.eventsDataCollected.containsKey(user)) {
			eventsDataCollected.put(user, user);
		}
		return lines;
	}

	private void addLines(ArrayList lines, String key, ArrayList output) {
		for (int i = 0; output != null && i < output.size(); i++) {
			String line = (String) output.get(i);
			if (line == null || line.trim().length() == 0) {
				continue;
			}
			lines.add(key + "~!~" + line.trim());
		}
	}
}
