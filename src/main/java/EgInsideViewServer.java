/*
 * Starts the VM agent: it reads -HomeDir and -ServerPort pairs from the command line, resolves
 * this host's name, FQDN and non-loopback addresses, writes them to
 * lib/egvmagent_settings.properties, and prints and logs a startup banner. If
 * lib\eg_managersetup.ini exists, the PUSH model is chosen, which starts EgCheckRemoteAgent and
 * EgInsideViewPushHelper. Otherwise EgInsideViewHelper starts and main blocks in
 * createServerSocket, which hands each accepted connection to one of the EgInsideViewWorker
 * instances kept in the static threads list. writeToErrorLog appends to logs/error_log under the
 * home directory, and that path is set only when -HomeDir is given.
 */
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class EgInsideViewServer {
	/**
	 * Maximum number of EgInsideViewWorker entries kept in threads; createServerSocket reuses a
	 * slot only when the worker in it is done or no longer alive.
	 */
	static int workers = 5;
	/**
	 * Used by createServerSocket; it never holds more than workers entries, and finished ones are
	 * pruned each time a slot is reused.
	 */
	static ArrayList threads = new ArrayList();
	static int timeout = 0;

	/**
	 * Set in main from the presence of the manager setup file; it decides PUSH versus PULL in
	 * startEgInsideView and whether a server socket is opened.
	 */
	private static boolean isToPushData = false;
	public static boolean isDesktopExperienceEnabled = false;
	/**
	 * Set true by createServerSocket once the bind succeeds; main skips opening a socket when it
	 * is already true.
	 */
	public static boolean isServerSocketOpen = false;

	private static String InstallDir = "";
	private static int  serverPort = 60001;
	private static String errorLogLoc = "";

	public static void main(String[] args) throws Exception {

		String currDate = (new Date()).toString();
		// Arguments are read as name/value pairs, so the index advances by two. Unknown names are
		// skipped together with their value, and a name in last place with no value makes
		// args[iCnt + 1] throw, ending main.
		for(int iCnt = 0 ; iCnt < args.length ; iCnt = iCnt + 2){
			String parmName = args[iCnt];
			if(parmName.equalsIgnoreCase("-HomeDir")){
				InstallDir = args[iCnt + 1];
				EgInstallInfo.setInstallDir(InstallDir);
				errorLogLoc = InstallDir + "/logs/error_log";
			}else if(parmName.equalsIgnoreCase("-ServerPort")){
				String temp = args[iCnt + 1];
				try{
					serverPort = Integer.parseInt(temp);
				}catch(Exception ex){
					// A non-numeric value, such as "-ServerPort abc", falls back to port 60001.
					serverPort = 60001;	
				}	
			}
		}

		String hostname = "";
		String dnsHostname = "";
		String ipaddress = "";
		try
		{
			InetAddress inetAddr = InetAddress.getLocalHost();
			hostname = inetAddr.getHostName();
			// Environment variables serve as fallbacks when the resolved host name is empty.
			if(hostname == null || hostname.trim().length() == 0){
				hostname = System.getenv("COMPUTERNAME");
				if(hostname == null || hostname.trim().length() == 0){
					hostname = System.getenv("HOSTNAME");
				}
			}

			dnsHostname = inetAddr.getCanonicalHostName();

			if(hostname != null){
				InetAddress ipaddresses[] = InetAddress.getAllByName(hostname);	
				if(ipaddresses != null){
					String temp = null;
					for(InetAddress addr : ipaddresses){
						if (addr == null || addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
							continue;
						}
						temp = addr.getHostAddress();
						if(temp == null || temp.trim().length() == 0){
							continue;
						}   
						if(ipaddress.trim().length() == 0){
							ipaddress = temp;
						}else{
							ipaddress = ipaddress + "," + temp;
						}
					}   
				}   
			}

			// Empty values are replaced by "-" so the properties file and the banner always show a
			// placeholder.
			if(hostname  == null || hostname.trim().length() == 0){
				hostname = "-";
			}

			if(dnsHostname  == null || dnsHostname.trim().length() == 0){
				dnsHostname = "-";
			}

			if(ipaddress  == null || ipaddress.trim().length() == 0){
				ipaddress = "-";
			}

			// An IOException anywhere in this block, including an UnknownHostException from the
			// lookups, skips writing the settings file; the banner then shows whatever values were
			// set before the failure.
			Properties osProps = new Properties();
			osProps.setProperty("InstallDirectory",InstallDir);
			osProps.setProperty("ServerPort",serverPort+"");
			osProps.setProperty("eGVmAgentVersion",EgInstallInfo.version);
			osProps.setProperty("JREVersion",System.getProperty("java.version"));	
			osProps.setProperty("Hostname",hostname );	
			osProps.setProperty("FQDN",dnsHostname);	
			osProps.setProperty("IPAddresses",ipaddress);	
			File osFile = new File(InstallDir + "/lib/egvmagent_settings.properties");
			FileOutputStream fos = new FileOutputStream(osFile);
			osProps.store(fos,"eGVmAgent Settings");
			fos.close();	
		}catch(IOException ioExce){
			ioExce.printStackTrace();
		} 

		try{
			// Any failure here is swallowed so that startup continues.
			new NvidiaDllHelper(EgInstallInfo.getInstallDir(), "none").execute();
		}catch(Exception ex){
		}	

		// Must run before the banner, which prints isDesktopExperienceEnabled.
		setDesktopExperiencFeature();

		// If startToGetRemoteAgentInfo throws, isToPushData is left false and the agent runs the
		// PULL model.
		String setupFile = InstallDir + "\\lib\\eg_managersetup.ini";
		try{
			if((new File(setupFile)).exists()){
				startToGetRemoteAgentInfo(InstallDir);
				isToPushData = true;
			}else{
				isToPushData = false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		} 

		String model = "PULL";

		if(isToPushData){//PUSH
			model = "PUSH";
		}

		System.out.println("**************************** VMAGENT BASIC INFORMATION ************************************");
		System.out.println("eGVmAgent Started at     : " + currDate);
		System.out.println("Home Directory           : " + InstallDir);
		System.out.println("Server Port              : " + serverPort);
		System.out.println("Version                  : " + EgInstallInfo.version);
		System.out.println("JREVersion               : " + System.getProperty("java.version"));	
		System.out.println("Hostname                 : " + hostname );	
		System.out.println("FQDN                     : " + dnsHostname);	
		System.out.println("IPAddresses              : " + ipaddress);	
		System.out.println("DesktopExperienceEnabled : " + isDesktopExperienceEnabled);	
		System.out.println("Model                    : " + model);	
		System.out.println("Use JNI                  : " + EgVMAgentConfigInfo.isUseJni());
		System.out.println("*******************************************************************************************");

		writeToErrorLog("", "", "**************************** VMAGENT BASIC INFORMATION **********************************");
		writeToErrorLog("", "", "eGVmAgent Started at     : " + currDate);
		writeToErrorLog("", "", "Home Directory           : " + InstallDir);
		writeToErrorLog("", "", "Server Port              : " + serverPort);
		writeToErrorLog("", "", "Version                  : " + EgInstallInfo.version);
		writeToErrorLog("", "", "JREVersion               : " + System.getProperty("java.version"));	
		writeToErrorLog("", "", "Hostname                 : " + hostname );	
		writeToErrorLog("", "", "FQDN                     : " + dnsHostname);	
		writeToErrorLog("", "", "IPAddresses              : " + ipaddress);	
		writeToErrorLog("", "", "DesktopExperienceEnabled : " + isDesktopExperienceEnabled);	
		writeToErrorLog("", "", "Model                    : " + model);	
		writeToErrorLog("", "", "Use JNI                  : " + EgVMAgentConfigInfo.isUseJni());
		writeToErrorLog("", "", "*****************************************************************************************");

		// Runs after isToPushData is fixed, because it chooses the helper from that flag; in PULL
		// mode the call below then blocks main in the accept loop.
		startEgInsideView(InstallDir);
		
		if (!isToPushData && !isServerSocketOpen) {
			createServerSocket();
		}
	}

	public static void setDesktopExperiencFeature(){
		try {
			// The result is treated as a list; when it has at least two entries, its first element
			// is taken as the list of output lines, and any other non-null list is scanned as it
			// is.
			ArrayList outList = EgUtilities.createInstance().getExecOutputLines("dism /english /online /get-featureinfo /featurename:DesktopExperience");
			if(outList != null && outList.size() >= 2){
				outList = (ArrayList)outList.get(0);
			}
			if(outList == null){
				outList = new ArrayList();
			}
			int outsize = outList.size();
			String line = null;
			for(int iCnt = 0 ; iCnt < outsize ; iCnt++){
				line = (String)outList.get(iCnt);
				if(line == null || line.trim().length() == 0){
					continue;
				}
				line = line.trim().toLowerCase();
				// The first non-blank line that, once lower-cased, contains both "state" and
				// "enabled" (e.g. "State : Enabled") sets the flag and ends the scan; without such
				// a line the flag keeps its previous value.
				if(line.indexOf("state") >= 0 && line.indexOf("enabled") >= 0){
					isDesktopExperienceEnabled = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts exactly one helper, chosen by isToPushData, and passes it the install directory.
	 */
	public static void startEgInsideView(String installDir){
		if(isToPushData){
			EgInsideViewPushHelper egInsideViewPushHelper = new EgInsideViewPushHelper(installDir);
			egInsideViewPushHelper.start();
		}else{
			EgInsideViewHelper egInsideViewHelper = new EgInsideViewHelper(installDir);
			egInsideViewHelper.start();
		}
	}

	public static void startToGetRemoteAgentInfo(String installDir){
		EgCheckRemoteAgent remoteAgentHelper = new EgCheckRemoteAgent(installDir);
		remoteAgentHelper.start();
	}

	/**
	 * Accepts forever. A bind failure leaves isServerSocketOpen false, and any exception ends the
	 * loop: it is written to the error log and the server socket is closed.
	 */
	public static void createServerSocket(){//PULL
		ServerSocket server = null;	 
		try
		{
			server = new ServerSocket(serverPort);
			EgInsideViewServer.isServerSocketOpen = true;
			while (true)
			{
				Socket s = server.accept();
				EgInsideViewWorker ws = null;

				System.out.println("Thread Size " + threads.size());

				// While below capacity, each connection gets a new worker in a new slot.
				if (threads.size() < workers)
				{
					ws = new EgInsideViewWorker(InstallDir,  s);
					threads.add(ws);	    	
				}
				else
				{
					// all worker slots are taken; wait until one is free and reuse it
					while(true)
					{
						boolean flag = false;

						System.out.println("Thread Size " + threads.size());
						// Scans the slots for a worker that is done or no longer alive, and
						// replaces it in place with a worker for the new socket.
						for (int i = 0; i < workers; i++)
						{
							ws = (EgInsideViewWorker)threads.get(i);

							System.out.println("WS done is " + ws.done + " for " + i);

							if (!ws.done)
								System.out.println("Command is " + ws.cmd);
							if (( ws == null) || (ws.done) || (!ws.isAlive())) {
								ws = new EgInsideViewWorker(InstallDir,  s);
								threads.set(i, ws);
								flag = true;
								break;
							}
						}

						// After a slot is reused, every finished or dead worker is removed. i and
						// size are decremented so the element shifted into the removed position is
						// checked too, and the freed room lets later connections take the branch
						// above.
						if (flag)
						{
							int i = 0;
							for (int size = threads.size(); i < size; i++)
							{
								ws = (EgInsideViewWorker)threads.get(i);

								System.out.println("WS done is " + ws.done + " for " + i);

								if (!ws.done) {
									System.out.println("WS still working on command  " + ws.cmd);
								}
								if ((ws == null) || (ws.done) || (!ws.isAlive())) {
									threads.remove(i);
									i--;
									size--;
								}
							}
							break;
						}
						try
						{
							// While all slots are busy, the accepted socket waits unassigned and
							// the slots are polled every 250 ms; no further connection is accepted
							// meanwhile.
							Thread.sleep(250L);
						}
						catch (Exception ex) {
						}
					}
				}
			}
		}
		catch (Exception e) {
			writeToErrorLog("ERROR", "[EgInsideViewServer] ", "PULL server on port " + serverPort + " stopped: " + e);
			try
			{
				if (server != null)
					server.close();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Synchronized on the class so that concurrent callers cannot interleave the size check, the
	 * rotation and the append.
	 */
	public synchronized static void writeToErrorLog(String sev, String msgCode, String errMsg) {
		PrintWriter err_log = null;
		String fileName = "";

		File egErrorFile = new File(errorLogLoc);

		// Once the log reaches 1,000,000 bytes, it is passed to EgManagerObject.fileRename with
		// the ".1" name before this write.
		if(egErrorFile.exists() && egErrorFile.length() >= 1000000L){
			EgManagerObject.fileRename(errorLogLoc,errorLogLoc+".1");
		}
		try {
			fileName = errorLogLoc;
			// The file is opened in append mode for each call and closed in finally, so no handle
			// stays open between messages.
			err_log = new PrintWriter(new FileWriter(fileName, true));
			// Each line holds the date, severity and code, followed directly by the message; with
			// an empty sev and msgCode, as in the banner lines, the date is followed by two
			// spaces.
			err_log.println(new String(new Date() + " " + sev + " " + msgCode + errMsg));
		} catch (Exception e) {
			System.err.println("writeToErrorLog: Cannot open log file ");
		} finally {
			try {
				if (err_log != null)
					err_log.close();
			} catch (Exception ee) {
			}
		}
	}

}
