/*
 * Command-line check that queries a Windows service's state with sc, starts it with net start when
 * it is not reported running, and then runs the upgrade check from EgCheckUpgradeThread. The
 * arguments '-dir <path>' set the install directory passed to EgInstallInfo and the error log at
 * <path>/logs/error_log.
 */
import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class EgCheckVmAgent {
	private static String scCmd = "sc query eGVmAgent";
	private static String entity = "EgVmCheckAgent";
    private static String eGInstallDir = "";
    private static String eGErrorLog = "";
    
	public static void main(String args[])
	{
		// -dir must be the first argument, and the path after it is trimmed.
		if(args != null && args.length>=2 && args[0].equalsIgnoreCase("-dir"))
		{
			eGInstallDir = args[1].trim();

			EgInstallInfo.setInstallDir(eGInstallDir);
			eGErrorLog = eGInstallDir + "/logs/error_log";
		}
		
		EgCheckVmAgent agent = new EgCheckVmAgent();
		boolean isVmAgentServiceRunning = agent.isVmAgentServiceRunning();
		if(!isVmAgentServiceRunning)
		{
			agent.startVmAgentService();
		}
		
		EgCheckUpgradeThread egCheckUpgradeThread = new EgCheckUpgradeThread(eGInstallDir);
		egCheckUpgradeThread.checkUpgrade();
	}
	
	/**
	 * Scans the sc output lines. A line starting with STATE counts as running when RUNNING appears
	 * after its first character; any other line counts when it contains '4' and RUNNING past
	 * position 0. For example, 'STATE : 4 RUNNING' returns true. No match, or any exception, gives
	 * false.
	 */
	private boolean isVmAgentServiceRunning()
	{
		boolean running = false;
		try
		{
			EgUtilities egUtility = EgUtilities.createInstance();
			ArrayList execOutputLines = egUtility.getExecOutputLines(scCmd);
			int outputListSize = 0;
			if(execOutputLines != null && execOutputLines.size() > 0){
				execOutputLines = (ArrayList)execOutputLines.get(0);
			}
			if(execOutputLines != null){
				outputListSize = execOutputLines.size();
			}
			
			for(int i=0; i<outputListSize; i++){
				String inputline = (String)execOutputLines.get(i);
				if(inputline == null || inputline.trim().length() == 0)
					continue;
				inputline = inputline.trim();
				if(inputline.toUpperCase().startsWith("STATE")){
					if(inputline.toUpperCase().indexOf("RUNNING") > 0){
						return true;
					}
				}else if(inputline.indexOf("4") > 0 && inputline.toUpperCase().indexOf("RUNNING") > 0){
					return true;											
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return running;
	}

	private void startVmAgentService()
	{
		try
		{
			ArrayList execOutputLines = EgUtilities.createInstance().getExecOutputLines("cmd.exe /c net start eGVmAgent");

			// Fewer than two result lists is logged as a failure. A non-empty element 0 is logged
			// as success; otherwise a non-empty element 1 is logged as the reason.
			if(execOutputLines == null || execOutputLines.size() < 2){
				logToErrorFile("ERROR", entity, "Failed to start eGVmAgent...");
			}

			if(execOutputLines != null && execOutputLines.size()>0){
				ArrayList list = (ArrayList)execOutputLines.get(0);
				if(list != null && list.size()>0){
					logToErrorFile("INFO", entity, "eGVmAgent started successfully...");
				}else{
					ArrayList list1 = (ArrayList)execOutputLines.get(1);
					if(list1!= null && list1.size() > 0){
						logToErrorFile("ERROR", entity, "eGVmAgent Failed to start,Reason is "+list1.toString());
					} 
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("Failed to stop and restart eGVmAgent!");
		}
	}

	/**
	 * Appends one line, 'timestamp LEVEL component: message', to eGErrorLog. If the file cannot be
	 * opened, a notice goes to stderr and the message is lost.
	 */
	public void logToErrorFile(String level, String component, String muMessage)
	{
		String timestamp = ""+new Date();

		PrintWriter out;
		try
		{
			out = new PrintWriter(new FileWriter(eGErrorLog, true));
		} 
		catch (Exception e)
		{
			System.err.println ("Cannot open log file ");
			return;
		}

		out.println(new String(timestamp+" "+level+" "+component+": "+muMessage));

		out.close();	
	}
}
