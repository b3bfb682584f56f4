/*
 * Reads 18 counters of the single "Citrix MCS Storage Driver" performance object through
 * EgPerfInstrumentation and returns them as one text row. A lazily created singleton guards each
 * read with syncString and caches the result for ten seconds in static fields.
 * getCtxMCSStorageDriverData creates the instrumentation helper on demand and discards it through
 * stopTest when a read yields nothing, so the next refresh starts with a new helper. main sets the
 * install directory first.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixMCSStorageDriver{
	
    public static String syncString = new String("CitrixMCSStorageDriver");

	private static CitrixMCSStorageDriver sDriverObj = null;
	private static final String object = "Citrix MCS Storage Driver";
	/**
	 * Position j here is position j in values and in the output string; the formatting below reads
	 * indexes 0 to 17.
	 */
	private static final String[] counters = new String[] {
						"Cache disk bytes/sec read",
						"Cache disk bytes/sec written",
						"Cache disk reads/sec",
						"Cache disk writes/sec",
						"Cache disk size",
						"Cache disk Used",
						"Cache memory bytes/sec read",
						"Cache memory bytes/sec written",
						"Cache memory reads/sec",
						"Cache memory writes/sec",
						"Cache memory target size",
						"Cache memory used",
						"Storage driver read requests",
						"Storage driver write requests",
						"System disk bytes/sec read",
						"System disk bytes/sec written",
						"System disk reads/sec",
						"System disk writes/sec"
						};
	
	private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	
	private double[] values = null;
	private EgPerfInstrumentation egPerfUtil = null;
	
	private static long lastRunTime = 0;
    private static long cachePeriod = 10*1000;
    private static ArrayList lastResults = new ArrayList();
	
	private CitrixMCSStorageDriver(){
		
	}

	public static CitrixMCSStorageDriver getInstance(){
		if (sDriverObj == null){
			synchronized(syncString){			
				if (sDriverObj == null){
					sDriverObj = new CitrixMCSStorageDriver();
				}
			}
		}
		return sDriverObj;
	}

	public ArrayList getCtxMCSStorageDriverData(){
		synchronized(syncString){
		if (((System.currentTimeMillis()-lastRunTime)<cachePeriod)&&lastResults!=null){
                return lastResults;
            }else{
				// Element 0 carries data rows, element 1 an error list that stays empty here.
				outputList = new ArrayList();
				outList = new ArrayList();
				errList = new ArrayList();
				outputList.add(outList);
				outputList.add(errList);
				
				//To get the counter value
				
				if (egPerfUtil == null) {
					egPerfUtil = new EgPerfInstrumentation();
				}
				
				values = egPerfUtil.getCounterValue(object, counters);
				
				// A null or empty read releases the helper and caches an empty data list for the
				// ten-second window instead of formatting.
				if (values == null || values.length == 0) {
					stopTest();
					lastResults=outputList;
						lastRunTime=System.currentTimeMillis();
					return outputList;
				}
				
				// The row is keyed by the object name, e.g. "Citrix MCS Storage
				// Driver=1024.0#0.0#..." with 18 values.
				String str = object+"="
							+values[0]+"#"
										+values[1]+"#"
										+values[2]+"#"
										+values[3]+"#"
										+values[4]+"#"
										+values[5]+"#"
										+values[6]+"#"
										+values[7]+"#"
										+values[8]+"#"
										+values[9]+"#"
										+values[10]+"#"
										+values[11]+"#"
										+values[12]+"#"
										+values[13]+"#"
										+values[14]+"#"
										+values[15]+"#"
										+values[16]+"#"
										+values[17];
										
				outList.add(str);
				outputList.set(0,outList);
				lastResults=outputList;
				lastRunTime=System.currentTimeMillis();
				return outputList;
				
			}
		}
	}
	
	/**
	 * Stops the helper if present and clears the field so the next refresh constructs a new one.
	 */
	private void stopTest() {
		if (egPerfUtil != null) {
			egPerfUtil.stop();
		}	
		egPerfUtil = null;
	}

	public static void main(String[] args){
		CitrixMCSStorageDriver citrixMCSStorageDObj = getInstance();
		if(args.length == 0) {
			try {
				//to get the path of installation
				String egvmagentInstallDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if (egvmagentInstallDir != null && egvmagentInstallDir.trim().length()>0){
					EgInstallInfo.setInstallDir(egvmagentInstallDir);
				}
			} catch(Exception ignored) {}
		}else {
			EgInstallInfo.setInstallDir(args[0]);
		}

		ArrayList citrixMCSStorageDriver = citrixMCSStorageDObj.getCtxMCSStorageDriverData();
		System.out.println(citrixMCSStorageDriver);
	}

}
