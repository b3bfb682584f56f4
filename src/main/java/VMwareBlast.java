/*
 * Gives callers one shared instance whose getVMwareBlastData returns a two-element list: index 0
 * holds the counter lines, and index 1 is an error list this class leaves empty. A refresh passes
 * the three objects, their counter rows and a persistent reader array to
 * EgPerfInstrumentation.addInstanceLines. The list is cached in static fields and returned
 * unchanged for 10 seconds.
 */
import java.util.ArrayList;

/**
 * Singleton that reads the VMware Blast session, imaging and audio counters of every Blast
 * session, one line per object and instance: "<object>#<instance>=v1#v2#...". No Blast session
 * means no instance and no line. Cached for 10 seconds.
 */
public class VMwareBlast {

	public static String syncString = new String("VMwareBlast");
	private static VMwareBlast vmwareBlastObj = null;

	private static String[] objects = { "VMware Blast Session Counters", "VMware Blast Imaging Counters",
			"VMware Blast Audio Counters" };
	/**
	 * Row i lists the counters of objects[i]; the session and imaging rows both name Received and
	 * Transmitted Bytes, each read under its own object.
	 */
	private static String[][] counters = {
			{ "Received Bytes", "Transmitted Bytes", "Received Packets", "Transmitted Packets", "RTT",
					"Jitter (Uplink)", "Estimated Bandwidth (Uplink)", "Packet Loss (Uplink)",
					"Instantaneous Received Bytes", "Instantaneous Transmitted Bytes" },
			{ "Frames per second", "Dirty frames", "Poll Rate", "Received Bytes", "Transmitted Bytes" },
			{ "Received Bytes", "Transmitted Bytes" } };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	/**
	 * One slot per object, kept across refreshes and handed to the helper each time.
	 */
	private EgPerfInstrumentation[] egPerfUtils = new EgPerfInstrumentation[objects.length];

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private VMwareBlast() {
	}

	public static VMwareBlast getInstance() {
		if (vmwareBlastObj == null) {
			synchronized (syncString) {
				if (vmwareBlastObj == null)
					vmwareBlastObj = new VMwareBlast();
			}
		}
		return vmwareBlastObj;
	}

	public ArrayList getVMwareBlastData() {
		synchronized (syncString) {
			// lastRunTime starts at 0, so the first call collects; a call 4000 ms after a refresh
			// returns the same list object.
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			EgPerfInstrumentation.addInstanceLines(egPerfUtils, objects, counters, outList);
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
