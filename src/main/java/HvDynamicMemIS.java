/*
 * Returns one Hyper-V dynamic memory reading, the "Maximum Memory, Mbytes" counter, as an
 * "object=value" line through a lazily created singleton. Each uncached call builds a two-element
 * list of output lines and error lines and reads the counter through a reused
 * EgPerfInstrumentation. It stores the list and the time in static fields, so calls within 30
 * seconds get that same list back, all under one lock on syncString.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class HvDynamicMemIS {
	/**
	 * Built with new String, so the lock object is separate from the interned literal with the
	 * same text.
	 */
	public static String syncString = new String ("HvDynamicIS");
	private static HvDynamicMemIS hvDynISObj = null;
	private static String object = "Hyper-V Dynamic Memory Integration Service";
	private static String[] counters = new String[] {"Maximum Memory, Mbytes"};
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private double[] values = null;
	private EgPerfInstrumentation egPerfUtil = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 30000;
	private static ArrayList lastResults = new ArrayList();

	private HvDynamicMemIS() {

	}

	public static HvDynamicMemIS getInstance() {
		if (hvDynISObj == null) {
			synchronized (syncString) {
				if (hvDynISObj == null)
					hvDynISObj = new HvDynamicMemIS();
			}
		}
		return hvDynISObj;
	}

	public ArrayList getHvDynMemoryData()
	{
		synchronized (syncString) {
			// Within 30000 ms of the last refresh, the earlier list object itself is returned and
			// shared with every caller.
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod) {
				if (lastResults != null)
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
			this.values = egPerfUtil.getCounterValue(object, counters);
			if (this.values == null || this.values.length < 1)
			{
				// A missing reading drops the instrumentation, so the next uncached call creates a
				// fresh one; the empty result is still cached for the full period.
				stopTest();
				lastResults = outputList;
				lastRunTime = System.currentTimeMillis();
				return outputList;
			}
			String outStr = object + "="+this.values[0];
			outList.add(outStr);
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
		}
		return outputList;
	}

	private void stopTest()
	{
		if(egPerfUtil != null) {
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}

	public static void main(String args[])
	{
		HvDynamicMemIS inst = HvDynamicMemIS.getInstance();
		// An argument sets the install directory; with none, the EGVMAGENT_INSTALL_DIR variable is
		// used when it is non-blank.
		if( args.length == 0 ) {
			try {
				String instDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if( instDir != null && instDir.trim().length() > 0 ) {
					EgInstallInfo.setInstallDir(instDir);
				}
			} catch (Exception e){
			}
		}
		else {
			EgInstallInfo.setInstallDir(args[0]);
		}

		ArrayList opList = inst.getHvDynMemoryData();
		System.out.println(opList);
	}
}
