/*
 * Gives callers one shared instance that runs CitrixVDAInfo.getVDAProps and caches the trimmed,
 * non-empty lines for two minutes. The result is a two-element list holding the output lines and
 * an error list. Instance creation and refresh both lock on syncString.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class CitrixVDAProps{
	
	public static String syncString = new String("CitrixVDAProps");
	private static CitrixVDAProps citrixVDAPropsObj = null;
	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private static long lastRunTime =0;
	/**
	 * 2 * 60 * 1000 = 120000 ms.
	 */
	private static long cachePeriod = 2 * 60 * 1000;
	private static ArrayList lastResults = new ArrayList();
	
	private  CitrixVDAProps() {
	}

	public static CitrixVDAProps getInstance() {
		if (citrixVDAPropsObj == null) {
			synchronized (syncString) {
				if (citrixVDAPropsObj == null) {
					citrixVDAPropsObj = new CitrixVDAProps();
				}
			}
		}
		return citrixVDAPropsObj;
	}
	
	public ArrayList getCitrixVDAData() {
		synchronized (syncString) {
			long currentTime = System.currentTimeMillis();
			// lastRunTime starts at 0, so the first call always queries. Within the window, every
			// caller gets the same list object.
			if((currentTime - lastRunTime) < cachePeriod  && lastResults!= null){
				return lastResults;
			}
			
			//Clear for fresh set of results
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			
			// Index 0 holds the output lines and index 1 the error list, which nothing in this
			// method fills.
			outputList.add(outList);
			outputList.add(errList);
	
			CitrixVDAInfo cvi = new CitrixVDAInfo();
			ArrayList tmpvals = cvi.getVDAProps();
			if(tmpvals==null) tmpvals = new ArrayList();
			for(int i=0; i<tmpvals.size(); i++){
				//Prune any empty lines
				String tmpval = (String)tmpvals.get(i);
				if(tmpval==null || tmpval.trim().length()== 0) continue;
				tmpval = tmpval.trim();
				outList.add(tmpval);
			}
			//Set final results
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
	
	public static void main(String args[]){
		CitrixVDAProps cv = CitrixVDAProps.getInstance();
		if(args.length==0){			
			//Get install dir
			try{
				// Without an argument, the install directory comes from this environment variable,
				// and failures are ignored.
				String envInstallDir = System.getenv("EGVMAGENT_INSTALL_DIR");
				if(envInstallDir!= null && envInstallDir.trim().length()> 0){
					EgInstallInfo.setInstallDir(envInstallDir);
				}

			}catch(Exception e1){
			}
		}
		else{
	        EgInstallInfo.setInstallDir(args[0]);		
		}
		ArrayList val = cv.getCitrixVDAData();
		System.out.println(val);
	}

}
