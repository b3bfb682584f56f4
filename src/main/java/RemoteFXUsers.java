/*
 * Gives callers one shared instance whose getRemoteFxUsersData returns a two-element list: index 0
 * holds the counter lines, and index 1 is an error list this class leaves empty. A refresh passes
 * objects, counters and a reader array that persists between refreshes to
 * EgPerfInstrumentation.addInstanceLines. The resulting list is kept in static fields and handed
 * back unchanged for the next 10 seconds.
 */
import java.util.ArrayList;

/**
 * Singleton that reads the RemoteFX graphics and network counters of every remote session, one
 * line per object and session instance: "<object>#<instance>=v1#v2#...". Cached for 10 seconds.
 */
public class RemoteFXUsers {

	/**
	 * Lock for both singleton creation and every refresh, so the cache fields are read and written
	 * by one thread at a time.
	 */
	public static String syncString = new String("RemoteFXUsers");
	private static RemoteFXUsers remoteFXUsersObj = null;

	private static String[] objects = { "RemoteFX Graphics", "RemoteFX Network" };
	/**
	 * Row i lists the counters of objects[i], so the two arrays are index-aligned.
	 */
	private static String[][] counters = {
			{ "Input Frames/Second", "Output Frames/Second", "Source Frames/Second",
					"Frames Skipped/Second - Insufficient Client Resources",
					"Frames Skipped/Second - Insufficient Network Resources",
					"Frames Skipped/Second - Insufficient Server Resources", "Average Encoding Time", "Frame Quality",
					"Graphics Compression ratio" },
			{ "Current TCP RTT", "Current UDP RTT", "Current TCP Bandwidth", "Current UDP Bandwidth",
					"Total Received Rate", "Total Sent Rate", "Loss Rate", "Retransmission Rate" } };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private EgPerfInstrumentation[] egPerfUtils = new EgPerfInstrumentation[objects.length];

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private RemoteFXUsers() {
	}

	public static RemoteFXUsers getInstance() {
		if (remoteFXUsersObj == null) {
			synchronized (syncString) {
				if (remoteFXUsersObj == null)
					remoteFXUsersObj = new RemoteFXUsers();
			}
		}
		return remoteFXUsersObj;
	}

	public ArrayList getRemoteFxUsersData() {
		synchronized (syncString) {
			// lastRunTime starts at 0, so the first call always collects; after a refresh at
			// t=100000 ms, a call at t=105000 sees 5000 < 10000 and gets the same list object
			// back.
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			EgPerfInstrumentation.addInstanceLines(egPerfUtils, objects, counters, outList);
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
