/*
 * Reads 12 write-cache counters for the _Total instance from either the "Citrix PVS" or the
 * "Citrix MCS" performance object and returns them as one text row. The first refresh probes the
 * PVS object, then the MCS object, and remembers the first that returns values in the static
 * realObject; later refreshes read only that object. When a read comes back empty, stopTest
 * discards the helper and clears realObject, so the next refresh probes both objects again. Calls
 * are serialized on syncString and cached for ten seconds.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixPVSWriteCache{
	
    public static String syncString = new String("CitrixPVSWriteCache");

	private static CitrixPVSWriteCache wCacheObj = null;
	
	private static String object = "Citrix PVS";
	private static String object1 = "Citrix MCS";
	
	/**
	 * Empty means no object has been chosen yet; after a successful probe it holds object or
	 * object1.
	 */
	private static String realObject = "";
	
	/**
	 * Only the aggregate instance is read, so the output has one row.
	 */
	private static String[] instances = new String[] {"_Total"};
	
	private static String[] counters = new String[] {"File Bytes",  //0 
												     "File Read Bytes/sec",  //1
												     "File Reads/sec",  //2
												     "File Write Bytes/sec",  //3
												     "File Writes/sec",  //4
												     "Parent Read Bytes/sec",  //5
												     "Parent Reads/sec",  //6
												     "RAM Cache Bytes",  //7
												     "RAM Read Bytes/sec",  //8
												     "RAM Reads/sec",  //9
												     "RAM Write Bytes/sec",  //10
												     "RAM Writes/sec"  //11
                                                    };
	private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private double[][] values = null;
	private EgPerfInstrumentation egPerfUtil = null;
	
	private static long lastRunTime = 0;
    private static long cachePeriod = 10*1000;
    private static ArrayList lastResults = new ArrayList();
	
	private CitrixPVSWriteCache(){
		
	}

	public static CitrixPVSWriteCache getInstance(){
		if (wCacheObj == null){
			synchronized(syncString){			
				if (wCacheObj == null){
					wCacheObj = new CitrixPVSWriteCache();
				}
			}
		}
		return wCacheObj;
	}

	public ArrayList getCitrixPVSWCaheData(){
		
		synchronized(syncString){
			
            if (((System.currentTimeMillis()-lastRunTime)<cachePeriod)&&lastResults!=null){
                return lastResults;
            }else{
                outputList = new ArrayList();
                outList = new ArrayList();
                errList = new ArrayList();
                outputList.add(outList);
                outputList.add(errList);
			
			if(egPerfUtil == null) {
				egPerfUtil = new EgPerfInstrumentation();
			}

			// Once an object has been chosen it is queried directly, without probing.
			if(realObject != null && realObject.trim().length() != 0) {
				values = egPerfUtil.getCounterValue(realObject, instances, counters);
			}else {
				values = egPerfUtil.getCounterValue(object, instances, counters);
				if(values != null && values.length != 0) {
					realObject = object;
				}else {
					values = egPerfUtil.getCounterValue(object1, instances, counters);
					if(values != null && values.length > 0) {
						realObject = object1;
					}else {
						// Set when neither object returns values, but stopTest below resets it to
						// empty, so probing repeats on the next refresh.
						realObject = object;
					}
				}
			}
		
			// An empty read on any path, including the remembered object, releases the helper and
			// caches an empty data list.
			if(values == null || values.length == 0) {
				stopTest();
				lastResults = outputList;
                lastRunTime=System.currentTimeMillis();
				return outputList;
			}
			
			int length = instances.length;
			for(int i = 0; i< length; i++){
				// Example: "_Total=4096.0#12.5#..." with the 12 values in counters order.
				String str = instances[i]+"="
										+values[i][0]+"#"
										+values[i][1]+"#"
										+values[i][2]+"#"
										+values[i][3]+"#"
										+values[i][4]+"#"
										+values[i][5]+"#"
										+values[i][6]+"#"
										+values[i][7]+"#"
										+values[i][8]+"#"
										+values[i][9]+"#"
										+values[i][10]+"#"
										+values[i][11];
				outList.add(str);
			}
		outputList.set(0,outList);
        lastResults=outputList;
        lastRunTime=System.currentTimeMillis();
        return outputList;
			}
		}
	}
	
	private void stopTest() {
		if (egPerfUtil != null) {
			egPerfUtil.stop();
		}
		
		egPerfUtil = null;
		realObject = "";
	}

	public static void main(String[] args){
		CitrixPVSWriteCache citrixPVSWriteCacheObj = getInstance();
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

		ArrayList citrixPVSWriteCache = citrixPVSWriteCacheObj.getCitrixPVSWCaheData();
		System.out.println(citrixPVSWriteCache);
	}

}
