/*
 * Caches the result of FxLogixInfoDetails.getFxLogixInfo for ten seconds behind a lazily created
 * singleton, as a two-element list whose second element is an error list that nothing fills. Cache
 * state is static and guarded by the lock on syncString, while getLogFileDirectory bypasses both
 * the cache and the lock.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class FxLogixInfo {
	public static String syncString = new String("FxLogixInfo");
    private static FxLogixInfo fxLogixInfoObj = null;
    private  ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
    private static long lastRunTime = 0L;
    private static long cachePeriod = 10000L;
    private static ArrayList lastResults = new ArrayList();
    private FxLogixInfo(){}
    public static FxLogixInfo getInstance(){
        if (fxLogixInfoObj == null){
            synchronized(syncString){
                if(fxLogixInfoObj == null){
                    fxLogixInfoObj = new FxLogixInfo();
                }
            }
        }
        return fxLogixInfoObj;
    }
    public ArrayList getFxLogixInfoData(){
        synchronized(syncString){
            // lastRunTime starts at 0, so the first call always collects; calls within 10000 ms
            // get the same list object back.
            if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null){
                return lastResults;
            }
            outputList = new ArrayList();
            outList = new ArrayList();
            errList = new ArrayList();
            outputList.add(outList);
            outputList.add(errList);
            // Slot 0 holds an empty placeholder until this result replaces it.
            outList = new FxLogixInfoDetails().getFxLogixInfo();
            outputList.set(0,outList);
            lastResults = outputList;
            lastRunTime = System.currentTimeMillis();
            return outputList;
        }
    }
    
    public String getLogFileDirectory(){
    	String logFileDir = "";
    	try {
    		// Creates a fresh details object on each call; any exception yields "".
    		logFileDir = new FxLogixInfoDetails().getLogFileDir();
    	} catch (Exception ee){}
    	return logFileDir;
    }
    
    public static void main(String[] args) {
        FxLogixInfo fx = FxLogixInfo.getInstance();
        // The install dir comes from EGVMAGENT_INSTALL_DIR when no argument is given, and from the
        // first argument otherwise.
        if (args.length == 0){
            try{
                String instDir = System.getenv("EGVMAGENT_INSTALL_DIR");
                if (instDir != null && instDir.trim().length() > 0 ){
                    EgInstallInfo.setInstallDir(instDir);
                }
            } catch (Exception e){}
        } else {
            EgInstallInfo.setInstallDir(args[0]);
        }
        ArrayList<String> data = fx.getFxLogixInfoData();
        System.out.println(data);
    }
}
