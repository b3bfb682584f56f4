/*
 * Reads six PDH counters of the profile management object through EgPerfInstrumentation. Values
 * are read per instance when instances are discovered, and for the object as a whole otherwise.
 * The EgPerfInstrumentation handle lives across refreshes. stopTest discards the handle whenever a
 * read comes back short, so the next refresh builds a new one. Results, empty ones included, are
 * cached for 10 seconds under the syncString monitor.
 */
import java.util.ArrayList;

/**
 * Singleton that reads the "Citrix Profile Management" counters: one "<instance>=v1#v2#..." line
 * per instance, or "Citrix Profile Management=v1#v2#..." when the object has no instances. No
 * line when the object is absent. Cached for 10 seconds.
 */
public class CitrixProfileMgmt {

	public static String syncString = new String("CitrixProfileMgmt");
	private static CitrixProfileMgmt citrixProfileMgmtObj = null;

	private static String object = "Citrix Profile Management";
	/**
	 * This order fixes the order of the '#'-separated values in each line.
	 */
	private static String[] counters = { "Logon duration (seconds)", "Logoff duration (seconds)", "Logon bytes",
			"Logoff bytes", "Local profile setup time (seconds)", "Delete local profile (seconds)" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	/**
	 * Created lazily on the first uncached call; set back to null by stopTest.
	 */
	private EgPerfInstrumentation egPerfUtil = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private CitrixProfileMgmt() {
	}

	public static CitrixProfileMgmt getInstance() {
		if (citrixProfileMgmtObj == null) {
			synchronized (syncString) {
				if (citrixProfileMgmtObj == null)
					citrixProfileMgmtObj = new CitrixProfileMgmt();
			}
		}
		return citrixProfileMgmtObj;
	}

	public ArrayList getCitrixProfileMgmtData() {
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
			// This is a static call, so it runs before the handle exists.
			String[] instances = EgPerfInstrumentation.discoverInstances(object);
			if (instances != null && instances.length > 0) {
				double[][] values = egPerfUtil.getCounterValue(object, instances, counters);
				// A short or missing read leaves the output empty, and that empty result is still
				// cached for the full period.
				if (values == null || values.length < instances.length) {
					stopTest();
				} else {
					for (int i = 0; i < instances.length; i++) {
						// joinValues receives counters.length, which is 6, as the count of values
						// to join.
						outList.add(instances[i] + "=" + EgPerfInstrumentation.joinValues(values[i], counters.length));
					}
				}
			} else {
				// Without instances, one value per counter is expected, so fewer than six counts
				// as a failed read.
				double[] values = egPerfUtil.getCounterValue(object, counters);
				if (values == null || values.length < counters.length) {
					stopTest();
				} else {
					outList.add(object + "=" + EgPerfInstrumentation.joinValues(values, counters.length));
				}
			}
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	/**
	 * Stops the handle, then drops the reference so the next refresh creates a fresh
	 * EgPerfInstrumentation.
	 */
	private void stopTest() {
		if (egPerfUtil != null) {
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}
}
