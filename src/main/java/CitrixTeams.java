/*
 * Keeps one shared instance that gathers data from CitrixTeamsInfo and caches it for ten seconds.
 * getCitrixTeamsData holds the lock on syncString while it checks the cache or collects, so
 * concurrent callers wait instead of querying twice. The cache timestamp and results are static,
 * so they are shared across the process.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixTeams {
	public static String syncString = new String("CitrixTeams");
	private static CitrixTeams CitrixTeamsObj = null;

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private static long lastRunTime = 0;
	/**
	 * Milliseconds; because lastRunTime starts at 0, the first call always collects.
	 */
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private CitrixTeams() {

	}

	public static CitrixTeams getInstance() {
		if (CitrixTeamsObj == null) {
			synchronized (syncString) {
				if (CitrixTeamsObj == null)
					CitrixTeamsObj = new CitrixTeams();
			}
		}

		return CitrixTeamsObj;
	}

	public ArrayList getCitrixTeamsData() {
		synchronized (syncString) {
			long currTime = System.currentTimeMillis();
			// Within the window, the same list object is returned to every caller, so a change
			// made by one caller is seen by the others.
			if ((currTime - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}

			// collect fresh data
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			CitrixTeamsInfo info = new CitrixTeamsInfo();
			ArrayList retList = info.getCitrixTeamsInfo();

			if (retList == null) {
				retList = new ArrayList();
			}

			// Null or blank lines are dropped and the rest are trimmed; the result is a
			// two-element list holding the output list and then the error list.
			for (int i = 0; i < retList.size(); i++) {
				String str = (String) retList.get(i);
				if (str == null || str.trim().length() == 0) {
					continue;
				}

				str = str.trim();
				outList.add(str);
			}

			outputList.set(0, outList);

			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();

			return outputList;
		}
	}

	public static void main(String args[]) {
		CitrixTeams instance = getInstance();

		// The install directory comes from the first argument, or else from the environment
		// variable when it is set and not blank; any failure while reading it is ignored.
		if (args.length == 0) {
			try {
				String installDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if (installDir != null && installDir.trim().length() > 0) {
					EgInstallInfo.setInstallDir(installDir);
				}
			} catch (Exception e) {
			}
		} else {
			EgInstallInfo.setInstallDir(args[0]);
		}

		ArrayList lines = instance.getCitrixTeamsData();
		System.out.println(lines);
	}
}
