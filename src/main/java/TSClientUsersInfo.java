/*
 * Under the syncString lock, fetches session lines from ClientUserDetails.getTSClientUserNames. It
 * copies them, trimmed and without blank ones, into index 0 of a [result lines, empty error list]
 * pair by way of TSUsersInfo.addTrimmedLines. The pair is cached in static fields and returned
 * unchanged for 10 seconds.
 */
import java.util.ArrayList;

/**
 * Singleton over ClientUserDetails.getTSClientUserNames(): one "id;winstation;owner" line per
 * session ("id;-;owner" when disconnected), cached for 10 seconds.
 */
public class TSClientUsersInfo {

	public static String syncString = new String("TSClientUsersInfo");
	private static TSClientUsersInfo tsClientUsersInfoObj = null;

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private TSClientUsersInfo() {
	}

	public static TSClientUsersInfo getInstance() {
		if (tsClientUsersInfoObj == null) {
			synchronized (syncString) {
				if (tsClientUsersInfoObj == null)
					tsClientUsersInfoObj = new TSClientUsersInfo();
			}
		}
		return tsClientUsersInfoObj;
	}

	public ArrayList getTSClientUsersData() {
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
				retList = new ClientUserDetails().getTSClientUserNames();
			} catch (Exception ex) {
				System.out.println("[TSClientUsersInfo] sessions not read: " + ex);
			}
			TSUsersInfo.addTrimmedLines(retList, outList);
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
