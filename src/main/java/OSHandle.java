import java.util.ArrayList;

/**
 * In-process collector behind the "vmgoshandletest" key: the handle count of each process, one
 * "instance=ID Process#Handle Count" line per "Process" PDH instance ("_Total" gives the whole
 * system), taken from GetCPU's shared sample (columns in BrowserActivity's counter order).
 * Cached for 10 seconds.
 */
public class OSHandle {

	public static String syncString = new String("OSHandle");

	private static OSHandle osHandleObj = null;
	// columns of GetCPU.cacheResults
	private static final int ID_PROCESS = 1;
	private static final int HANDLE_COUNT = 2;

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private String[] instances = null;
	private double[][] values = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private OSHandle() {
	}

	public static OSHandle getInstance() {
		if (osHandleObj == null) {
			synchronized (syncString) {
				if (osHandleObj == null) {
					osHandleObj = new OSHandle();
				}
			}
		}
		return osHandleObj;
	}

	public ArrayList getOSHandleData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			GetCPU.getInstance().getGetCPUData();
			// one read of the shared list, so instances and values come from the same refresh
			ArrayList cache = GetCPU.cacheResults;
			instances = (String[]) cache.get(0);
			values = (double[][]) cache.get(1);
			if (instances == null || values == null || values.length < instances.length) {
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
			for (int i = 0; i < instances.length; i++) {
				outList.add(instances[i] + "=" + values[i][ID_PROCESS] + "#" + values[i][HANDLE_COUNT]);
			}
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
