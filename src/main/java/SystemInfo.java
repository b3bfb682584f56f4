/*
 * Reads five counters of the System object through one EgPerfInstrumentation reader, which is
 * created when first needed and kept between refreshes, and returns [result lines, empty error
 * list]. Each refresh runs under the syncString lock, and its result is reused for 10 seconds.
 * When the read fails, the reader is stopped and dropped so the next refresh makes a new one, and
 * the empty result is still cached.
 */
import java.util.ArrayList;

/**
 * In-process collector behind the "vmgsystemtest" key: the "System" PDH counters as one
 * "System=queue length#context switches/sec#system calls/sec#processes#threads" line, cached for
 * 10 seconds.
 */
public class SystemInfo {

	public static String syncString = new String("SystemInfo");

	private static SystemInfo systemInfoObj = null;
	private static String object = "System";
	private static String[] counters = { "Processor Queue Length", "Context Switches/sec", "System Calls/sec", "Processes", "Threads" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private double[] values = null;
	private EgPerfInstrumentation egPerfUtil = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private SystemInfo() {
	}

	public static SystemInfo getInstance() {
		if (systemInfoObj == null) {
			synchronized (syncString) {
				if (systemInfoObj == null) {
					systemInfoObj = new SystemInfo();
				}
			}
		}
		return systemInfoObj;
	}

	public ArrayList getSystemInfoData() {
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
			// The line below indexes five values, so a null or shorter array yields no line
			// instead of an index error.
			if (values == null || values.length < counters.length) {
				stopTest();
				// Caching the empty result means a failing read is retried at most once per
				// 10-second period.
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
			outList.add(object + "=" + values[0] + "#" + values[1] + "#" + values[2] + "#" + values[3] + "#" + values[4]);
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
