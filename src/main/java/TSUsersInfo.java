/*
 * Under the syncString lock, fetches session lines from ClientUserDetails.getTSUsersInfo, trims
 * them, drops blank ones, and caches the [result lines, empty error list] pair for 10 seconds.
 * addTrimmedLines is shared with TSClientUsersInfo. getUserLoginTime works on top of the cached
 * data, parsing each line back into a domain-and-user key and its last field.
 */
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton over ClientUserDetails.getTSUsersInfo(): one line per active session,
 * "ProtocolType=..#*#DomainName=..#*#UserName=..#*#IpAddress=..#*#<display name>#*#<connect ms>",
 * cached for 10 seconds.
 */
public class TSUsersInfo {

	public static String syncString = new String("TSUsersInfo");
	private static TSUsersInfo tsUsersInfoObj = null;

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private TSUsersInfo() {
	}

	public static TSUsersInfo getInstance() {
		if (tsUsersInfoObj == null) {
			synchronized (syncString) {
				if (tsUsersInfoObj == null)
					tsUsersInfoObj = new TSUsersInfo();
			}
		}
		return tsUsersInfoObj;
	}

	public ArrayList getTSUsersData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			ArrayList retList = null;
			try {
				retList = new ClientUserDetails().getTSUsersInfo();
			} catch (Exception ex) {
				System.out.println("[TSUsersInfo] sessions not read: " + ex);
			}
			addTrimmedLines(retList, outList);
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	/**
	 * Adds the lines of lines (none when null) to outList, trimmed, leaving out the blank ones.
	 */
	static void addTrimmedLines(ArrayList lines, ArrayList outList) {
		for (int i = 0; lines != null && i < lines.size(); i++) {
			String str = (String) lines.get(i);
			if (str == null || str.trim().length() == 0) {
				continue;
			}
			outList.add(str.trim());
		}
	}

	/**
	 * Maps lower-case "domain#~#user" to the connect time (ms since 1970, as text) of the
	 * sessions of getTSUsersData().
	 */
	public HashMap getUserLoginTime() {
		HashMap loginTime = new HashMap();
		ArrayList data = getTSUsersData();
		if (data == null || data.size() < 2) {
			return loginTime;
		}
		ArrayList lines = (ArrayList) data.get(0);
		for (int i = 0; lines != null && i < lines.size(); i++) {
			String line = (String) lines.get(i);
			int domainStart = line.indexOf("#*#DomainName=");
			int userStart = line.indexOf("#*#UserName=");
			int timeStart = line.lastIndexOf("#*#");
			// Skips lines lacking either marker, lines with the markers out of order, and lines
			// with no '#*#' after the user marker; the last case is caught because the user marker
			// itself starts with '#*#'.
			if (domainStart < 0 || userStart < domainStart || timeStart <= userStart) {
				continue;
			}
			// 14 and 12 are the lengths of "#*#DomainName=" and "#*#UserName=". For
			// "...#*#DomainName=CORP#*#UserName=Ann#*#IpAddress=x#*#Ann A#*#5000", this gives
			// domain CORP, user Ann and value 5000. The check above guarantees a '#*#' after the
			// user name, so the indexOf below is not -1.
			String domain = line.substring(domainStart + 14, userStart);
			String user = line.substring(userStart + 12);
			user = user.substring(0, user.indexOf("#*#"));
			// Lower-casing makes the key case-insensitive; a later line with the same key
			// overwrites the earlier time.
			String key = (domain + "#~#" + user).toLowerCase();
			loginTime.put(key, line.substring(timeStart + 3));
		}
		return loginTime;
	}
}
