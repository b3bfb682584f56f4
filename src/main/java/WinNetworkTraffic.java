/*
 * Discovers the Network Interface instances on each refresh and reads all eleven counters for
 * every instance through one EgPerfInstrumentation reader kept between refreshes. It returns
 * [result lines, empty error list] with one line per instance. Refreshes run under the syncString
 * lock, and the result is reused for 10 seconds. No instances gives an empty result without
 * touching the reader; a failed read stops and drops the reader so the next refresh builds a new
 * one.
 */
import java.util.ArrayList;

/**
 * In-process collector behind the "vmgwinnetworktraffictest" key: the "Network Interface" PDH
 * counters of each instance, one "instance=v1#v2#..." line each in the order of the counters
 * below, cached for 10 seconds.
 */
public class WinNetworkTraffic {

	public static String syncString = new String("WinNetworkTraffic");

	private static WinNetworkTraffic winNetworkTrafficObj = null;
	private static String object = "Network Interface";
	private static String[] counters = { "Bytes Received/sec", "Bytes Sent/sec", "Bytes Total/sec", "Current Bandwidth",
			"Packets Received/sec", "Packets Sent/sec", "Output Queue Length", "Packets Received Errors", "Packets Outbound Errors",
			"Packets Received Discarded", "Packets Outbound Discarded" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private String[] instances = null;
	private double[][] values = null;
	private EgPerfInstrumentation egPerfUtil = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private WinNetworkTraffic() {
	}

	public static WinNetworkTraffic getInstance() {
		if (winNetworkTrafficObj == null) {
			synchronized (syncString) {
				if (winNetworkTrafficObj == null) {
					winNetworkTrafficObj = new WinNetworkTraffic();
				}
			}
		}
		return winNetworkTrafficObj;
	}

	public ArrayList getWinNetworkTrafficData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			// Instances are rediscovered on every refresh, so interfaces that appear or vanish
			// show up at the next one.
			instances = EgPerfInstrumentation.discoverInstances(object);
			if (instances == null || instances.length == 0) {
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
			if (egPerfUtil == null) {
				egPerfUtil = new EgPerfInstrumentation();
			}
			values = egPerfUtil.getCounterValue(object, instances, counters);
			// values[i] belongs to instances[i]; fewer rows than instances counts as a failed
			// read, since the loop below indexes one row per instance.
			if (values == null || values.length < instances.length) {
				stopTest();
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
			for (int i = 0; i < instances.length; i++) {
				// Each row is joined with counters.length passed as the count, so an instance
				// named eth0 gives a line of the form "eth0=v1#...#v11".
				outList.add(instances[i] + "=" + EgPerfInstrumentation.joinValues(values[i], counters.length));
			}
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
