import java.util.ArrayList;

/**
 * In-process collector behind the "vmgdiskactivitytest" key: the "PhysicalDisk" PDH counters of
 * each instance, one "instance=v1#v2#..." line each in the order of the counters below (the
 * percentages capped at 100), cached for 10 seconds. When the counters cannot be read it returns
 * null, and the caller then runs the external tool instead.
 */
public class DiskActivity {

	public static String syncString = new String("DiskActivity");

	private static DiskActivity diskActivityObj = null;
	private static String object = "PhysicalDisk";
	private static String[] counters = { "% Disk Time", "% Disk Read Time", "% Disk Write Time", "% Idle Time",
			"Avg. Disk Queue Length", "Current Disk Queue Length", "Disk Reads/sec", "Disk Writes/sec", "Disk Read Bytes/sec",
			"Disk Write Bytes/sec", "Avg. Disk sec/Read", "Avg. Disk sec/Write" };
	// the first four counters are percentages
	private static int percentCounters = 4;

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private String[] instances = null;
	private double[][] values = null;
	private EgPerfInstrumentation egPerfUtil = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = null;

	private DiskActivity() {
	}

	public static DiskActivity getInstance() {
		if (diskActivityObj == null) {
			synchronized (syncString) {
				if (diskActivityObj == null) {
					diskActivityObj = new DiskActivity();
				}
			}
		}
		return diskActivityObj;
	}

	public ArrayList getDiskActivityData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			instances = EgPerfInstrumentation.discoverInstances(object);
			if (instances == null || instances.length == 0) {
				lastResults = null;
				return null;
			}
			if (egPerfUtil == null) {
				egPerfUtil = new EgPerfInstrumentation();
			}
			values = egPerfUtil.getCounterValue(object, instances, counters);
			if (values == null || values.length < instances.length) {
				stopTest();
				lastResults = null;
				return null;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);
			for (int i = 0; i < instances.length; i++) {
				StringBuffer str = new StringBuffer(instances[i] + "=");
				for (int j = 0; j < counters.length; j++) {
					double value = values[i][j];
					if (j < percentCounters && value >= 100) {
						value = 100;
					}
					if (j > 0) {
						str.append("#");
					}
					str.append(value);
				}
				outList.add(str.toString());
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
