/*
 * Caches the report from FSLogixO365InfoDetails for ten seconds behind a lazily created singleton.
 * getFSLogixO365InfoData returns a two-element list, report lines first and an error list second
 * that nothing fills, and all cache state is static and guarded by the lock on syncString.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class FSLogixO365Info {
	public static String syncString = new String("FSLogixO365Info");
    private static FSLogixO365Info FSLogixO365InfoObj = null;
    private  ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
    private static long lastRunTime = 0L;
    private static long cachePeriod = 10000L;
    private static ArrayList lastResults = new ArrayList();
    private FSLogixO365Info(){}
    public static FSLogixO365Info getInstance(){
        if (FSLogixO365InfoObj == null){
            synchronized(syncString){
                if(FSLogixO365InfoObj == null){
                	FSLogixO365InfoObj = new FSLogixO365Info();
                }
            }
        }
        return FSLogixO365InfoObj;
    }
    public ArrayList getFSLogixO365InfoData(){
        synchronized(syncString){
            // lastRunTime starts at 0, so the first call always collects; a call within 10000 ms
            // of the last run returns that same list object.
            if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null){
                return lastResults;
            }
            outputList = new ArrayList();
            outList = new ArrayList();
            errList = new ArrayList();
            outputList.add(outList);
            outputList.add(errList);
            // Slot 0 holds an empty placeholder until the collected report is swapped in on the
            // next line.
            outList = new FSLogixO365InfoDetails().getFSLogixO365Info();
            outputList.set(0,outList);
            lastResults = outputList;
            lastRunTime = System.currentTimeMillis();
            return outputList;
        }
    }
    
    public static void main(String[] args) {
    	FSLogixO365Info fx = FSLogixO365Info.getInstance();
        // With no arguments the install dir comes from EGVMAGENT_INSTALL_DIR when set; otherwise
        // the first argument is used.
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
        ArrayList<String> data = fx.getFSLogixO365InfoData();
        System.out.println(data);
    }

}
