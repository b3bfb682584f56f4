/*
 * Keeps one shared collector that returns process lines from EgJNAUtilities.getProcesses() as
 * [output list, empty error list] and reuses the last result for 10 seconds. Every call locks
 * syncString, which guards both the singleton and the cache fields.
 */
import java.util.ArrayList;

/**
 * In-process collector behind the "vmgapplicationtest" key: EgJNAUtilities.getProcesses() lines
 * ("user;pid;commandLine;exeName", one per process) as output, cached for 10 seconds; a failed
 * call gives empty output.
 */
public class WindowsProcesses {

	public static String syncString = new String("WindowsProcesses");

	private static WindowsProcesses windowsProcessesObj = null;

	private EgJNAUtilities egJNAUtil = new EgJNAUtilities();

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private WindowsProcesses() {
	}

	public static WindowsProcesses getInstance() {
		if (windowsProcessesObj == null) {
			synchronized (syncString) {
				if (windowsProcessesObj == null) {
					windowsProcessesObj = new WindowsProcesses();
				}
			}
		}
		return windowsProcessesObj;
	}

	public ArrayList getProcessesData() {
		synchronized (syncString) {
			// lastRunTime starts at 0, so the first call always reads. A call 9 s after a read
			// returns the very same list object that earlier callers got.
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			ArrayList outputList = new ArrayList();
			ArrayList outList = new ArrayList();
			try {
				outList = egJNAUtil.getProcesses();
			} catch (Exception ex) {
				System.out.println("[WindowsProcesses] processes not read: " + ex);
			}
			outputList.add(outList);
			outputList.add(new ArrayList());
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
