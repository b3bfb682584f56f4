/*
 * Samples 32 Windows performance counters for every instance of the "ICA Session" object and
 * returns them as text rows. getInstance hands out one shared object whose constructor binds the
 * CPdh helper to the object and counter names. getCitrixICASessionData discovers the current
 * instances, reads a value matrix and formats one "instance=v0#v1#...#v31" string per instance.
 * Results are cached in static fields for ten seconds, and syncString serializes both creation and
 * each data read. main sets the install directory before the single read it prints.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixICASession{
	
    /**
     * Lock for singleton creation and for every data read; new String makes a distinct object
     * rather than an interned literal.
     */
    public static String syncString = new String("CitrixICASession");

	private static CitrixICASession citrixICASessionObj = null;
	private static String object = "ICA Session"; 
	/**
	 * Order matters: column j of each value row and position j in the output string correspond to
	 * counters[j], and the formatting below reads exactly 32 columns.
	 */
	private static String[] counters = new String[] {"Latency - Session Average",  
													 "Latency - Session Deviation", 
													 "Input Audio Bandwidth", 
													 "Output Audio Bandwidth", 
													 "Input COM Bandwidth", 
													 "Output COM Bandwidth", 
													 "Input Drive Bandwidth", 
													 "Output Drive Bandwidth", 
													 "Input Printer Bandwidth", 
													 "Output Printer Bandwidth", 
													 "Input Session Bandwidth", 
													 "Output Session Bandwidth", 
													 "Input Session Compression", 
													 "Output Session Compression", 
													 "Input SpeedScreen Data Channel Bandwidth", 
													 "Output SpeedScreen Data Channel Bandwidth", 
													 "Input SpeedScreen Multimedia Acceleration Bandwidth", 
													 "Output SpeedScreen Multimedia Acceleration Bandwidth", 
													 "Input HDX MediaStream for Flash Data Bandwidth", 
													 "Output HDX MediaStream for Flash Data Bandwidth", 
													 "Input USB Bandwidth",
													 "Output USB Bandwidth",
													 "Latency - Last Recorded",
													 "Input Session Line Speed",
													 "Output Session Line Speed",
													 "Input ThinWire Bandwidth",
													 "Output ThinWire Bandwidth",
													 "Input Seamless Bandwidth",
													 "Output Seamless Bandwidth",
													 "Resource Shares",
													 "Input Clipboard Bandwidth",
													 "Output Clipboard Bandwidth"
													};
	
	private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private String[] instances = null;
	private double[][] values = null;
	private CPdh pdh = null;
    private static long lastRunTime = 0;
    /**
     * Cache window of 10,000 ms measured from lastRunTime, which starts at 0 so the first call
     * refreshes; a call 4 s after a refresh returns lastResults, one 12 s after re-queries.
     */
    private static long cachePeriod = 10*1000;
    /**
     * Callers within the window receive this same list object.
     */
    private static ArrayList lastResults = new ArrayList();

	private CitrixICASession(){
		pdh = new CPdh();
		pdh.setObject(object);
		pdh.setCounters(counters);
	}

	public static CitrixICASession getInstance(){
		if (citrixICASessionObj == null){
			synchronized(syncString){			
				if (citrixICASessionObj == null){
					citrixICASessionObj = new CitrixICASession();
				}
			}
		}
		return citrixICASessionObj;
	}

	public ArrayList getCitrixICASessionData(){
		synchronized(syncString){
            if (((System.currentTimeMillis()-lastRunTime)<cachePeriod)&&lastResults!=null){
                return lastResults;
            }else{
                // Result shape: element 0 holds data rows, element 1 an error list that this
                // method leaves empty.
                outputList = new ArrayList();
                outList = new ArrayList();
                errList = new ArrayList();
                outputList.add(outList);
                outputList.add(errList);

                // Instances are rediscovered on each refresh, so sessions that appeared or ended
                // since the last one are reflected.
                instances = CPdh.discoverInstances(object);
            
                if(instances != null){
                    if(!pdh.isValidPdhQueryHandle()){
                        pdh.InitializePdh();
                    }
                    // When counter paths can be built for the discovered instances, the sleep flag
                    // is set and counters are added before values are read; otherwise the flag is
                    // cleared and no counters are added.
                    if(pdh.getCounterPathWithInstances(instances)){
                        pdh.setSleep(true);
                        pdh.addCounters();
                    }else{
                        pdh.setSleep(false);
                    }
                    // Row i of values is read as belonging to instances[i], and each row needs at
                    // least 32 columns for the formatting below.
                    values = pdh.getCounterValuesForInstance();
                    int length = instances.length;
                    for(int i = 0; i < length; i++){
                        // Example: an instance S with values 10.0, 0.5, ... yields
                        // "S=10.0#0.5#..." with 31 '#' separators.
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
                                +values[i][11]+"#"
                                +values[i][12]+"#"
                                +values[i][13]+"#"
                                +values[i][14]+"#"
                                +values[i][15]+"#"
                                +values[i][16]+"#"
                                +values[i][17]+"#"
                                +values[i][18]+"#"
                                +values[i][19]+"#"
                                +values[i][20]+"#"
                                +values[i][21]+"#"
                                +values[i][22]+"#"
                                +values[i][23]+"#"
                                +values[i][24]+"#"
                                +values[i][25]+"#"
                                +values[i][26]+"#"
                                +values[i][27]+"#"
                                +values[i][28]+"#"
                                +values[i][29]+"#"
                                +values[i][30]+"#"
                                +values[i][31];
                        outList.add(str);
                    }
                    outputList.set(0,outList);	
                }else{
                    // No instances: counter and query handles are released and an empty data list
                    // is cached and returned; the next refresh re-initializes the query handle.
                    pdh.closeCounterHandles();
                    pdh.closeQueryHandle();
                }
                lastResults=outputList;
                lastRunTime=System.currentTimeMillis();
                return outputList;
            }
		}
	}

	public static void main(String[] args){
		CitrixICASession citrixICASessionObj = getInstance();
		// With no argument the install directory comes from a non-blank EGVMAGENT_INSTALL_DIR,
		// ignoring any exception while reading it; otherwise the first argument is used.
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

		ArrayList citrixICASession = citrixICASessionObj.getCitrixICASessionData();
		System.out.println(citrixICASession);
	}

}
