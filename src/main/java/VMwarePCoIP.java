/*
 * Gives callers one shared instance whose getVMwarePCoIPData returns a two-element list: index 0
 * holds the counter lines, and index 1 is an error list this class leaves empty. A refresh passes
 * the four objects, their counter rows and a persistent reader array to
 * EgPerfInstrumentation.addInstanceLines. The result is cached in static fields and returned
 * unchanged for the next 10 seconds.
 */
import java.util.ArrayList;

/**
 * Singleton that reads the PCoIP general, network, imaging and audio statistics of every PCoIP
 * session, one line per object and instance: "<object>#<instance>=v1#v2#...". No PCoIP session
 * means no instance and no line. Cached for 10 seconds.
 */
public class VMwarePCoIP {

	public static String syncString = new String("VMwarePCoIP");
	private static VMwarePCoIP vmwarePCoIPObj = null;

	private static String[] objects = { "PCoIP Session General Statistics", "PCoIP Session Network Statistics",
			"PCoIP Session Imaging Statistics", "PCoIP Session Audio Statistics" };
	/**
	 * Row i lists the counters of objects[i], so the two arrays stay index-aligned; rows differ in
	 * length (7, 7, 4 and 4 counters).
	 */
	private static String[][] counters = {
			{ "Bytes Received", "Bytes Sent", "Packets Received", "Packets Sent", "Received Packets Lost",
					"Transmitted Packets Lost", "Session Duration Seconds" },
			{ "Round Trip Latency ms", "RX BW kbit/sec", "TX BW kbit/sec", "RX BW Peak kbit/Sec",
					"TX BW Limit kbit/sec", "RX Packet Loss %", "TX Packet Loss %" },
			{ "Imaging Bytes Received", "Imaging Bytes Sent", "Imaging Encoded Frames/sec",
					"Imaging Active Minimum Quality" },
			{ "Audio Bytes Received", "Audio Bytes Sent", "Audio RX BW kbit/sec", "Audio TX BW kbit/sec" } };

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

	private VMwarePCoIP() {
	}

	public static VMwarePCoIP getInstance() {
		if (vmwarePCoIPObj == null) {
			synchronized (syncString) {
				if (vmwarePCoIPObj == null)
					vmwarePCoIPObj = new VMwarePCoIP();
			}
		}
		return vmwarePCoIPObj;
	}

	public ArrayList getVMwarePCoIPData() {
		synchronized (syncString) {
			// Refreshes are serialised on syncString; with lastRunTime at 0, the first call
			// collects, and a call 9999 ms after a refresh still gets the cached list.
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
