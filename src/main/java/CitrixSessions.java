/*
 * Builds a new CitrixSessionsInfo on each refresh and appends both of its text blocks to one
 * output list through TSUsersInfo.addTrimmedLines. The error list is always empty. Refresh and
 * singleton creation both lock on syncString, and within 10 seconds callers receive the same list
 * object.
 */
import java.util.ArrayList;

/**
 * Singleton over CitrixSessionsInfo: the "Session Info" block (getClientEnum) followed by the
 * "Display Mode" block (getDiskplayMode), trimmed, blank lines dropped, cached for 10 seconds.
 */
public class CitrixSessions {

	public static String syncString = new String("CitrixSessions");
	private static CitrixSessions citrixSessionsObj = null;

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private CitrixSessions() {
	}

	public static CitrixSessions getInstance() {
		if (citrixSessionsObj == null) {
			synchronized (syncString) {
				if (citrixSessionsObj == null)
					citrixSessionsObj = new CitrixSessions();
			}
		}
		return citrixSessionsObj;
	}

	public ArrayList getCitrixSessionsData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			// No CitrixSessionsInfo is kept between refreshes.
			CitrixSessionsInfo info = new CitrixSessionsInfo();
			TSUsersInfo.addTrimmedLines(info.getClientEnum(), outList);
			// Appended after the client lines, so display-mode lines always follow the session
			// lines in the same list.
			TSUsersInfo.addTrimmedLines(info.getDiskplayMode(), outList);
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
