/*
 * Reads the single System Up Time counter of the System object through one EgPerfInstrumentation
 * reader kept between refreshes. It returns [result lines, empty error list] under the syncString
 * lock, and the result is reused for 10 seconds. A failed read stops and drops the reader, so the
 * first refresh after the cache period builds a new one; until then, the empty result is served.
 */
import java.util.ArrayList;

/**
 * In-process collector behind the "vmguptimetest" key: the "System Up Time" PDH counter of the
 * "System" object in seconds, as one "System=seconds" line, cached for 10 seconds.
 */
public class Uptime {

	public static String syncString = new String("Uptime");

	private static Uptime uptimeObj = null;
	private static String object = "System";
	private static String[] counters = { "System Up Time" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private double[] values = null;
	private EgPerfInstrumentation egPerfUtil = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private Uptime() {
	}

	public static Uptime getInstance() {
		if (uptimeObj == null) {
			synchronized (syncString) {
				if (uptimeObj == null) {
					uptimeObj = new Uptime();
				}
			}
		}
		return uptimeObj;
	}

	public ArrayList getUptimeData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			if (egPerfUtil == null) {
				egPerfUtil = new EgPerfInstrumentation();
			}
			values = egPerfUtil.getCounterValue(object, counters);
			// Only values[0] is used, so any non-empty array is enough.
			if (values == null || values.length < 1) {
				stopTest();
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
			// The double is appended with Java's default formatting, so one hour shows as 3600.0.
			outList.add(object + "=" + values[0]);
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	private void stopTest() {
		if (egPerfUtil != null) {
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}
}
