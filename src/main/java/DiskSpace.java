/*
 * Keeps one EgJNAUtilities with the singleton and calls its getDiskSpace on each uncached request
 * under the syncString monitor. The result is returned as a [lines, empty errors] pair. Because
 * lastRunTime starts at 0, the first call always reads.
 */
import java.util.ArrayList;

/**
 * In-process collector behind the "eg_diskspace" key: EgJNAUtilities.getDiskSpace() lines
 * ("drive:totalMB:freeMB:usedMB:percentUsed", one per fixed disk) as output, cached for 10
 * seconds; a failed call gives empty output.
 */
public class DiskSpace {

	public static String syncString = new String("DiskSpace");

	private static DiskSpace diskSpaceObj = null;

	/**
	 * Created once with the singleton and reused on every refresh.
	 */
	private EgJNAUtilities egJNAUtil = new EgJNAUtilities();

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private DiskSpace() {
	}

	public static DiskSpace getInstance() {
		if (diskSpaceObj == null) {
			synchronized (syncString) {
				if (diskSpaceObj == null) {
					diskSpaceObj = new DiskSpace();
				}
			}
		}
		return diskSpaceObj;
	}

	public ArrayList getDiskSpaceData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			ArrayList outputList = new ArrayList();
			ArrayList outList = new ArrayList();
			try {
				// If this call throws, the empty list created above is used as the output.
				outList = egJNAUtil.getDiskSpace();
			} catch (Exception ex) {
				System.out.println("[DiskSpace] disk space not read: " + ex);
			}
			outputList.add(outList);
			// Errors never reach this list; they go only to standard output.
			outputList.add(new ArrayList());
			lastResults = outputList;
			// Failed reads are cached for the full period like successful ones.
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
