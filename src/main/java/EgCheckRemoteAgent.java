/*
 * Works out how this virtual machine should reach a manager: either through a remote agent named
 * in the setup ini, or by posting its own details to a manager servlet and reading back which
 * remote agent monitors it. Each loop of run gathers the VM's IP list, nickname, host name and OS,
 * and loads manager settings from eg_managersetup.ini. At most every four hours it also refreshes
 * eg_managers.ini from the manager to learn a primary and a secondary manager. getManagerDetails
 * copies one chosen Properties set into instance fields that enableSSL and
 * connectAndGetRemoteAgentIP then read, so it must run before each connection attempt. Results go
 * to public static fields, and progress is printed and appended to logs/error_log.
 */
import com.eg.ConnectionThread;
import com.eg.EgCrypt;
import com.eg.EgInstallInfo;
import com.eg.EgManagerObject;
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Fields such as urlString, sslFlag, proxyHost and highSecurity are overwritten by each
 * getManagerDetails or downladFileFromMgr call and read by the next connection, so the order of
 * calls within one cycle matters. The loop in run has a single return, in the remote-agent branch.
 */
public class EgCheckRemoteAgent extends  Thread{
	
	public static boolean upgradeThreadStarted = false;
	public static EgCheckRemoteAgent thread = null;
	
 
    public String installDir = "";
    public String errorLogLoc= "";
    public String strManagerIniLoc="";
    public String urlString= "";  
    public String remoteAgent="";  
    public String remoteIp="";  
    public String remotePort=""; 
    /**
     * Static and set only from an isRCEnabled: line in a servlet reply; a 200 reply with no data
     * leaves the last value in place.
     */
    public static boolean isRCEnabled=false;
    private boolean isAuthenticationRequired = false;
	private String proxyUserName = null;
	private String proxyPassword = null;
	private String proxyHost = null;
	private String proxyPort =null;
	private String sslFlag = null;
	private boolean highSecurity = false;
	private ArrayList ip_list = null;
	private boolean useProxy=false;
	private String managerIP=null;
	/**
	 * These statics hold what the last exchange reported. They are filled either from the remote
	 * agent configured in eg_managersetup.ini or by setRemoteAgentInfo, and cleared to null when
	 * the servlet answers 200 with no data.
	 */
	public static String remoteAgentIpAddr=null; 
	public static String remoteAgentHostName=null; 
	/**
	 * Keeps its previous value whenever a port string fails to parse, so this default survives a
	 * missing or malformed port.
	 */
	public static int    remoteAgentPort=60010;
	public static String componentName=null;
	public static String vmName=null;
	public static String vmNickName=null;
	public static String vmIpAddress=null;
	public static String vmOS=null;
	private String vmHostName=null;
	/**
	 * Zero means no successful download yet, so the first cycle always passes the four-hour check
	 * in run and tries a download.
	 */
	private long lastMgrIniDownloadTime=0L;
	/**
	 * 14,400,000 ms is four hours (14,400,000 / 3,600,000).
	 */
	private long mgrIniDownloadTime=14400000L;
	private String egManagersFile="";
	/**
	 * Set true only when eg_managers.ini has a SECONDARY entry; run tries the secondary manager
	 * only when this is true and secondaryMgrDetails is non-empty.
	 */
	private boolean isToReportClusterManager =false;
	/**
	 * Null or empty means run must reload it. run clears it each cycle when no remote agent is
	 * configured, so a cluster-derived primary is used only in the cycle whose download succeeded.
	 */
	private Properties primaryMgrDetails=null;
	private Properties secondaryMgrDetails=null;
	
	/**
	 * Derives the log, setup-ini and managers-ini paths from dir, for example dir D gives
	 * D/lib/eg_managersetup.ini; nothing is opened here.
	 */
	public EgCheckRemoteAgent(String dir) {
		installDir = dir;
        errorLogLoc= installDir + "/logs/error_log";
        strManagerIniLoc = installDir + "/lib/eg_managersetup.ini";
        egManagersFile= installDir + "/lib/eg_managers.ini";
	}
     
	@Override
    public void run() {
		// Sent as the File= token of the download request; because it is non-null,
		// downladFileFromMgr also reports success on a non-200 answer.
		String downloadURL = "/manager/config/eg_managers.ini";
		long now = 0;
	 
        while (true) { 
			// The configured interval is floored at 300,000 ms (five minutes), so a smaller or
			// zero setting still waits about five minutes, spread randomly by threadSleep.
			long sleepTime = EgVMAgentConfigInfo.getTimeToCheckManagerConnection();
			
			if (sleepTime < 300000L) {
				sleepTime = 300000L;
			}

			// Remembered so the connection-failure branch can tell whether a failed download
			// already shortened this cycle's sleep.
			long original_sleepTime = sleepTime;
			
			// The VM facts are gathered again every cycle, so address or nickname changes reach
			// the next servlet post; this call also rewrites the static vmIpAddress.
			ip_list = getIpAddressesOfVM();
			
			vmNickName = readNickNameFromFile();
			vmHostName = getHostNameOfVM();
			vmOS = getOperatingSystemOfVm();
			
			System.out.println("**************************** VMAGENT PUSH MODEL INFORMATION *******************************");
			System.out.println("Component Name           : " + vmNickName);
			System.out.println("VM Name                  : " + vmHostName);
			System.out.println("VM Operating System      : " + vmOS);
			System.out.println("VM IP Lists              : " + ip_list);
			
			writeToErrorLog("","","***************************** VMAGENT PUSH MODEL INFORMATION ****************************");
			writeToErrorLog("","","Component Name           : " + vmNickName);
			writeToErrorLog("","","VM Name                  : " + vmHostName);
			writeToErrorLog("","","VM Operating System      : " + vmOS);
			if(ip_list != null){
				writeToErrorLog("","","VM IP Lists              : " + ip_list.toString());
			}
			
			// On the first cycle, or after the previous cycle cleared it, the setup ini is read to
			// see whether a remote agent is configured.
			if(primaryMgrDetails == null || primaryMgrDetails.size() ==0) {
				primaryMgrDetails =EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
			}
			
			
			if(primaryMgrDetails!=null && primaryMgrDetails.size()>0) {
				getManagerDetails(primaryMgrDetails);
				
				System.out.println("VM Agent through Agent   : " + remoteAgent);
				writeToErrorLog("","","VM Agent through Agent   : " + remoteAgent);
				
				 // getManagerDetails leaves remoteAgent unchanged when the key is absent, so a
				 // value from an earlier Properties set can decide this branch.
				 if(remoteAgent.equalsIgnoreCase("true")){
					 remoteAgentIpAddr=remoteIp;
					 remoteAgentHostName=remoteIp;
					 componentName=vmNickName;
					 vmName=vmHostName;
					 
					 try{
						 remoteAgentPort=Integer.parseInt(remotePort);
					 }catch(Exception e) {}

					System.out.println("Remote Agent IP Address  : " + remoteAgentIpAddr);
					System.out.println("Remote Agent Host Name   : " + remoteAgentHostName);
					System.out.println("Remote Agent Port No     : " + remoteAgentPort);
					
					writeToErrorLog("","","Remote Agent IP Address  : " + remoteAgentIpAddr);
					writeToErrorLog("","","Remote Agent Host Name   : " + remoteAgentHostName);
					writeToErrorLog("","","Remote Agent Port No     : " + remoteAgentPort);
					System.out.println("********************************************************************************************");
					writeToErrorLog("","","*****************************************************************************************");
					// After one sleep run returns and the thread ends, so these published values
					// are not refreshed again by this instance.
					threadSleep(original_sleepTime);
					return;
				 }else {
						// Cleared so the download and reload steps below rebuild the primary
						// details for this cycle.
						primaryMgrDetails=null;
				}
			}
			if(primaryMgrDetails==null || primaryMgrDetails.size()==0) {
				
				now=System.currentTimeMillis() ;
				System.out.println("[EgCheckRemoteAgent] "+now+" "+lastMgrIniDownloadTime+" Diff "+(now-lastMgrIniDownloadTime)+" "+mgrIniDownloadTime);
				// Example: with the last success at 0, the difference far exceeds 14,400,000 and a
				// download is tried; a cycle within four hours of a success skips it.
				if((now-lastMgrIniDownloadTime)>=mgrIniDownloadTime) {
					System.out.println(new Date() + " [EgCheckRemoteAgent] to download ....");
					// Besides downloading, this call sets urlString, sslFlag, useProxy, proxy
					// fields and managerIP from eg_managersetup.ini and may call enableSSL.
					boolean ret=downladFileFromMgr(downloadURL,egManagersFile,ip_list);
					System.out.println(new Date() + " [EgCheckRemoteAgent] manager ini downloaded = "+ret);
					if(ret) {
						// The timestamp moves only on success, so a failed download is retried on
						// the next cycle instead of four hours later.
						CheckAndGetClusterManagerDetails();
						lastMgrIniDownloadTime=now;
					}else {
						// Example: a 900,000 ms interval becomes 450,000; a 400,000 ms interval
						// would halve to 200,000 and is raised back to the 300,000 floor.
						long interval = sleepTime/2;
						if (interval < 300000L) {
							interval = 300000L;
						}
						sleepTime =interval;
					}	
				}
				
			}
			
			// Reached when no download was due, the download failed, or cluster parsing left
			// nothing; the setup ini then serves as the primary manager.
			if(primaryMgrDetails==null || primaryMgrDetails.size()==0) {
				primaryMgrDetails =EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
				System.out.println("Primary Manager Details  : " + primaryMgrDetails);
				
				if(primaryMgrDetails!=null){
					writeToErrorLog("","","Primary Manager Details  : " + primaryMgrDetails.toString());
				}
			 }
			
			
			if(primaryMgrDetails!=null && primaryMgrDetails.size()>0) {
				getManagerDetails(primaryMgrDetails);
				   
				// getManagerDetails must run first because this call reads urlString, useProxy,
				// proxyHost and proxyPort set there.
				boolean connectionStatus=connectAndGetRemoteAgentIP();
				
				if(connectionStatus){
					String mgrType="Primary Manager Connected";
					System.out.println("Manager                  : " + mgrType);
					writeToErrorLog("","","Manager                  : " + mgrType);
				}
				  
				if(!connectionStatus) {
					// Tried once per cycle and only after the primary fails; getManagerDetails
					// swaps in the secondary's connection fields, which stay until the next cycle.
					if(isToReportClusterManager && (secondaryMgrDetails!=null && secondaryMgrDetails.size()>0)) {
						getManagerDetails(secondaryMgrDetails);
						connectionStatus=connectAndGetRemoteAgentIP();
						
						if(connectionStatus){
							String mgrType="Secondary Manager Connected";
							System.out.println("Manager                  : " + mgrType);
							writeToErrorLog("","","Manager                  : " + mgrType);
						}
					}
				}
				
				if(!connectionStatus) {
					// retry sooner, but only halve once per cycle
					if(sleepTime  == original_sleepTime) {
						// Example: an original 600,000 ms interval already halved to 300,000 by a
						// failed download no longer equals the original, so a connection failure
						// leaves it at 300,000.
						long interval = sleepTime/2;
						if (interval < 300000L) {
							interval = 300000L;
						}
						sleepTime =interval;
					}
				}
				System.out.println("Remote Control Enabled   : " + isRCEnabled);
				writeToErrorLog("","","Remote Control Enabled   : " + isRCEnabled);
				System.out.println("********************************************************************************************");
				writeToErrorLog("","","*****************************************************************************************");
				System.out.println(new Date() + " EgCheckRemoteAgent to sleep2 for " + sleepTime);
				// Both the connected and failed paths end here, and threadSleep randomizes the
				// actual wait around sleepTime.
				threadSleep(sleepTime);
				System.out.println(new Date() + " EgCheckRemoteAgent after sleep2 for " + sleepTime);
				continue;
			}else {
				writeToErrorLog("INFO","EgCheckRemoteAgent" + " thread going to be sleep/suspend.....","");
				System.out.println(new Date() + " EgCheckRemoteAgent to sleep for " + sleepTime);
				// Reached only when neither the setup ini nor the cluster file yielded manager
				// details, so no connection is attempted this cycle.
				threadSleep(sleepTime);
				System.out.println(new Date() + " EgCheckRemoteAgent after sleep for " + sleepTime);
			} 
		}
	}
	
	/**
	 * Posts the VM's IP list, nickname, OS and host name to the servlet under urlString and, on a
	 * 200 reply, passes the returned lines to setRemoteAgentInfo. Returns true for any 200 reply,
	 * even one with no data, and false for a malformed URL, a non-200 code, a one-hour timeout or
	 * any exception.
	 */
	public boolean connectAndGetRemoteAgentIP()
	{
		HttpURLConnection httpcon = null;
		URL url = null;
		
		// Runs before the URL is opened so any default SSL factory it installs is in place when
		// the connection is created; enableSSL still checks sslFlag itself.
		if(urlString.toLowerCase().startsWith("https:")){
			enableSSL();
		}
		
		try {
			url = new URL(urlString+"/com.eg.vCloudDiscoveryServlet");
		}catch (MalformedURLException me)
        {
            me.printStackTrace();
            return false;
        }
		
		try {
			if(useProxy)
			{
				// A missing or unparsable proxyPort leaves port 0 in the proxy address.
				int portNumber = 0;
				try{
					if(proxyPort != null)
						portNumber = Integer.parseInt(proxyPort.trim());	
				}catch(Exception e){};
				
				InetSocketAddress proxyaddr = new InetSocketAddress(proxyHost, portNumber);
			    Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyaddr);
			    httpcon = (HttpURLConnection) url.openConnection(proxy);
			}else{
			    httpcon = (HttpURLConnection) url.openConnection();
			}
			
			httpcon.setRequestMethod("POST"); 
			httpcon.setDoOutput(true);
			httpcon.setDoInput(true);
			httpcon.setRequestProperty("content-type", "text/html;charset=UTF-8");
			httpcon.setRequestProperty("Content-length", "" + 0);
			
			// ConnectionThread receives these four values in this order, so reordering them
			// changes what is sent.
			ArrayList appendTokens = new ArrayList();
			appendTokens.add(ip_list);
			appendTokens.add(vmNickName);
			appendTokens.add(vmOS);
			appendTokens.add(vmHostName);
			ConnectionThread con = new ConnectionThread(httpcon,true,null,false,null,appendTokens,true);			
			System.out.println("URL                      : " + url.toString() + " connected");
			writeToErrorLog("","","URL                      : " + url.toString() + " connected");
			int servicesRespCode = 0;
			ArrayList generalRespData = null;
			
			// Waits up to one hour for the ConnectionThread; on timeout the code stays 0 and
			// counts as a failure below.
			if (checkForTimeout(con))
			{
				servicesRespCode = con.code;
				generalRespData = con.data;
			}
			 
            httpcon.disconnect();
            
            // The connection is already disconnected here, so each return after the request has
            // released it.
            if (servicesRespCode != 200)
				return false;
			
			if( generalRespData != null &&  generalRespData.size()>0)
				setRemoteAgentInfo(generalRespData);
			else
			{
				// A 200 reply with no lines clears these four statics; remoteAgentPort and
				// isRCEnabled keep their last values.
				remoteAgentIpAddr=null;
				remoteAgentHostName=null;
				componentName=null;
				vmName=null;
			}
			return true;
		}catch (IOException e) {
			writeToErrorLog("INFO","IOException",e.toString());
			e.printStackTrace();
			return false;
		}catch (Exception e) {
			writeToErrorLog("INFO","Exception",e.toString());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes the proxy host and port into JVM-wide system properties, using the https.* keys
	 * whenever sslFlag is non-null and not exactly "false", otherwise proxySet, proxyHost and
	 * proxyPort. Returns true once the three puts succeed; on an exception it restores the values
	 * read beforehand and returns false. Example: sslFlag "FALSE" differs from "false", so it
	 * takes the https branch.
	 */
	public boolean setProxy(String host, String port) {

		boolean r = false;

		if(sslFlag != null && !sslFlag.equals("false"))
		{
			String httpProxyStr = null;
			String httpProxyHostStr = null;
			String httpProxyPortStr = null;
			try {
				httpProxyHostStr = (String)System.getProperties().get("https.proxyHost");
				httpProxyPortStr = (String)System.getProperties().get("https.proxyPort");
				httpProxyStr = (String)System.getProperties().get("https.proxySet");
			}catch (Exception eg1) { 
				eg1.printStackTrace(); 
			}
	
			try {
				System.getProperties().put("https.proxySet", "true");
				System.getProperties().put("https.proxyHost", host);
				System.getProperties().put("https.proxyPort", port);
				
				r = true;
			}catch (Exception ex1) {
				r = false;
				ex1.printStackTrace();
				// The saved values may be null when these properties were never set before.
				System.getProperties().put("https.proxySet", httpProxyStr);
				System.getProperties().put("https.proxyHost", httpProxyHostStr);
				System.getProperties().put("https.proxyPort", httpProxyPortStr);
			}
		}
		else
		{
			String httpProxyStr = null;
			String httpProxyHostStr = null;
			String httpProxyPortStr = null;
			
			try {
				httpProxyStr = (String)System.getProperties().get("proxySet");
				httpProxyHostStr = (String)System.getProperties().get("proxyHost");
				httpProxyPortStr = (String)System.getProperties().get("proxyPort");
			}catch (Exception eg1) { 
				eg1.printStackTrace(); 
			}
			
			try {
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", host);
				System.getProperties().put("proxyPort", port);
				r = true;
			}catch (Exception ex) {
				r = false;
				ex.printStackTrace();
				System.getProperties().put("proxySet", httpProxyStr);
				System.getProperties().put("proxyHost", httpProxyHostStr);
				System.getProperties().put("proxyPort", httpProxyPortStr);
			}
		}
		return (r);

	}
	
	/**
	 * Acts only when sslFlag is "true" or "yes" in any case; any other value, including null,
	 * leaves SSL settings untouched. With highSecurity false it also replaces the default SSL
	 * socket factory and hostname verifier for every later HttpsURLConnection in the JVM, so
	 * highSecurity must be set before calling.
	 */
	private void enableSSL()
  	{
		if(sslFlag!=null &&(sslFlag.equalsIgnoreCase("true") || sslFlag.equalsIgnoreCase("yes")))
	 	{
			EgVmagentSSL.getInstance();
			EgVmagentSSL.enableSSL();
			
			if(!highSecurity)
			{
				try
				{
		        	MyX509TrustManager mytm = new MyX509TrustManager();
		        	KeyManager[] kms = null;
		        	TrustManager[] trustAllCerts = new TrustManager[]{mytm};
		        	SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(kms,trustAllCerts, new SecureRandom());
					HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
					HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier() );
			    	
				}catch(Exception e)
				{
					// On failure the earlier defaults stay in place and connections proceed with
					// them.
					e.printStackTrace();
				}
			}
		}
  	}
	
	/**
	 * Appends one line per call, opening and closing the file each time; synchronized so rotation
	 * and appends from callers sharing this instance do not interleave. The line is the date, cat
	 * and msg separated by spaces, followed directly by info, so run passes empty cat and msg to
	 * log plain text.
	 */
	private synchronized void writeToErrorLog(String cat, String msg, String info)
	{
		PrintWriter pw = null;

		String encoding = "";
		File errorLogFile=new File(errorLogLoc);
		
		// Once the log reaches 1,000,000 bytes it is renamed to error_log.1 and this write starts
		// a fresh file.
		if(errorLogFile.exists() && errorLogFile.length()>=1000000){
			EgManagerObject.fileRename(errorLogLoc,errorLogLoc+".1");
		}
		
		try {   
			pw = new PrintWriter(new FileWriter(errorLogLoc, true));
			pw.println(new String(new String((new Date()) + " " + cat + " " + msg + info)));
			return;
		}catch (Exception e) {
			// A write failure is reported on standard error only; callers are not told.
			System.err.println("writeToErrorLog: Cannot open log file "  );
		}finally {
			try {
				if (pw != null)
					pw.close();
				pw = null;
			}catch (Exception e) {}
		}
	}
	
	// sleeps a random 65% to 135% of the given time
	public void threadSleep(long slptime)
    {
        try
        {
            // Example: with slptime 300,000, a random 0.5 gives 0.65 + 0.70 × 0.5 = 1.0 and a
            // 300,000 ms sleep, while 0.0 gives 195,000 ms. An interrupt ends the sleep early and
            // is swallowed.
            double rand = Math.random();
            double constMultipier = 0.65D;
            double multiplier =  constMultipier  + (1.35D - constMultipier) * rand;
            long actualSleepTime = Math.round(multiplier * slptime);
            Thread.currentThread().sleep(actualSleepTime);
        }
        catch(Exception e) { }
    }
	
	/**
	 * Returns the local host name, or null if the lookup fails.
	 */
	public String getHostNameOfVM(){
		String vmhost= null;
		
		try {
			vmhost = InetAddress.getLocalHost().getHostName();
			return vmhost;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vmhost;
	}
	
	/**
	 * Runs ipdetails.vbs through cmd.exe and cscript and takes the text after the first colon on
	 * each output line containing "IP Address". If that yields nothing it runs eg_osinfo.exe and
	 * takes the part after "=" on such lines. Duplicates are dropped, first-seen order is kept,
	 * and the static vmIpAddress becomes the same addresses joined by commas. Returns null when
	 * the first command gives no usable output.
	 */
	public ArrayList getIpAddressesOfVM() {

		ArrayList sIP_list = null;
		String tmpStrIP = null;
		vmIpAddress=null;
		String eg_home 	= installDir;
		String command = "cmd.exe /c cscript.exe "+eg_home+"/bin/ipdetails.vbs //NOLOGO";
		EgUtilities u = EgUtilities.createInstance();
		ArrayList retV = u.getExecOutputLines(command);

		// getExecOutputLines must return at least two entries; only the first, the list of output
		// lines, is used.
		if (retV != null && retV.size()>=2)
		{
			ArrayList retOutputLines = (ArrayList) retV.get(0);
	
			if (retOutputLines != null)
			{
				int len = retOutputLines.size();
				sIP_list = new ArrayList();
				String IP_STR = "IP Address";
				
				if(IP_STR != null)
				{		
					for	(int i=0; i<len; i++)
					{
						String tmpS = (String) retOutputLines.get(i);
						
						if (tmpS.indexOf(IP_STR) >= 0)
						{
							int idx = tmpS.indexOf(":");
								
							if (idx >= 0)
							{
								// Example: "IP Address: X" yields "X" after trimming; a matching
								// line without a colon is skipped.
								tmpStrIP = tmpS.substring(idx+1).trim();
								System.err.println("Adding " + tmpStrIP);
								if(sIP_list.indexOf(tmpStrIP)<0){
									sIP_list.add(tmpStrIP);
									if((tmpStrIP != null) && ((vmIpAddress == null) || (vmIpAddress.length() < 0)))
									{
										vmIpAddress = tmpStrIP;
									}else{
										vmIpAddress += "," + tmpStrIP ;
									}
								}
							}
						}
						
					}
					
					
					// The fallback runs only when the script found no address; its lines must
					// split on "=" into exactly two parts, so a value containing another "=" is
					// skipped.
					if(vmIpAddress == null || vmIpAddress.length() == 0){
						command = eg_home+"/bin/eg_osinfo.exe";
						retV = u.getExecOutputLines(command);
			
						if (retV != null && retV.size()>=2)
						{ 
							retOutputLines = (ArrayList) retV.get(0);
							
							if (retOutputLines != null)
							{
								len = retOutputLines.size();
			
								for	(int i=0; i<len; i++)
								{
									String tmpS = (String) retOutputLines.get(i);
									
									if(tmpS.indexOf("IP Address") >  -1) 
									{
										String custom[] = tmpS.split("=");
			
										if( custom != null && custom.length == 2)
										{
											tmpStrIP = custom[1].trim();
											
											if(sIP_list.indexOf(tmpStrIP) < 0){
												
												sIP_list.add(tmpStrIP);
												
												if((tmpStrIP != null) && ((vmIpAddress == null) || (vmIpAddress.length() < 0)))
												{
													vmIpAddress = tmpStrIP;
												}else{
													vmIpAddress += "," + tmpStrIP ;
												}
												
											}
										}
									}
								}
							}
						}
					}
				}
			}			
		}
		return sIP_list;
	}
	
	/**
	 * On hosts whose os.name contains "windows 11" in any case it runs os-info.vbs, reads the
	 * first trimmed line starting with "Name:", and takes the text between the colon and the first
	 * "|"; when that gives nothing it returns os.name itself. Other hosts use the value after "="
	 * on the first eg_osinfo.exe line containing "OS Name=", or an empty string.
	 */
	private String getOperatingSystemOfVm() {
		
		EgUtilities u = EgUtilities.createInstance();
		String osName = System.getProperty("os.name");
		String command = "";
		ArrayList retVect = new ArrayList();
		
		if(osName != null && osName.toLowerCase().indexOf("windows 11") > -1)
		{
			osName = osName.trim();
		
			command = "cscript.exe " +installDir + "/bin/os-info.vbs";
			retVect = u.getExecOutputLines(command);
			
			if (retVect != null && retVect.size()>=2)
			{  
				ArrayList outputLines = (ArrayList) retVect.get(0);
				
				if(outputLines != null)
				{
					int vectLen = outputLines.size();
					
					for(int i = 0; i < vectLen; i++)
					{
						String temp = (String)outputLines.get(i);
						
						if(temp != null && temp.trim().length()!=0)
						{
							temp = temp.trim();
							if(temp.startsWith("Name:"))
							{
								int start = temp.indexOf(":");
								int end = temp.indexOf("|");
								
								if(end > start)
								{
									// A name starting with the prefix checked on the next line has
									// those nine characters cut and is trimmed; an empty result
									// falls back to os.name.
									String name = temp.substring(start + 1, end).trim();			
									
									if(name.toLowerCase().startsWith("microsoft"))
										name = name.substring(9);
									
									name = name.trim();		
									if(name.length() > 0)
										return name;
								}
								 
								// Only the first Name: line is examined; without a "|" after the
								// colon, os.name is returned without reading further lines.
								return osName;
								
							}
						}
					}
				}
			}
			return osName;
		}
		
		
		// Reached only for hosts whose os.name lacks "windows 11".
		command = installDir + "/bin/eg_osinfo.exe";  
		retVect = u.getExecOutputLines(command);
		String empty = "";
		
		if (retVect != null && retVect.size()>=2)
		{
			ArrayList retOutputLines = (ArrayList) retVect.get(0);
			String OS_NAME_STR = "OS Name=";
			
			if (retOutputLines != null)
			{
				int len = retOutputLines.size();
	
				for (int i=0; i<len; i++)
				{			
					String currentLine = (String) retOutputLines.get(i);
					
					// The value is everything after the first "=", trimmed; the first matching
					// line wins.
					if (currentLine.indexOf(OS_NAME_STR) >= 0)
					{
						int idx = currentLine.indexOf("=");
							
						if (idx >= 0)
						{
							return currentLine.substring(idx+1).trim();
						}
					}
				}
			}
		}
		return empty;
	}
	 
	/**
	 * Polls con.done every 250 ms for up to 3,600,000 ms (one hour) and returns true once the
	 * ConnectionThread reports done. On timeout it interrupts and stops that thread and returns
	 * false, and callers then skip con.code and con.data. It blocks the caller, so an unanswered
	 * request holds run for up to an hour.
	 */
	private static boolean checkForTimeout(ConnectionThread con)
	{
		long totalTimeout = 3600000L;
		long currTimeout = 0;
		long sleepStep = 250L;
		
		while(true){
			suspendForPeriod(sleepStep);
			// done is checked only after each sleep, so even an instantly finished request costs
			// at least 250 ms.
			if (con.done){
				return true;
			}
			currTimeout += sleepStep;
			if (currTimeout >= totalTimeout){
				con.interrupt();
				Thread.currentThread().yield();
				con.stop();
				return false;
			}
			// Trims the last step so the total wait does not pass totalTimeout when it is not a
			// multiple of sleepStep.
			if (totalTimeout-currTimeout < sleepStep){
				sleepStep = totalTimeout-currTimeout;
			}
		}       
	}
	
	private static void suspendForPeriod(long delay){
		try{
			Thread.currentThread().sleep(delay);
		}catch(InterruptedException e){}
	}
	
	/**
	 * Matches each reply line against known prefixes and stores the text after the prefix in the
	 * static fields; the length checks need at least one character after it, so "VMName:" alone
	 * leaves vmName unchanged. Unknown lines are ignored, and a later line with the same prefix
	 * overwrites an earlier one.
	 */
	public void setRemoteAgentInfo(ArrayList generalRespData) 
	{
		int len = generalRespData.size();
		
		for(int i = 0;i<len;i++) 
		{
			String data = (String)generalRespData.get(i);
			
			if(data == null || data.length() == 0)
				continue;
			else if(data.startsWith("RemoteAgentIP:") && data.length()>14)
			{
				remoteAgentIpAddr=data.substring(14);
			}
			else if(data.startsWith("RemoteAgentHostName:") && data.length()>20)
			{
				remoteAgentHostName=data.substring(20);
			}
			else if(data.startsWith("RemoteAgentPort:") && data.length()>16)
			{
				String tempPort=data.substring(16);
				try{
					 // Example: "RemoteAgentPort:60011" sets 60011, while "RemoteAgentPort:abc"
					 // fails to parse and keeps the previous port.
					 remoteAgentPort=Integer.parseInt(tempPort);
				 }catch(Exception e) {};
				
			}
			else if(data.startsWith("ComponnetName:") && data.length()>14)
			{
				// Matched exactly as spelled here, so the reply must use the same spelling.
				componentName=data.substring(14);
			}
			else if(data.startsWith("VMName:") && data.length()>7)
			{
				vmName=data.substring(7);
			}
			else if(data.startsWith("isRCEnabled:") && data.length()>12)
			{
				// parseBoolean is true only for "true" in any case; any other text sets false.
				isRCEnabled=Boolean.parseBoolean(data.substring(12));
			}
		}
		
		// Uses the host name read in run when no name is known; a vmName left from an earlier
		// reply is kept, since the loop only overwrites it.
		if((vmName == null || vmName.length()<=0) && (vmHostName!=null && vmHostName.length()>0)){
			vmName=vmHostName;
		}
	}
	
	/**
	 * Fetches the file named by downloadURL from the com.eg.download endpoint and installs it at
	 * fileName only when the content differs. Connection settings are read from
	 * eg_managersetup.ini into the instance fields, so later code in the same cycle sees them.
	 * Returns false on timeout, empty reply, temp-file or write errors, or a failed comparison;
	 * true when the file was replaced or unchanged, when a non-null downloadURL got a non-200
	 * reply, or when the request part throws.
	 */
	public boolean downladFileFromMgr(String downloadURL,String fileName,ArrayList ip_list) {
		
		// The directory comes from EgInstallInfo, not the installDir field, so the temp file goes
		// to that directory's lib folder.
		String installDir = EgInstallInfo.getInstallDir();  
		String strTempFile="";
		String path = installDir + "/lib/";
		File fObj = null;
		String localFileName= strTempFile ;
		String strIpAddress = "";
		String strHostName = EgInstallInfo.getHostName();
		String strLabel = "~#";
        String fieldDelimiter = "^";
        String AESencrypt="AESencrypt=false";
        Properties mgrProp=new Properties();
		FileInputStream fis =null; 
        try
		{  
	    	// A missing or unreadable setup ini leaves mgrProp empty, and urlString becomes null
	    	// below.
	    	fis =  new FileInputStream(strManagerIniLoc); 			  
	    	if(fis != null)
	    	{
	    		mgrProp.load(fis);  
	    		fis.close();
	        }
		}catch(Exception e)
		{
			try{
				if(fis != null) fis.close();
			}catch(Exception e2) {}
			
			System.out.println("Error in EgCheckRemoteAgent = " + e);
		}    
         
		HttpURLConnection httpcon = null;
		URL url = null;
		PrintWriter pw = null;
		String digist = null;
		int len1= 0;
		// Example: ip_list [A, B] with host H gives "~#A^B^H"; with no host name the last part is
		// a single space. An empty or null list leaves strIpAddress empty and the digest null.
		if (ip_list != null && ip_list.size() >0)
		{
			len1 = ip_list.size();

			for (int i=0; i < len1; i++)
			{
				 String tmp = (String) ip_list.get(i);

				 if (i == len1-1)
				 {
					strIpAddress += tmp;
				 }else{
					strIpAddress += tmp + fieldDelimiter;
				 }
			}

			if (strHostName != null && !strHostName.equals("")){
				strIpAddress += fieldDelimiter + strHostName;
			}else{
				strIpAddress += fieldDelimiter + " ";
			}
			strIpAddress = strLabel + strIpAddress;
			// The digest is built from the first IP only.
			digist = generateMD((String)ip_list.get(0));  
		}
		
		try {
			
			urlString = mgrProp.getProperty("url");
			String isProxySet= mgrProp.getProperty("ProxySet");  
			// ProxySet "true" or "yes" in any case turns the proxy on; nothing here turns it off
			// again.
			if(isProxySet != null && (isProxySet.equalsIgnoreCase("true") || isProxySet.equalsIgnoreCase("yes") ) ){
				useProxy=true;
			}
			boolean IsProxyAuth = false;

			if (useProxy)
			{ 
				proxyHost=mgrProp.getProperty("proxyHost");
				proxyPort=mgrProp.getProperty("proxyPort");
				proxyUserName = mgrProp.getProperty("proxyUserName");
				proxyPassword = mgrProp.getProperty("proxyPassword");
				if ((proxyUserName != null) && (proxyPassword != null))
				{
					IsProxyAuth = true;
				}else{
					IsProxyAuth = false;
				}
			}
			
			// Replaces the JVM-wide default Authenticator, so these credentials answer every later
			// authentication request.
			if (IsProxyAuth)
				isAuthenticateProxy(proxyUserName, proxyPassword);
			
			 
			sslFlag = mgrProp.getProperty("isSSL");
			// Runs before HighSecurity is read below, so it uses the highSecurity value left by
			// the previous getManagerDetails or download call.
			enableSSL(); 
			
			String hSecurity= mgrProp.getProperty("HighSecurity") ;
			managerIP= mgrProp.getProperty("ManagerIP") ;
			// AES encryption is always requested as false, and the gzip flag comes from the static
			// ConnectionThread.useGzip.
			url = new URL(urlString +"/" + "com.eg.download" + "?hostname=" + strHostName + "&" + AESencrypt+ "&gzip=" + ConnectionThread.useGzip);			
			System.out.println(" url = " + url );
			
			if(hSecurity!=null && hSecurity.equalsIgnoreCase("true")){  
				highSecurity=true;
			}else{
				highSecurity = false;
			} 
			
			
			try{
				if(useProxy)
				{
					int portNumber = 0;
					try{
						if(proxyPort != null)
							portNumber = Integer.parseInt(proxyPort.trim());	
					}catch(Exception e){};
					
					InetSocketAddress proxyaddr = new InetSocketAddress(proxyHost, portNumber);
				    Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyaddr);
				    httpcon = (HttpURLConnection) url.openConnection(proxy);
			    }else{
			    	httpcon = (HttpURLConnection) url.openConnection();
			    }
				 
			}catch(UnknownHostException e)
			{
				System.out.println("------------------- Not Valid URL -------------------");
			}			
			
			httpcon.setRequestMethod("POST"); 
			httpcon.setDoOutput(true);
			httpcon.setDoInput(true);
			httpcon.setRequestProperty("content-type", "text/html;charset=UTF-8");
			ArrayList appendTokens = new ArrayList();
			
			appendTokens.add("Ip=" + strIpAddress);
	        appendTokens.add("File=" + downloadURL);
	        appendTokens.add(digist);
			
			// Tokens go in the order Ip, File, digest.
			ConnectionThread con = new ConnectionThread(httpcon,false,appendTokens);
			
			
			ArrayList mngrRespData = null;
			int servicesRespCode = 0;
            
			// A timeout leaves response false, which returns false below after disconnecting.
			boolean response =  checkForTimeout(con);
			 
			if(response ==true) {
				servicesRespCode = con.code;
				mngrRespData = con.data;
			}
			
			con =null;
            httpcon.disconnect();
            httpcon= null;
            
            if(response==false)
			{
				System.out.println("URL Connection timed out");
				return false;
			}
            
			// With run's non-null downloadURL a non-200 reply returns true, so run records a
			// successful download and parses whatever eg_managers.ini is already on disk.
			if (servicesRespCode != 200)
			{
				if(downloadURL != null){
					System.out.println("File was not found in the manager side, Please check it");
					return true;
				}else{
					System.out.println("URL Connection returned bad responseError Code "+ servicesRespCode);
					return false;
				}
			}
			 
			if(mngrRespData == null || mngrRespData.size()==0){
				System.out.println("No data has been receieved so return");
				return false;
			}

			File parentFile = new File(path);

			try
			{
				// Writing to a uniquely named temp file in lib first keeps fileName untouched
				// until the comparison below decides to replace it.
				fObj = File.createTempFile("Eg_a_", ".ini", parentFile);
				localFileName = fObj.getAbsolutePath();
				
				pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fObj),"UTF-8"));
					
			}catch(Exception e)
			{
				System.out.println("Cannot open output file");
				e.printStackTrace();
				if(pw!=null){
					pw.close();
				}
				
				if(fObj != null)
				{
					try{
						fObj.delete();
					}catch(Exception e2) 
					{}
				}
				return false;
			}
			
			int len = mngrRespData.size();

			// the first line of the response is skipped
			for (int i = 1; i < len; i++)
			{
				// Example: a three-line reply writes only its second and third lines, and a
				// one-line reply produces an empty temp file.
				String str = (String) mngrRespData.get(i);
				pw.println(str);
				
				// checkError flushes and reports any earlier write failure, which aborts and
				// deletes the partial temp file.
				if (pw.checkError())
				{
					pw.close();
					
					try{
						fObj.delete();
					}catch(Exception e2) 
					{}
					
					return false;
				}
			}
			
			if(pw!=null){
				pw.close();
			}
			
			// If fileName does not exist yet its length reads as 0, so any non-empty download
			// differs, gets 1 and is renamed into place.
			int ret = diffFile(localFileName,fileName);
		
			if(ret==1) {
				EgInstallInfo.fileRename(localFileName,fileName);
				return true;
			}else if(ret==0) {
				try{
					fObj.delete();
				}catch(Exception e2) 
				{}
				return true;
			}else if(ret < 0) {
				try{
					fObj.delete();
				}catch(Exception e2) 
				{}
				return false;
			}
				return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * The Authenticator answers every request with the given user and password; proxyPass must be
	 * non-null or the callback throws when asked.
	 */
	private void isAuthenticateProxy(final String proxyUser, final String proxyPass){
		
		Authenticator.setDefault
		(
		   new Authenticator() 
		   {
			   @Override
			   protected PasswordAuthentication getPasswordAuthentication() 
			   {
					   return new PasswordAuthentication
					   (
							   proxyUser, proxyPass.toCharArray()
					   );
		       }
		   }
		);
	}
	
	/**
	 * Returns 1 when the files differ in length or any line, 0 when every line matches and both
	 * end together, and -1 on any read error. Lengths are compared first, so files of different
	 * size return 1 without being opened.
	 */
	public int diffFile(String firstPath, String secondPath) {
		
		BufferedReader fr1 = null;
		BufferedReader fr2 = null;

		String line1 = "";
		String line2 = "";

		try {

			File file1 = new File(firstPath);
			File file2 = new File(secondPath);

			if (file1 == null && file2 != null) {
				return 1;

			} else if (file1 != null && file2 == null) {
				return 1;

			} else if (file1 == null && file2 == null) {
				return 0;

			}

			if (file1.length() != file2.length())
				return 1;

			fr1 = new BufferedReader(new FileReader(file1));
			fr2 = new BufferedReader(new FileReader(file2));

			// The && stops reading the second file once the first is exhausted, which is why the
			// second is read once more below.
			while ((line1 = fr1.readLine()) != null
					&& (line2 = fr2.readLine()) != null) {

				if (!line1.equals(line2)) {
					fr1.close();
					fr2.close();
					return 1;
				}

			}

			// When the first file ends, one more read of the second decides: null means both ended
			// together (0), anything else means the second is longer (1).
			if (line1 == null) {
				fr1.close();

				if ((line1 = fr2.readLine()) == null) {
					fr2.close();
					return 0;
				} else {
					fr2.close();
					return 1;
				}
			} else {
				fr1.close();
				fr2.close();
				return 1;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				fr1.close();
			} catch (Exception ex1) {
			}

			try {
				fr2.close();
			} catch (Exception ex1) {
			}

			// Either reader may still be null here; the empty catches absorb that.
			return -1;
		}
	}
	
	/**
	 * Hashes a fixed prefix, a colon and ipAddress with MD5, using the platform default charset,
	 * and renders each signed digest byte in decimal followed by "**". Example: bytes 12 and -5
	 * render as "12**-5**". If MD5 is unavailable the unhashed prefixed string is returned.
	 */
	public String generateMD(String ipAddress) {

		String stringToDigist = "egurkha";
		stringToDigist = stringToDigist + ":" + ipAddress;
		byte[] buffer = stringToDigist.getBytes();

		MessageDigest messagedigest = null;
		try{
			messagedigest = MessageDigest.getInstance("MD5");
		}catch (NoSuchAlgorithmException ex) {
			System.out.println(ex);
			return (stringToDigist);
		}
		messagedigest.reset();
		messagedigest.update(buffer);
		byte[] digested = messagedigest.digest();
		StringBuffer hexString = new StringBuffer("");
		
		for (int i = 0; i < digested.length; i++) {
			hexString.append(digested[i] + "**");
		}
		
		return hexString.toString().trim();
	}
	
	/**
	 * Parses eg_managers.ini into primaryMgrDetails and, when a SECONDARY entry exists,
	 * secondaryMgrDetails and isToReportClusterManager. The first variable of each entry is stored
	 * as ManagerIP and used as the first argument of getValue for url, natUrl, ssl, proxy and
	 * authentication. When the file has no subjects, no PRIMARY entry, or anything throws,
	 * primaryMgrDetails is reloaded from eg_managersetup.ini instead.
	 */
	public void CheckAndGetClusterManagerDetails() {
		try {
			IniFile iniObj=new IniFile(egManagersFile);
			String isSecondaryManager="SECONDARY";
			String isPrimaryManager="PRIMARY";
			String primaryVariables[]=null;
			String secondaryVariables[]=null;
			String subject[]=null;
			String isUrlStatus="none";
			
			subject=iniObj.getSubjects();
			if(subject==null || subject.length == 0) {
				System.err.println("[EgCheckRemoteAgent] we are setting mgr which we have in eg-managersetup.ini as primary manager");
				primaryMgrDetails =EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
				return;
			}
			
			primaryVariables=iniObj.getVariables(isPrimaryManager);
			if(primaryVariables == null || primaryVariables.length == 0) {
				System.err.println("[EgCheckRemoteAgent] Primary Manager not found!!! so we are setting mgr which we have in eg-managersetup.ini as primary manager");
				primaryMgrDetails =EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
				return;
			}
 
			String v=primaryVariables[0];
			boolean useSSL;  
			boolean useProxy; 
			boolean isAuthenticationReq; 
			String proxyHost_encrypted; 
			String proxyPort;   
			String proxyUserName ;    
			String proxyPassword_encrypted;  
			String proxyPassword_decrypted;  
			String url; 
			String natUrl=null;
			boolean useEncryption=false;
			
			proxyHost_encrypted=iniObj.getValue(v,"proxyHost");
			proxyPort=iniObj.getValue(v,"proxyPort");
			proxyUserName=iniObj.getValue(v,"proxyUser");
			proxyPassword_encrypted=iniObj.getValue(v,"proxyPassword");
			String str=iniObj.getValue(v,"ssl");
			String encryptionStr=iniObj.getValue(v,"encryption");
			useSSL = new Boolean(str).booleanValue();
			useEncryption = new Boolean(encryptionStr).booleanValue();
			url=iniObj.getValue(v,"url");
			natUrl=iniObj.getValue(v,"natUrl");
			
			isUrlStatus="none";
			// The plain url is kept only when it contains managerIP at an index above 0, as in a
			// URL starting with a scheme; otherwise natUrl is used. managerIP comes from the last
			// download; if it is null this lookup throws and the catch falls back to the setup
			// ini.
			if(url!=null && url.indexOf(managerIP)>0) {
				isUrlStatus="none";
			}else{
				isUrlStatus="notNone";	
			}
			
			String authenticationStr=iniObj.getValue(v,"authentication");
			isAuthenticationReq = new Boolean(authenticationStr).booleanValue();
			
			String proxyStr=iniObj.getValue(v,"proxy");
			useProxy = new Boolean(proxyStr).booleanValue();
			
			// Only the proxy password is decrypted; proxyHost is stored exactly as read.
			proxyPassword_decrypted=EgCrypt.decrypt(proxyPassword_encrypted);
			primaryMgrDetails=new Properties();
			// IsRemoteAgentConfigured and HighSecurity are not set here, so getManagerDetails
			// keeps its earlier remoteAgent and sets highSecurity to false.
			primaryMgrDetails.put("ManagerIP",v);
			
			// If natUrl is chosen but absent, put throws on the null value and the catch falls
			// back to the setup ini.
			if(isUrlStatus.equalsIgnoreCase("notNone")){
				primaryMgrDetails.put("url",natUrl);
			}else{
				primaryMgrDetails.put("url",url);
			}
			// Properties rejects null values, so any of these keys missing from the entry makes
			// put throw and sends control to the fallback catch.
			primaryMgrDetails.put("proxyHost",proxyHost_encrypted);
			primaryMgrDetails.put("proxyPort",proxyPort);
			primaryMgrDetails.put("proxyUserName",proxyUserName);
			primaryMgrDetails.put("proxyPassword",proxyPassword_decrypted);
			if(isAuthenticationReq) {
				primaryMgrDetails.put("IsAuthenticationRequired","true");
			}else{
				primaryMgrDetails.put("IsAuthenticationRequired","false");
			}
			
			if(useProxy) {
				primaryMgrDetails.put("ProxySet","true");
			}else{
				primaryMgrDetails.put("ProxySet","false");
			}
			if(useSSL) {
				primaryMgrDetails.put("isSSL","true");
			}else {
				primaryMgrDetails.put("isSSL","false");
			}
			
			secondaryVariables=iniObj.getVariables(isSecondaryManager);
			if(secondaryVariables != null && secondaryVariables.length > 0) {
				
				isToReportClusterManager  =true;
				v=secondaryVariables[0];
				authenticationStr=iniObj.getValue(v,"authentication");
				isAuthenticationReq = new Boolean(authenticationStr).booleanValue();
				
				proxyStr=iniObj.getValue(v,"proxy");
				useProxy = new Boolean(proxyStr).booleanValue();
				
				str=iniObj.getValue(v,"ssl");
				String secondaryEncryptionStr=iniObj.getValue(v,"encryption");
				useSSL = new Boolean(str).booleanValue();
				useEncryption = new Boolean(secondaryEncryptionStr).booleanValue();
				
				url=iniObj.getValue(v,"url");
				natUrl=iniObj.getValue(v,"natUrl");
				proxyHost_encrypted=iniObj.getValue(v,"proxyHost");
				proxyPort=iniObj.getValue(v,"proxyPort");
				proxyUserName=iniObj.getValue(v,"proxyUser");
				proxyPassword_encrypted=iniObj.getValue(v,"proxyPassword");
				
				proxyPassword_decrypted=EgCrypt.decrypt(proxyPassword_encrypted);
				secondaryMgrDetails=new Properties();
				secondaryMgrDetails.put("ManagerIP",secondaryVariables[0]);
				// Follows the primary's choice: natUrl is used only when the primary used it and
				// the secondary has one.
				if(natUrl!=null && isUrlStatus.equalsIgnoreCase("notNone")) {
					secondaryMgrDetails.put("url",natUrl);
				}else{
					secondaryMgrDetails.put("url",url);
				}
				secondaryMgrDetails.put("proxyHost",proxyHost_encrypted);
				secondaryMgrDetails.put("proxyPort",proxyPort);
				secondaryMgrDetails.put("proxyUserName",proxyUserName);
				secondaryMgrDetails.put("proxyPassword",proxyPassword_decrypted);
				if(isAuthenticationReq) {
					secondaryMgrDetails.put("IsAuthenticationRequired","true");
				}else{
					secondaryMgrDetails.put("IsAuthenticationRequired","false");
				}
				
				if(useProxy) {
					secondaryMgrDetails.put("ProxySet","true");
				}else {
					secondaryMgrDetails.put("ProxySet","false");
				}
				if(useSSL) {
				 
					secondaryMgrDetails.put("isSSL","true");
				}else {
					secondaryMgrDetails.put("isSSL","false");
				}
			}else {
				System.err.println("[EgCheckRemoteAgent] Secondary Manager not found!!! so return");
			}
			
		}catch(Exception e) {
			// This reload replaces any partly built primary, while secondaryMgrDetails and
			// isToReportClusterManager keep whatever was set before the failure.
			System.err.println("[EgCheckRemoteAgent] Exception in CheckAndGetClusterManagerDetails method. So we are setting mgr which we have in eg-managersetup.ini as primary manager");
			primaryMgrDetails=EgManagerObject.loadEgManagerIniFile(strManagerIniLoc);
		}
	}
	
	/**
	 * Copies one manager's settings into the fields read by connectAndGetRemoteAgentIP and
	 * enableSSL, and applies SSL and proxy settings as side effects. Remote-agent keys are copied
	 * only when present, while url, authentication, HighSecurity and isSSL are always overwritten,
	 * with null or absent meaning off.
	 */
	public void getManagerDetails(Properties mgrDetails) {
		
		if(mgrDetails.containsKey("IsRemoteAgentConfigured")){
			remoteAgent = mgrDetails.getProperty("IsRemoteAgentConfigured");
		}
		if(mgrDetails.containsKey("RemoteAgentIP")) {
			remoteIp    = mgrDetails.getProperty("RemoteAgentIP");
		}
		if(mgrDetails.containsKey("RemoteAgentPort")) {
			remotePort    = mgrDetails.getProperty("RemoteAgentPort");
		}
		
		urlString = mgrDetails.getProperty("url");
		String IsAuthenticationRequired = mgrDetails.getProperty("IsAuthenticationRequired");
		if(IsAuthenticationRequired != null && IsAuthenticationRequired.equalsIgnoreCase("true")){
			isAuthenticationRequired = true;
		}else{
		  	isAuthenticationRequired = false;
		}
		String hSecurity= mgrDetails.getProperty("HighSecurity") ;
		 
		if(hSecurity!=null && hSecurity.equalsIgnoreCase("true")){
			highSecurity=true;
		}
		else 
			highSecurity = false;
		
		sslFlag = mgrDetails.getProperty("isSSL");
		// highSecurity is set just above, so enableSSL sees this manager's value.
		enableSSL();
		
		String isProxySet=mgrDetails.getProperty("ProxySet");
		
		if (isProxySet != null && isProxySet.equalsIgnoreCase("true"))
		{
			proxyHost = mgrDetails.getProperty("proxyHost");
			proxyPort = mgrDetails.getProperty("proxyPort");
			// Host and port must both be present and not "none" or "null" in any case; only then
			// are the JVM proxy properties set and useProxy turned on. Otherwise the proxy fields
			// hold these values while useProxy keeps its previous state.
			if(proxyHost != null && proxyPort != null && !proxyHost.equalsIgnoreCase("none") &&
				!proxyHost.equalsIgnoreCase("null") && !proxyPort.equalsIgnoreCase("null") && !proxyPort.equalsIgnoreCase("none")){
				setProxy(proxyHost,proxyPort);
				useProxy = true;
			}
			
			// Credentials apply only when ProxySet and IsAuthenticationRequired are both true.
			if(isAuthenticationRequired)
			{
				proxyUserName = mgrDetails.getProperty("proxyUserName");
				proxyPassword = mgrDetails.getProperty("proxyPassword");
				if(proxyUserName != null && proxyPassword != null)
				{
					isAuthenticateProxy(proxyUserName,proxyPassword);
				}
			}
		}
	}
	
	/**
	 * Returns the trimmed first line of lib/egvmagent_nick.ini, or null when the file does not
	 * exist. For an empty file readLine gives null, trim throws, and the catch returns that null;
	 * the finally block swallows the close failure when no reader was opened.
	 */
	private String readNickNameFromFile(){
		String nickNameLoc = installDir + "/lib/egvmagent_nick.ini";
		File nickFile = new File(nickNameLoc);
		String nickValue = "";
		BufferedReader reader = null;
		
		try {
			if(nickFile.exists())
			{
				reader = new BufferedReader(new FileReader(nickFile));
				
				nickValue = reader.readLine();
				nickValue = nickValue.trim();
				return nickValue;
			}else{
				System.out.println("[EgCheckRemoteAgent] egvmagent_nick.ini is not exist so return");
				return null;
			}
		} catch(Exception e){
			e.printStackTrace();
			return nickValue; 
		}finally{
			try{
				reader.close();
				reader = null;
			}catch(Exception e){}
		}
	}		
	
	/**
	 * Runs the check alone against a fixed install directory; start executes run on the new
	 * thread.
	 */
	public static void main(String args[]){
		EgCheckRemoteAgent vercheck = new EgCheckRemoteAgent("c:\\egvmagent");   
		vercheck.start();
	}
}
