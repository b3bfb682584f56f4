/*
 * Each refresh discovers the current "Paging File" instances and reads them through one
 * EgPerfInstrumentation kept by the singleton, which keeps its query open while the instance list
 * stays the same and builds a new one when it changes. Results are cached with the same
 * lock-and-timestamp pattern as the other collectors.
 */
import java.util.ArrayList;

/**
 * In-process collector behind the "vmgpagefiletest" key: the "Paging File" PDH counters of each
 * instance, one "instance=% Usage#% Usage Peak" line each, cached for 10 seconds.
 */
public class PageFile {

	public static String syncString = new String("PageFile");

	private static PageFile pageFileObj = null;
	private static String object = "Paging File";
	private static String[] counters = { "% Usage", "% Usage Peak" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private String[] instances = null;
	private double[][] values = null;
	private EgPerfInstrumentation egPerfUtil = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private PageFile() {
	}

	public static PageFile getInstance() {
		if (pageFileObj == null) {
			synchronized (syncString) {
				if (pageFileObj == null) {
					pageFileObj = new PageFile();
				}
			}
		}
		return pageFileObj;
	}

	public ArrayList getPageFileData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			// Discovery runs on every refresh so added or removed paging files show up; no
			// instances cache an empty output.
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
			// Fewer rows than instances would index past values; stopTest drops the query so the
			// next refresh starts a new one.
			if (values == null || values.length < instances.length) {
				stopTest();
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
			for (int i = 0; i < instances.length; i++) {
				// Column 0 is "% Usage" and column 1 "% Usage Peak", in the order of counters.
				outList.add(instances[i] + "=" + values[i][0] + "#" + values[i][1]);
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
