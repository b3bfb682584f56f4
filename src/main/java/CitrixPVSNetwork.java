/*
 * Reports, per instance of the "Citrix PVS Network" object, how much its two counters grew since
 * the previous refresh. Each refresh rediscovers instances, reads current values through
 * EgPerfInstrumentation and compares them with prevHash, the static per-instance map of the last
 * raw values; output rows look like "instance=delta1#delta2". Access is serialized on syncString
 * and results are cached for ten seconds, so deltas span at least that interval between refreshes.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public class CitrixPVSNetwork{
	
    public static String syncString = new String("PVSNetworkTest");

	private static CitrixPVSNetwork citrixPVSNetworkObj = null;
	private static String object = "Citrix PVS Network"; 
	private static String[] counters = new String[] {"Server Reconnect",  
													 "UDP Retry"
                                                    };
	
	private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private String[] instances = null;
	private double[][] values = null;
	private EgPerfInstrumentation egPerfUtil = null;
	private static long lastRunTime = 0;
    private static long cachePeriod = 10*1000;
    private static ArrayList lastResults = new ArrayList();
    /**
     * Maps instance name to a two-element list of Doubles holding the raw values from the last
     * successful refresh.
     */
    private static Hashtable prevHash = new Hashtable();

	private CitrixPVSNetwork(){
		
	}

	public static CitrixPVSNetwork getInstance(){
		if (citrixPVSNetworkObj == null){
			synchronized(syncString){			
				if (citrixPVSNetworkObj == null){
					citrixPVSNetworkObj = new CitrixPVSNetwork();
				}
			}
		}
		return citrixPVSNetworkObj;
	}

	public ArrayList getCitrixPVSNetworkData(){
		
		synchronized(syncString){
			
            if (((System.currentTimeMillis()-lastRunTime)<cachePeriod)&&lastResults!=null){
                return lastResults;
            }else{
                outputList = new ArrayList();
                outList = new ArrayList();
                errList = new ArrayList();
                outputList.add(outList);
                outputList.add(errList);
				
				//To discover instances
				instances = EgPerfInstrumentation.discoverInstances(object);
			// With no instances the baseline is cleared, so every instance reports -5 on the next
			// successful refresh.
			if(instances == null || instances.length ==0) {
				lastResults = outputList;
                lastRunTime=System.currentTimeMillis();
				prevHash = new Hashtable();
				return outputList;
			}
			
			//To get the counter value
			
			if(egPerfUtil == null) {
				egPerfUtil = new EgPerfInstrumentation();
			}

			values = egPerfUtil.getCounterValue(object, instances, counters);
			// A failed read stops the helper and also clears the baseline.
			if(values == null || values.length == 0) {
				stopTest();
				instances = null;
				lastResults = outputList;
                lastRunTime=System.currentTimeMillis();
				prevHash = new Hashtable();
				return outputList;
			}
			
			Hashtable currHash = new Hashtable();
			int length = instances.length;
			
			for(int i = 0; i<length; i++){
				
				String inst = instances[i];
				double curr_1 = values[i][0];
				double curr_2 = values[i][1];
				
				ArrayList al = new ArrayList();
				al.add(new Double(curr_1));
				al.add(new Double(curr_2));
				currHash.put(inst,al);
				
				// -5 marks a value with no usable delta: the instance had no previous sample, or
				// the counter dropped. Example: previous 7, current 10 gives 3.0; previous 10,
				// current 4 gives -5.
				double out_1 = -5;
				double out_2 = -5;
				
				ArrayList prevArray = (ArrayList) prevHash.get(inst);
				
				if(prevArray != null && prevArray.size() >= 2) {
					double prev_1 = ((Double)prevArray.get(0)).doubleValue();
					double prev_2 = ((Double)prevArray.get(1)).doubleValue();
					
					out_1 = (curr_1 - prev_1);
					out_2 = (curr_2 - prev_2);
				}
				
				if(out_1 < 0.0) {
					out_1 = -5;
				}
				
				if(out_2 < 0.0) {
					out_2 = -5;
				}
				
				String str = inst+"="+out_1+"#"+out_2;
				outList.add(str);
			}
			
			// The new raw values become the baseline; instances absent from this refresh drop out
			// of it.
			prevHash = (Hashtable) currHash.clone();
			outputList.set(0,outList);
            lastResults=outputList;
            lastRunTime=System.currentTimeMillis();
            return outputList;
			}
		}
	}
	
	/**
	 * Stops and discards the helper so the next refresh creates a fresh one.
	 */
	private void stopTest(){
		if(egPerfUtil != null){
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}

	public static void main(String[] args){
		CitrixPVSNetwork citrixPVSNetworkObj = getInstance();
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

		ArrayList citrixPVSNetwork = citrixPVSNetworkObj.getCitrixPVSNetworkData();
		System.out.println(citrixPVSNetwork);
	}

}
