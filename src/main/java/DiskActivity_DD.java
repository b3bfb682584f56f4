import java.util.ArrayList;

/**
 * In-process collector behind the "vmgdiskactivitytest_dd" key: the disk I/O of each process, one
 * "instance=ID Process#IO Read Bytes/sec#IO Write Bytes/sec#IO Data Bytes/sec#IO Data
 * Operations/sec" line per "Process" PDH instance, taken from GetCPU's shared sample (columns in
 * BrowserActivity's counter order). Cached for 10 seconds.
 */
public class DiskActivity_DD {

	public static String syncString = new String("DiskActivity_DD");

	private static DiskActivity_DD diskActivityDDObj = null;
	// columns of GetCPU.cacheResults
	private static final int ID_PROCESS = 1;
	private static final int IO_DATA_BYTES = 9;
	private static final int IO_DATA_OPERATIONS = 10;
	private static final int IO_READ_BYTES = 11;
	private static final int IO_WRITE_BYTES = 12;

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private String[] instances = null;
	private double[][] values = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private DiskActivity_DD() {
	}

	public static DiskActivity_DD getInstance() {
		if (diskActivityDDObj == null) {
			synchronized (syncString) {
				if (diskActivityDDObj == null) {
					diskActivityDDObj = new DiskActivity_DD();
				}
			}
		}
		return diskActivityDDObj;
	}

	public ArrayList getDiskActivityDDData() {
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
				outList.add(instances[i] + "=" + values[i][ID_PROCESS] + "#" + values[i][IO_READ_BYTES] + "#" + values[i][IO_WRITE_BYTES] + "#"
						+ values[i][IO_DATA_BYTES] + "#" + values[i][IO_DATA_OPERATIONS]);
			}
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
