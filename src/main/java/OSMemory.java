/*
 * Both methods share one lock and each keeps its own timestamp and cached [out, err] pair,
 * returned as is while under 10 seconds old. getOSMemoryData reads GlobalMemoryStatusEx itself;
 * getTotalMemory asks the EgJNAUtilities held by the singleton. errList stays empty in both.
 */
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

import java.util.ArrayList;

/**
 * In-process collector behind the "vmgosmemorytest" and "findmemory" keys. getOSMemoryData gives
 * the memory status as one "Memory=load %#total physical#available physical#commit limit#available
 * commit#total virtual#available virtual" line (sizes in MB); getTotalMemory gives
 * EgJNAUtilities.getTotalMemory() (MB) as its one line. Each is cached for 10 seconds; a failed
 * call gives empty output.
 */
public class OSMemory {

	public static String syncString = new String("OSMemory");

	private static OSMemory osMemoryObj = null;
	/**
	 * Used only as the key in front of the "=" of the status line.
	 */
	private static String object = "Memory";

	private EgJNAUtilities egJNAUtil = new EgJNAUtilities();

	private static long lastRunTime = 0;
	private static long lastTotalRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();
	private static ArrayList lastTotalResults = new ArrayList();

	private OSMemory() {
	}

	public static OSMemory getInstance() {
		if (osMemoryObj == null) {
			synchronized (syncString) {
				if (osMemoryObj == null) {
					osMemoryObj = new OSMemory();
				}
			}
		}
		return osMemoryObj;
	}

	public ArrayList getOSMemoryData() {
		synchronized (syncString) {
			// The first call refreshes because lastRunTime starts at 0.
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			ArrayList outputList = new ArrayList();
			ArrayList outList = new ArrayList();
			ArrayList errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);
			try {
				WinBase.MEMORYSTATUSEX status = new WinBase.MEMORYSTATUSEX();
				// On a false return nothing is added and the empty output is still cached.
				if (Kernel32.INSTANCE.GlobalMemoryStatusEx(status)) {
					// dwMemoryLoad is already a percentage and is printed as is; the page file
					// totals stand for the commit limit and available commit.
					outList.add(object + "=" + status.dwMemoryLoad.longValue() + "#" + toMB(status.ullTotalPhys.longValue()) + "#"
							+ toMB(status.ullAvailPhys.longValue()) + "#" + toMB(status.ullTotalPageFile.longValue()) + "#"
							+ toMB(status.ullAvailPageFile.longValue()) + "#" + toMB(status.ullTotalVirtual.longValue()) + "#"
							+ toMB(status.ullAvailVirtual.longValue()));
				}
			} catch (Exception ex) {
				System.out.println("[OSMemory] memory status not read: " + ex);
			}
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	public ArrayList getTotalMemory() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastTotalRunTime) < cachePeriod && lastTotalResults != null) {
				return lastTotalResults;
			}
			ArrayList outputList = new ArrayList();
			ArrayList outList = new ArrayList();
			ArrayList errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);
			try {
				// getTotalMemory gives 0.0 when the call fails
				double totalMemory = egJNAUtil.getTotalMemory();
				// Zero or below is taken as no data and leaves out empty.
				if (totalMemory > 0) {
					outList.add("" + totalMemory);
				}
			} catch (Exception ex) {
				System.out.println("[OSMemory] total memory not read: " + ex);
			}
			lastTotalResults = outputList;
			lastTotalRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	private double toMB(long bytes) {
		// Gives a double that is not rounded, so sizes may carry fractions.
		return bytes / EgJNAUtilities.bytesToMB;
	}
}
