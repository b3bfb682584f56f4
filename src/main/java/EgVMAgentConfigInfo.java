/*
 * Holds two settings from lib/egvmagent_config.ini, the UseJNI flag and the manager-connection
 * check interval. Each getter calls update(), which rereads the file at most once per diffTime (15
 * minutes).
 */
import com.eg.EgInstallInfo;
import com.eg.IniFile;

import java.io.File;

public class EgVMAgentConfigInfo {

	public static boolean useJni = true;
	public static long timeToCheckMgrCon = 15 * 60 * 1000;

	public static String egvmagentConfigFile = EgInstallInfo.getInstallDir()+"/lib/egvmagent_config.ini";
	public  static long lastUpdateTime = 0;
	public static long diffTime = 15 * 60 *1000;

	/**
	 * new String gives a lock object distinct from the interned literal.
	 */
	public static String sync = (new String("egvmagent_config"));		

	public static void update(){
		try{
			if(!(new File(egvmagentConfigFile)).exists()){
				return;
			}

			synchronized(sync){
				if((System.currentTimeMillis() - lastUpdateTime) < diffTime){
					return;
				}

				IniFile configPara = new IniFile(egvmagentConfigFile);
				String useJNIStr = configPara.getValue("VMAGENT_SETTINGS", "UseJNI");
				String timeToCheckMgrLocStr = configPara.getValue("VMAGENT_SETTINGS", "TimeToCheckManagerConnection");
				if(useJNIStr != null){
					// Only "true" or "yes", in any case, enable JNI; any other value that is
					// present disables it.
					if(useJNIStr.trim().equalsIgnoreCase("true") || useJNIStr.trim().equalsIgnoreCase("yes")){
						useJni = true;
					}else{
						useJni = false;
					}
				}	

				if(timeToCheckMgrLocStr != null){
					long timeToCheckMgrLoc = 15; //by default it is 15 mins

					try{
						timeToCheckMgrLoc = Long.parseLong(timeToCheckMgrLocStr.trim());
					}catch(Exception exc){
						timeToCheckMgrLoc = 15;//if the value is not a numeric value,then default it to 15 mins
					}
					// Minutes become milliseconds, e.g. "30" gives 1,800,000; a non-numeric value
					// gives 15 minutes.
					timeToCheckMgrCon = timeToCheckMgrLoc*60*1000;
				}
			}
		}catch(Exception ex){
		}
		// Reached only after a read attempt; a missing file or an unexpired interval returns
		// earlier, without stamping the time.
		lastUpdateTime = System.currentTimeMillis();
	}

	public static long getTimeToCheckManagerConnection(){
		update();
		return timeToCheckMgrCon;
	}

	public static boolean isUseJni(){
		update();
		return useJni;
	}

	public static void main(String[] args) {
		EgVMAgentConfigInfo egVMAgentConfigInfo = new EgVMAgentConfigInfo();
	}
}
