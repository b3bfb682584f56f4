/*
 * Wraps the WMI-based PVS target and vDisk rows from CitrixPVSTargetInfo in the same cached
 * two-list result shape as the counter-based classes. getCitrixPVSTargetData creates a new
 * CitrixPVSTargetInfo on each refresh, keeps its non-blank rows trimmed, and caches the list for
 * ten seconds under syncString.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixPVSTarget{
	
    public static String syncString = new String("CitrixPVSTarget");

	private static CitrixPVSTarget citrxPvsTargetObj = null;
	
	private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private static long lastRunTime = 0;
    private static long cachePeriod = 10*1000;
    private static ArrayList lastResults = new ArrayList();
	private CitrixPVSTarget(){
		
	}

	public static CitrixPVSTarget getInstance(){
		if (citrxPvsTargetObj == null){
			synchronized(syncString){			
				if (citrxPvsTargetObj == null){
					citrxPvsTargetObj = new CitrixPVSTarget();
				}
			}
		}
		return citrxPvsTargetObj;
	}

	public ArrayList getCitrixPVSTargetData(){
		
		synchronized(syncString){
            if (((System.currentTimeMillis()-lastRunTime)<cachePeriod)&&lastResults!=null){
                return lastResults;
            }else{
                outputList = new ArrayList();
                outList = new ArrayList();
                errList = new ArrayList();
                outputList.add(outList);
                outputList.add(errList);

				CitrixPVSTargetInfo citrixPVSObj = new CitrixPVSTargetInfo();
				ArrayList list = citrixPVSObj.getPVSTarget();
				// A null result is treated as no rows, giving an empty data list.
				if(list ==null) {
					list = new ArrayList();
			}
				
			int size = list.size();
			for(int i = 0; i < size; i++) {
				String temp = (String)list.get(i);
				// Null or blank rows are skipped; kept rows are trimmed, e.g. " PVSTarget;1;... "
				// becomes "PVSTarget;1;...".
				if(temp ==null || temp.trim().length() == 0) {
					continue;
				}
				temp = temp.trim();
				outList.add(temp);
			}

			outputList.set(0,outList);
            lastResults=outputList;
            lastRunTime=System.currentTimeMillis();
            return outputList;
		}
	}
}

	/**
	 * Sets the install directory from the first argument, or otherwise from a non-blank
	 * EGVMAGENT_INSTALL_DIR, then prints one refresh.
	 */
	public static void main(String[] args){
		CitrixPVSTarget citrixPVSTargetObj = getInstance();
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

		ArrayList citrixPVSTarget = citrixPVSTargetObj.getCitrixPVSTargetData();
		System.out.println(citrixPVSTarget);
	}

}
