/*
 * Runs as a background thread that collects monitoring data on a Windows machine over and over and
 * pushes each round to a remote agent as one serialized Hashtable. It first waits for
 * EgCheckRemoteAgent.remoteAgentIpAddr, then builds the static schedule
 * ht_commandsNextExectionTime, which maps each command line to a randomized next-run time. Each
 * cycle sorts the schedule, sleeps until the earliest entry, and runs due entries either
 * in-process through singleton collectors or through at most maxCmdThreads EgInsideViewPushThread
 * workers. Empty results go into ht_FailedCommands for an hour, and logon and profile data are
 * added before pushDataToRemoteAgent sends the cycle's outputs.
 */
import com.eg.EgCrypt;
import com.egurkha.util.EgUtilities;
import com.egurkha.util.LogFileReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * One instance drives the whole cycle from run(); most schedule state is static, so it is shared
 * by every instance in the process.
 */
public class EgInsideViewPushHelper extends Thread
{
	/**
	 * First line of the "ts_users.exe rdp" output seen on an earlier cycle; when a new cycle's
	 * first line differs, the logon-event caches of TermUserLogOn and UserlogonPhyDesktop are
	 * cleared.
	 */
	public String prevUserString = "";

	/**
	 * Result of getQueryUserSessionIdTime ("id!#!time") recorded together with prevUserString; a
	 * different value with the same user line also clears the logon-event caches.
	 */
	public String prevSessionId = "";

	/**
	 * Gates most diagnostic printing in this class; it is static, so one change affects every
	 * instance.
	 */
	public static boolean debug = true;

	/**
	 * Holds the time applaunch.exe last ran, under the key "vmgapplaunch.exe";
	 * checkAppLaunchEnabled reads it and swaps in a new empty table once the entry is over 15
	 * minutes old.
	 */
	public static Hashtable appLaunch = new Hashtable();

	/**
	 * Static and assigned by the constructor, so the most recently constructed instance sets the
	 * directory used by all of them.
	 */
	private static String installDir = "";

	/**
	 * Prefix of the first string sendOutputs writes, which is encrypted before it is sent.
	 */
	private String messageHeader = "eGVmAgent:";

	/**
	 * First output line of ts_users.exe or horizonviewclientdetails.exe from a worker thread; when
	 * it changes, ht_FailedCommands is replaced so every parked command becomes eligible again.
	 */
	private String previousTsUserOutput = "";

	/**
	 * Maps a command line (String) to the epoch millisecond (Long) of its next run; the keys are
	 * also the exact command lines handed to workers, and the pseudo key "appstreamcheck" times
	 * the AppStream block in run().
	 */
	private static Hashtable ht_commandsNextExectionTime = null;

	/**
	 * Registry query scheduled through listOfCmds and run by a worker thread like any other
	 * command line.
	 */
	private static String pcoipDDCmd = "Reg query  \"HKLM\\SOFTWARE\\VMWARE, INC.\\VMWARE VDM\\SESSIONDATA\" /S";

	private static String GP_policy = "Microsoft-Windows-GroupPolicy/Operational";

	/**
	 * wevtutil query for the single newest matching event (/c:1 with /rd:true reverses the order)
	 * in XML form, built from GP_policy.
	 */
	private static String GPScriptEndXPath = "wevtutil.exe qe " + GP_policy + " /c:1 /rd:true /f:xml /q:" + "\"*[System[(EventID='4001')]] \"";

	/**
	 * Entries scheduled whatever the bin folder holds; some are not programs but names that run()
	 * intercepts and answers in-process, such as usersessioninputdelay, userprocessinputdelay and
	 * clientmetricinformation.
	 */
	private static String[] listOfCmds = { "ipconfig", pcoipDDCmd, "netstat /s", "wmic path win32_process get processid,commandline /format:csv",
			"C:/Progra~1/NVIDIA~1/NVSMI/nvidia-smi.exe -q", "w32tm /monitor /computers", "usersessioninputdelay", "userprocessinputdelay","ctxxcxacustomcmd","clientmetricinformation"};

	/**
	 * Directory entries never scheduled; getFileList compares them with the lower-cased file name,
	 * so only their lower-case form can match.
	 */
	private static String[] excludeCmds = { "eg_diskalign.vbs", "diskactivitytrace.exe", "xdping.exe",
			"runappsinsession.exe", "networkdrives.ps1", "automationdiskspace.ps1",
			"emptystandbylist.exe", "fping.exe", "gpuperprocess.exe",
			"gpuperprocessv1.exe", "netusers.exe", "nfping.exe", "insessionhelper.exe",
			"processstarter.exe", "runcmdinsession.exe", "takescreenshot.exe",
			"firewallauthapp.vbs", "getantivirusstatus.vbs", "ipdetails.vbs",
			"vmgwinupdatetest.vbs", "dotnetversioninstalled.ps1", "environment.ps1",
			"getserviceaccounts.ps1", "lastboottime.ps1", "lockuserdesktop.ps1",
			"sessionprinters.ps1", "showinstalledsoftwaresonmachine.ps1",
			"showwmiclasses.ps1", "startupitemslatest.ps1", "gpuenginetest.vbs",
			"ShowDlls.ps1", "ShowUserGpo.ps1","RedirectedFolders.ps1", "showWindowTitles.ps1",
			 "hwfingerprinting.vbs" };

	/**
	 * Dropped from the schedule unless strBrokeredBy equals "Citrix" when getFileList runs.
	 */
	private static String[] citrixCmds = { "vmgicasessiontest.vbs", "vmgicasessiontest.exe",
			"vmgctxxcxaframe.vbs", "vmgctxxcxaeuem.vbs", "vmgctxprofilemgmt.exe",
			"vmgctxxcxasessiondetails.vbs", "vmgpvdisktest.vbs", "ctxxcxainfo.vbs" };

	/**
	 * Dropped from the schedule only when strBrokeredBy equals "Citrix"; under "Unknown" they
	 * stay.
	 */
	private static String[] vmwareCmds = { "vmgpcoipsession.exe", "vmgblasttest.exe",
			"horizonviewclientdetails.exe", "hrznversion.vbs", "horizonlogonmonitor.vbs" };

	/**
	 * Guards the one-time schedule build in setAndGetExecutionFiles; it is checked once outside
	 * and once inside the lock on sync.
	 */
	private static boolean firstTime = true;
	
	/**
	 * Ensures checkMachineType runs at most once per process, whichever of its two callers in
	 * run() reaches it first.
	 */
	private static boolean isVmTypeCheckFistTime = true;
	
	/**
	 * Becomes true only when hwfingerprinting.vbs reports a non-virtual machine; nothing in this
	 * class sets it back to false.
	 */
	private static boolean isPhysicalMachine = false;

	/**
	 * Lock object for the one-time schedule build; a new String instance is used so the lock is
	 * not the shared interned literal.
	 */
	private static String sync = new String("sync");

	/**
	 * Cap on concurrent EgInsideViewPushThread workers; run() harvests finished workers before it
	 * starts another once the cap is reached.
	 */
	private static int maxCmdThreads = 3;

	/**
	 * A worker still running this many milliseconds after its startTime is interrupted and its
	 * result stored as an empty list.
	 */
	public static int commandTimeOut = 20000; // twenty sec

	/**
	 * Five minutes in milliseconds; entries are rescheduled after 4/5 of it scaled by a random
	 * factor, for example 240000 ms times 0.7 to 0.99 gives 168 to about 237.6 seconds.
	 */
	private static long measurePeriod = 5 * 60000;

	/**
	 * Socket of the current push attempt; connectToRemoteAgent opens it and closeSocketConnection
	 * closes it after each attempt.
	 */
	private Socket client;

	/**
	 * Read timeout in milliseconds put on the socket; connectToRemoteAgent raises anything below
	 * 1000 to 1000 first.
	 */
	public int timeout = 1000 * 90;

	/**
	 * Earliest next-run time in the schedule, or -1 when unknown; run() sleeps until it, and
	 * sortTable recomputes it each cycle.
	 */
	private long lowNextRunTime = -1;

	private ObjectOutputStream clientToServer;

	private ObjectInputStream serverToClient;

	/**
	 * Maps a command line to the epoch millisecond it last produced no output; while under
	 * failedCmdsRecheckTime old, run() skips that command.
	 */
	private Hashtable ht_FailedCommands = new Hashtable();

	private long failedCmdsRecheckTime = 1 * 60 * 60 * 1000; // 1 hour

	/**
	 * When isItAWSAppStream last ran its service query; results are reused for 30 minutes after
	 * that.
	 */
	private long lastAppStreamCheckTime = 0;

	/**
	 * Cached answer of isItAWSAppStream, returned unchanged while the 30-minute window is open.
	 */
	private boolean isAppStreamVm = false;

	/**
	 * Scratch copy of the stored modification time for the log name currently handled by
	 * getAwsAppStreamClientData; loaded from and saved back to prevFileStampTimeHash.
	 */
	private long prevFileStampTime = 0;

	/**
	 * Scratch copy of the byte count already read for the current log name; loaded from and saved
	 * back to prevFileSizeHash.
	 */
	private long prevFileSize = 0;
	
	/**
	 * Per log-name modification time of the newest matching file, so the two log names read each
	 * cycle keep separate positions.
	 */
	private Hashtable prevFileStampTimeHash = new Hashtable();
	
	/**
	 * Per log-name size of the newest matching file at the last read, used as the starting
	 * position of the next read.
	 */
	private Hashtable prevFileSizeHash = new Hashtable();

	private boolean killIdelAppStreamSession = false;
	
	/**
	 * Stays "Unknown" unless setBrokeredBy finds a BrokeredBy line; getFileList uses it to drop
	 * broker-specific scripts.
	 */
	private String strBrokeredBy = "Unknown";
	
	/**
	 * One-element list holding the OS name parsed from os-info.vbs, reused while
	 * lastEgOsInfoRunTime is under egOsInfoCacheTime old.
	 */
	private static ArrayList osInfoCacheList = new ArrayList();

	private static long egOsInfoCacheTime = 60 * 60 * 1000; // 1 Hour

	/**
	 * Zero at start, so the first Windows 11 eg_osinfo.exe result always runs os-info.vbs.
	 */
	private static long lastEgOsInfoRunTime = 0; 
	

	/**
	 * Only stores the install directory; the schedule is built later, inside run(), after a remote
	 * agent address is known.
	 */
	public EgInsideViewPushHelper(String installDir)
	{
		EgInsideViewPushHelper.installDir = installDir;
	}
	
	/**
	 * Runs eg_osinfo.exe and keeps the value of a "BrokeredBy=value" line in strBrokeredBy, for
	 * example "BrokeredBy=Citrix" gives "Citrix"; with several such lines the last one wins, and
	 * with none the field keeps its earlier value. StringTokenizer splits on every '=', so only
	 * the text up to a second '=' is kept as the value.
	 */
	private void setBrokeredBy(){
		EgUtilities util = EgUtilities.createInstance();
		ArrayList osinfo_outpt = util.getExecOutputLines("eg_osinfo.exe");
		// The result is handled as a two-element list whose first element holds the output lines;
		// fewer than two elements means no usable output.
		if(osinfo_outpt != null && osinfo_outpt.size() >= 2){
			ArrayList osInfo = (ArrayList)osinfo_outpt.get(0);
			if(osInfo != null && osInfo.size() > 0)
			{
				int siz = osInfo.size();
				String key = null;
				String val = null;
				for(int k = 0; k< siz; k++)
				{
					String line = (String)osInfo.get(k);
					if(line == null || line.trim().length() == 0)
						continue;
					
					line = line.trim();
					StringTokenizer st = new StringTokenizer(line, "=");
					if(st.countTokens() >= 2)
					{
						key = st.nextToken().trim();
						val = st.nextToken().trim(); 
						if(key.equalsIgnoreCase("BrokeredBy"))
						{
							val = val.trim();
							strBrokeredBy = val;
						}
					}
				}
			}
		}//if(osinfo_outpt != null)
		System.out.println("[EgInsideViewPushHelper] Brokered By: " + strBrokeredBy);
	}//setBrokeredBy
	
	/**
	 * Builds the schedule once per process: getFileList collects the bin folder, then each
	 * listOfCmds entry is added with its own next run 84 to just under 118.8 seconds ahead (120000
	 * ms times 0.7 to 0.99), so the first cycle starts within about two minutes.
	 */
	private void setAndGetExecutionFiles()
	{
		// Cheap unsynchronized test first; the second test inside the lock stops a second thread
		// from building the table again.
		if(firstTime)
		{
			synchronized(sync)
			{
				long curr = System.currentTimeMillis();
				if(firstTime)
				{
					ht_commandsNextExectionTime = getFileList(installDir);

					for(int i = 0; i < listOfCmds.length; i++)
					{
						if(listOfCmds[i] != null)
						{
							long nextPeriod1 = getNextRunTime(2 * 60000);

							// A time that is unset (-1) or already past is replaced outright;
							// otherwise the earlier of the two times is kept, so lowNextRunTime
							// ends as the earliest entry.
							if(lowNextRunTime < 0 || lowNextRunTime < System.currentTimeMillis())
							{
								lowNextRunTime = nextPeriod1;
							}
							else
							{
								if(lowNextRunTime > nextPeriod1)
								{
									lowNextRunTime = nextPeriod1;
								}
							}

							// Pseudo commands and real command lines share one table; run() tells
							// them apart by name when they come due.
							ht_commandsNextExectionTime.put(listOfCmds[i], new Long(nextPeriod1));
						}
					}
					firstTime = false;
				}
			}
		}
	}

	/**
	 * Builds the initial schedule from the file names in home + "/bin": each kept name,
	 * lower-cased and possibly given arguments or a wrapper, maps to a next run about 84 to 118.8
	 * seconds ahead. Returns an empty table when the folder is missing or empty, and null only
	 * when an exception escapes.
	 */
	private Hashtable getFileList(String home)
	{
		try
		{
			List al_excludeCmds = null;
			List al_citrix_Cmds = null;
			List al_vmware_Cmds = null;
			try
			{
				al_excludeCmds = Arrays.asList(excludeCmds);
				al_citrix_Cmds = Arrays.asList(citrixCmds);
				al_vmware_Cmds = Arrays.asList(vmwareCmds);
				
				// Broker detection must happen before the loop below, which filters scripts on
				// strBrokeredBy.
				setBrokeredBy();
			}
			catch(Exception exe1)
			{
				exe1.printStackTrace();
			}

			Hashtable fileArr = new Hashtable();
			File file = null;
			String fileList[] = null;

			// Parameter is changed locally only; installDir itself is left as is.
			home += "/bin";

			file = new File(home);
			fileList = file.list();
			if(fileList != null && fileList.length > 0)
			{
				long curr = System.currentTimeMillis();
				for(int i = 0; i < fileList.length; i++)
				{
					// Config, library, text and PowerShell files are never scheduled; indexOf(...)
					// > 0 skips any name containing those strings after its first character, not
					// only as a suffix.
					if(fileList[i] == null || fileList[i].indexOf(".exe.config") > 0 || fileList[i].indexOf(".dll") > 0 || fileList[i].indexOf(".txt") > 0 || fileList[i].indexOf(".ps1") > 0)
						continue;

					// Lower-casing here is what lets the equalsIgnoreCase tests and the lower-case
					// excludeCmds and broker lists match.
					fileList[i] = fileList[i].trim().toLowerCase();

					// Helper programs that other commands launch as wrappers are not scheduled on
					// their own.
					if(fileList[i].equalsIgnoreCase("insessionhelper.exe") || fileList[i].equalsIgnoreCase("processstarter.exe") || fileList[i].equalsIgnoreCase("gpuperprocess.exe") || fileList[i].equalsIgnoreCase("ipdetails.vbs") || 
							fileList[i].equalsIgnoreCase("runcmdinsession.exe")|| fileList[i].equalsIgnoreCase("vmgwinupdatetest.vbs"))
					{
						continue;
					}
					if(al_excludeCmds != null && al_excludeCmds.contains(fileList[i]))
					{
						continue;
					}					
					// Broker filter: "Citrix" drops vmwareCmds entries; "Vmware" and any other
					// value, including "Unknown", drop citrixCmds entries.
					if(strBrokeredBy != null){
						if(strBrokeredBy.equalsIgnoreCase("Citrix")){
							if(al_vmware_Cmds != null){
								if(al_vmware_Cmds.contains(fileList[i].toLowerCase())){
									continue;
								}
							}
						}else if(strBrokeredBy.equalsIgnoreCase("Vmware")){
							if(al_citrix_Cmds != null){
								if(al_citrix_Cmds.contains(fileList[i].toLowerCase())){
									continue;
								}
							}
						}else{
							if(al_citrix_Cmds != null){
								if(al_citrix_Cmds.contains(fileList[i].toLowerCase())){
									continue;
								}
							}	
						}
					}

					// Some programs need fixed arguments, which become part of the key; for
					// example "TS_Users.exe" is stored as "ts_users.exe rdp", the key run() later
					// looks up for user details.
					if(fileList[i].equalsIgnoreCase("ts_users.exe"))
						fileList[i] += " rdp";
					else if(fileList[i].equalsIgnoreCase("TSClientUserNames.exe"))
						fileList[i] += " localhost";
					else if(fileList[i].equalsIgnoreCase("VmgICASessionTest.exe"))
						fileList[i] += " 1 1";
					else if(fileList[i].equalsIgnoreCase("VmgICASessionTest.vbs"))
					{
						continue;
					}
					else if(fileList[i].equalsIgnoreCase("VmgPvDiskTest.vbs"))
						fileList[i] += "  //Nologo";
					else if(fileList[i].equalsIgnoreCase("VmgCtxProfileMgmt.exe"))
						fileList[i] += " 1 1";
					else if(fileList[i].equalsIgnoreCase("VmgGPUTest.exe"))
						fileList[i] += " 1 1";
					else if(fileList[i].equalsIgnoreCase("GpuFrameRate.vbs"))
						fileList[i] += "  //Nologo";
					else if(fileList[i].equalsIgnoreCase("VmgCtxXcXAEuem.vbs"))
						fileList[i] = fileList[i];
					else if(fileList[i].equalsIgnoreCase("VmgApplicationTest.vbs"))
						fileList[i] += "  //Nologo";
					else if(fileList[i].equalsIgnoreCase("VmgBlastTest.exe"))
						fileList[i] += " 1 1";
					else if(fileList[i].equalsIgnoreCase("BrowserUtil.exe"))
						fileList[i] = "processstarter.exe " + installDir + "/bin/" + "browserutil.exe";
					else if(fileList[i].equalsIgnoreCase("useridletime.exe"))
						fileList[i] = "runcmdinsession.exe 0 " + installDir + "/bin/" + "useridletime.exe";

					long nextPeriod = getNextRunTime(2 * 60000);

					// Same earliest-time rule as in setAndGetExecutionFiles, applied to each file
					// entry.
					if(lowNextRunTime < 0 || lowNextRunTime < System.currentTimeMillis())
						lowNextRunTime = nextPeriod;
					else
					{
						if(lowNextRunTime > nextPeriod)
							lowNextRunTime = nextPeriod;
					}

					fileArr.put(fileList[i], new Long(nextPeriod));

				} // for
				return fileArr;
			} // if(fileList != null && fileList.length > 0)

			return fileArr;
		} // try
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}// getFileList

	/**
	 * Once applaunch.exe has run more than 15 minutes ago (900000 ms), force-kills the
	 * AppLaunch.exe process tree, lets VmgAppLaunchTestThread start again and forgets the launch
	 * time; failures are swallowed.
	 */
	public void checkAppLaunchEnabled() 
	{
		if(appLaunch != null && appLaunch.size() > 0)
		{
			if(appLaunch.containsKey("vmgapplaunch.exe"))
			{
				Long appLaunchTime = (Long)appLaunch.get("vmgapplaunch.exe");
				long lastTime = appLaunchTime.longValue();

				long currentTime = System.currentTimeMillis();

				long elapsed = currentTime - lastTime;
				if(elapsed > (15 * 60 * 1000))
				{
					try
					{
						EgUtilities egUtil = EgUtilities.createInstance();
						egUtil.getExecOutputLines("TASKKILL.EXE /F /T /IM AppLaunch.exe");
						VmgAppLaunchTestThread.isThreadStarted = false;
						appLaunch = new Hashtable();
					}
					catch(Exception e)
					{

					}
				}

			}

		}
	}// checkAppLaunchEnabled

	/**
	 * Reports whether the "dcvserver" Windows service is running, by piping "sc query" into find
	 * and looking for RUNNING in the output lines. The answer is cached for 30 minutes; on
	 * non-Windows systems the method returns false without setting the check time, so the check
	 * repeats on every call.
	 */
	public boolean isItAWSAppStream()
	{
		long now = System.currentTimeMillis();
		if((now - lastAppStreamCheckTime) < (30 * 60 * 1000))
		{
			return isAppStreamVm;
		}
		boolean flag = false;

		String osName = System.getProperty("os.name").toLowerCase();

		if(osName != null && (osName.indexOf("win") >= 0 || osName.startsWith("microsoft") || osName.startsWith("win")))
		{

			String sr_Type = "dcvserver";
			String cmd = "sc query \"" + sr_Type + "\" | find \"RUNNING\"";

			EgUtilities egutil = EgUtilities.createInstance();
			ArrayList al = egutil.getExecOutputLines(cmd);
			lastAppStreamCheckTime = System.currentTimeMillis();

			// No output, for example because find matched nothing, means the service is not
			// running.
			if(al == null || al.size() < 2)
			{
				isAppStreamVm = flag;
				return flag;
			}

			ArrayList list = (ArrayList)al.get(0);
			String service = "";

			for(int i = 0; i < list.size(); i++)
			{
				String ch_str = ((String)list.get(i)).trim();

				if(ch_str.indexOf("RUNNING") >= 0) // Running service found
				{
					flag = true;
					break;
				}
			}

			isAppStreamVm = flag;
		}
		else
			isAppStreamVm = false;

		return flag;

	}// isItAWSAppStream

	/**
	 * Returns, in a one-element list, the last line newly written to the newest non-empty file in
	 * the DCV log folder whose lower-cased name contains fName. Each fName keeps its own read
	 * position, so "agent.metrics.json" and "server-metrics.json" do not disturb each other.
	 * Returns null when the folder is missing, nothing matches or no new line was read.
	 */
	private ArrayList getAwsAppStreamClientData(String fName)
	{
		String filePath = "c:\\ProgramData\\NICE\\dcv\\log";
		boolean pathIsDir = false;

		File f = new File(filePath);

		if(!f.exists())
			return null;
		
		// Restores this log name's state into the scratch fields; a name never seen starts at
		// position 0 and time 0.
		Long l_prevFStamp = (Long)prevFileStampTimeHash.get(fName);
		if(l_prevFStamp != null){
			prevFileStampTime = l_prevFStamp.longValue();
		}else{
			prevFileStampTime = 0;
		}		
		
		Long l_prevFSize = (Long)prevFileSizeHash.get(fName);
		if(l_prevFSize != null){
			prevFileSize = l_prevFSize.longValue();
		}else{
			prevFileSize = 0;
		}
		
		if(f.isDirectory())
			pathIsDir = true;

		ArrayList al_out = null;

		if(pathIsDir)
		{
			String[] files = f.list();
			if(files == null)
				return null;

			long newTimeStamp = 0;
			long newFileSize = 0;
			String newfile = null;
			for(int i = 0; i < files.length; i++)
			{
				String fileName = files[i];

				// fName must be lower case, because only the file name is lower-cased before the
				// comparison.
				if(fileName == null || fileName.toLowerCase().indexOf(fName) < 0)
				{
					continue;
				}

				String absFile = filePath + "\\" + fileName;
				File f1 = new File(absFile);

				if(f1.isDirectory())
					continue;

				long t = f1.lastModified();

				long fileSize = f1.length();

				// Keeps the most recently modified matching file, but only if it is non-empty, so
				// an empty new file does not hide an older one.
				if(t > newTimeStamp)
				{
					if(fileSize > 0)
					{
						newTimeStamp = t;
						newFileSize = f1.length();
						newfile = absFile;
					}
				}

			}// for

			if(newfile != null)
			{
				// The file is read only when its time is not older than the stored one; either way
				// the state below moves to this file.
				if(newTimeStamp >= prevFileStampTime)
				{
					// A file smaller than the stored position was replaced or truncated, so
					// reading restarts at 0; for example a stored 5000 bytes against a file of
					// 1200 reads the whole file.
					if(newFileSize < prevFileSize)
					{
						prevFileSize = 0;
					}
					int logSize = 0;
					ArrayList al_log = readFromLogFile(newfile, prevFileSize, "none");
					if(al_log != null && al_log.size() > 0)
					{
						logSize = al_log.size();
						// Only the final line of the new content is reported, for example the last
						// of three lines written since the previous read.
						String lastLine = (String)al_log.get(logSize - 1);
						if(lastLine != null && lastLine.length() > 0)
						{
							al_out = new ArrayList();
							al_out.add(lastLine);
						}
					}

				}

				// The next read starts at the current size, for example 8000 bytes after reading
				// from 5000.
				prevFileSize = newFileSize;
				prevFileStampTime = newTimeStamp;

			}// if( newfile != null )

		}// if(pathIsDir)
		
		// Saved even when nothing was read, so a missing file leaves the earlier values in place.
		prevFileStampTimeHash.put(fName, new Long(prevFileStampTime));
		prevFileSizeHash.put(fName, new Long(prevFileSize));

		return al_out;

	}// getAwsAppStreamClientData

	/**
	 * Reads the lines of fileName through LogFileReader, passing fileSize and encode through
	 * unchanged; getAwsAppStreamClientData passes the byte count recorded on its previous read and
	 * "none". Any exception is printed and null is returned.
	 */
	public ArrayList readFromLogFile(String fileName, long fileSize, String encode)
	{
		ArrayList aList = null;
		LogFileReader logFileReader = null;

		try
		{
			logFileReader = new LogFileReader(fileName, fileSize, encode);

			aList = logFileReader.readAllLines();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return aList;
	}// end

	/**
	 * Endless collection loop: wait for a remote agent, build the schedule once, then in each pass
	 * sleep until the earliest due entry, collect every due entry, post-process user and logon
	 * data and push the table. brokerVMware, brokerCitrix and osInfoCheck are locals that persist
	 * across passes and are set from the first eg_osinfo.exe output.
	 */
	public void run()
	{
		long curr;
		String comToExec = "";
		EgInsideViewPushThread pushThread = null;
		int t;
		boolean brokerVMware = false;
		boolean brokerCitrix = false;
		boolean chkServereOS = false;
		boolean osInfoCheck = false;

		int sleepCount = 0;
		// Nothing is collected until a remote agent address exists; the message is printed on the
		// first wait and then once every 60 sleeps of 5 seconds, about every 5 minutes.
		while(EgCheckRemoteAgent.remoteAgentIpAddr == null) // first check for remote agent
		{
			if(sleepCount == 0)
				System.err.println(new Date() + "[EgInsideViewPushHelper] not found remote agent. so going to sleep for few secs");
			sleepCount++;
			sleepCount = sleepCount % 60;
			suspendForPeriod(5 * 1000);
		}

		// The schedule build runs eg_osinfo.exe and lists the bin folder, so it happens only after
		// an agent is known.
		setAndGetExecutionFiles();

		long startTime = 0;
		long loopDuration = 0;
		while(true)
		{
			sleepCount = 0;
			while(true)
			{
				// An empty address also counts as missing here, so collection pauses whenever the
				// agent is lost.
				if(EgCheckRemoteAgent.remoteAgentIpAddr == null || EgCheckRemoteAgent.remoteAgentIpAddr.length() == 0) // check for remote agent
				{
					if(sleepCount == 0)
						System.err.println(new Date() + "[EgInsideViewPushHelper] not found remote agent - so going to sleep for few secs");
					sleepCount++;
					sleepCount = sleepCount % 60;
					suspendForPeriod(5 * 1000);
				}else{
					break;
				}
			}
			boolean appLaunchDone = false;
			pushThread = null;
			Map result = null;
			// A fresh table each pass; values are mostly two-element lists of output lines and
			// error lines, keyed by command or pseudo name.
			Hashtable ht_CommandOutputs = new Hashtable();
			boolean isAwsAppStreamVm = false;
			String loginUser = "";
			String appStrDomainName = "";
			int clientSessId = 0;
			ArrayList data1 = null, outList = null, errList = null;
			Hashtable ht_EnvVariables = null;
			String sessionId = null;
			String stackName = null;

			curr = System.currentTimeMillis();

			// With an empty schedule the pass collects nothing but still pushes an empty table
			// below.
			if(ht_commandsNextExectionTime != null && ht_commandsNextExectionTime.size() > 0)
			{

				// sortTable returns a separate ordered copy, so the loop below can update
				// ht_commandsNextExectionTime while iterating the copy.
				result = sortTable(ht_commandsNextExectionTime);

				long timenow = System.currentTimeMillis();
				// Sleeps only for the gap to the earliest entry; entries already past due run at
				// once.
				if(lowNextRunTime > timenow)
				{
					long diff = lowNextRunTime - timenow;
					if(debug){
						System.out.println(new Date() + " [EgInsideViewPushHelper]  going to sleep for " + diff + " millisecs ");
					}
					suspendForPeriod(diff);
				}// if

				if(debug){
					System.out.println("******************************* [EgInsideViewPushHelper] waking up at " + new Date());
				}
				startTime = System.currentTimeMillis();

				curr = System.currentTimeMillis();
				long start = 0;
				long end = 0;

				ArrayList threads = new ArrayList();

				if(result != null)
				{
					Set keySet = result.keySet();
					Iterator i = keySet.iterator();

					// The "appstreamcheck" entry limits the app-launch check and the AppStream
					// block to once per rescheduling interval instead of every pass.
					Long nextAppStreamCheck = (Long)ht_commandsNextExectionTime.get("appstreamcheck");
					if(nextAppStreamCheck != null && curr < nextAppStreamCheck.longValue())
						appLaunchDone = true;
					else
						appLaunchDone = false;
					
					if(debug){
						System.out.println(new Date() + " [EgInsideViewPushHelper]  appLaunchDone = " + appLaunchDone + " lowNextRunTime =" + lowNextRunTime + "\tcurr =" + curr + " next = " + nextAppStreamCheck);
					}

					if(!appLaunchDone)
					{
						start = System.currentTimeMillis();
						checkAppLaunchEnabled();
						end = System.currentTimeMillis();
						if(debug){
							System.out.println(new Date() + " [EgInsideViewPushHelper] checkAppLaunchEnabled took = "+ (end - start) +" milliseconds");
						}

						// Once eg_osinfo.exe has reported an OS name and a broker flag is set,
						// AppStream detection is skipped and isAwsAppStreamVm stays false for the
						// pass.
						if(!osInfoCheck || (!brokerVMware && !brokerCitrix)){
							isAwsAppStreamVm = isItAWSAppStream();
							start = System.currentTimeMillis();
							if(debug){
								System.out.println(new Date() + " [EgInsideViewPushHelper] isAwsAppStreamVm = " + isAwsAppStreamVm+ "\ttook ="+ (start - end) +" milliseconds");
							}
						}

						// Reschedules the pseudo entry 168 to just under 237.6 seconds ahead,
						// whatever the detection found.
						long nextPeriod = getNextRunTime(4 * (measurePeriod / 5));
						if(debug){
							System.out.println(new Date() + " [EgInsideViewPushHelper] 111 inside thread  isAwsAppStreamVm =" + isAwsAppStreamVm + " appstreamcheck curent time =" + new Date() + " next execution time =" + new Date(nextPeriod));
						}

						ht_commandsNextExectionTime.put("appstreamcheck", new Long(nextPeriod));
						
						if(isAwsAppStreamVm){
							
							// Domain defaults to the service environment and may be replaced by
							// the domain part of whoami output below.
							appStrDomainName = System.getenv("USERDOMAIN");
							
							start = System.currentTimeMillis();
							TSClientUsersInfo obj = TSClientUsersInfo.getInstance();
							data1 = obj.getTSClientUsersData();
							end = System.currentTimeMillis();
							if(debug){
								System.out.println(new Date() + " [EgInsideViewPushHelper] TSClientUsersInfo took "+ (end - start) +" milliseconds "+" data1 =>"+data1);
							}
							
							if(data1 == null){
								data1 = new ArrayList();
							}
							// Stored under the name the tsclientusernames command uses, so that
							// command reuses this result later in the pass.
							ht_CommandOutputs.put("tsclientusernames",data1);
							
							start = System.currentTimeMillis();
							// getSessionId picks the first session numbered 1 or more whose name
							// is "console"; 0 means none was found and the session-based lookups
							// are skipped.
							clientSessId = getSessionId(data1);
							end = System.currentTimeMillis();
							if(debug){
								System.out.println(new Date() + " [EgInsideViewPushHelper] getSessionId took "+ (end - start) +" milliseconds clientSessId ==>"+clientSessId);
							}
							
							ht_EnvVariables = null;
							if(clientSessId > 0){
								
								start = System.currentTimeMillis();
								ht_EnvVariables = getEnvironmentVariable(clientSessId);
								end = System.currentTimeMillis();
								if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper] getEnvironmentVariable took "+ (end - start) +" milliseconds");
								}
								if(ht_EnvVariables != null && ht_EnvVariables.size() > 0 ){
									int k = clientSessId;
																		
									// The user name comes from the session environment first;
									// whoami inside the session is the fallback when it is missing
									// or blank.
									loginUser = (String) ht_EnvVariables.get("AppStream_UserName");
									
									if(loginUser == null || loginUser.trim().length() == 0){
																				
										start = System.currentTimeMillis();
										String tempUser = RunWhoamiInSession(clientSessId);
										end = System.currentTimeMillis();
										if(debug){
											System.out.println(new Date() + " [EgInsideViewPushHelper] RunWhoamiInSession took "+ (end - start) +" milliseconds  tempUser = "+tempUser);
										}
										if(tempUser != null && tempUser.trim().length() > 0){
											tempUser = tempUser.trim();
											if(tempUser.indexOf("\\") > 0){
												int ind = tempUser.indexOf("\\");
												appStrDomainName = tempUser.substring(0,ind);
												loginUser = tempUser.substring(ind+1);
												
											}else if(tempUser.indexOf("@") >  0){
												int ind = tempUser.indexOf("@");
												appStrDomainName = tempUser.substring(ind+1);
												if(appStrDomainName != null && appStrDomainName.trim().length() > 0 ){
													if(appStrDomainName.indexOf(".") > 0 ){
														appStrDomainName = appStrDomainName.substring(0,appStrDomainName.indexOf("."));
													}													
												}
												loginUser = tempUser.substring(0,ind);
											}											
										}										
									}
																		
									// A numeric AppStream_Session_ID different from the console
									// session found above replaces clientSessId; a missing or
									// non-numeric value leaves it unchanged.
									sessionId = (String) ht_EnvVariables.get("AppStream_Session_ID");
									stackName = (String) ht_EnvVariables.get("AppStream_Stack_Name");
											
									try{
										int s = Integer.parseInt(sessionId);
										if(k != s ){
											clientSessId = s;											
										}
									}catch (Exception ej) { }
									
								}//if(ht_EnvVariables != null)
							}
							if(debug){
								System.out.println(new Date() + " [EgInsideViewPushHelper] [appstream] loginUser =>"+loginUser+" and appStrDomainName =>"+appStrDomainName+" clientSessId ==>"+clientSessId);
							}
							
							if(loginUser != null && loginUser.trim().length() > 0 ){
								if (loginUser.indexOf("@") > 0 || loginUser.indexOf("\\") > 0){

									String tempUser = loginUser;
									int index1 = tempUser.indexOf("@");
									int index2 = tempUser.indexOf("\\");
				
									if (index1 > 0) {
										loginUser = tempUser.substring(0, index1);
									} else if (index2 > 0) {
										loginUser = tempUser.substring(index2+1);
									}
								}
							}//if(loginUser != null && loginUser.trim().length() > 0 )
							
							if(debug){
								System.out.println("[EgInsideViewPushHelper] [appstream222] loginUser =>"+loginUser+" and appStrDomainName =>"+appStrDomainName+" clientSessId ==>"+clientSessId);
							}
							
							start = System.currentTimeMillis();
							ArrayList al_appStreamData = null;
							String fileName1 = "agent.metrics.json";
							// Each log result is wrapped as [lines, empty error list] so it has
							// the same shape as command output.
							al_appStreamData = getAwsAppStreamClientData(fileName1);
							end = System.currentTimeMillis();
							if(debug){
								System.out.println(new Date() + " [EgInsideViewPushHelper] agent.metrics.json took ="+(end - start)+" milliseconds ");
							}
							
							if(al_appStreamData != null && al_appStreamData.size() > 0 )
							{
								ArrayList al_output = new ArrayList();
								al_output.add(al_appStreamData);
								al_output.add(new ArrayList());
								ht_CommandOutputs.put("awsappstream-agentmetrics",al_output);
							}
							
							start = System.currentTimeMillis();
							ArrayList al_appStreamServerData = null;
							fileName1 = "server-metrics.json";
							al_appStreamServerData = getAwsAppStreamClientData(fileName1);
							end = System.currentTimeMillis();
							if(debug){
								System.out.println(new Date() + " [EgInsideViewPushHelper] server-metrics.json took ="+(end - start)+" milliseconds ");
							}
							
							if(al_appStreamServerData != null && al_appStreamServerData.size() > 0 )
							{
								ArrayList al_output = new ArrayList();
								al_output.add(al_appStreamServerData);
								al_output.add(new ArrayList());
								ht_CommandOutputs.put("awsappstream-servermetrics",al_output);
							}							
							
						}//if(isAwsAppStreamVm)
					}// if(!appLaunchDone)
					// Protocol flags for this pass; a detected PCoIP session stops the Blast
					// collector and the reverse, and which one runs first follows the sorted
					// schedule order.
					boolean isPCOIPSess = false;
					boolean isBlastSess = false;
					while(i.hasNext())
					{
						long nowTime = System.currentTimeMillis();
						comToExec = (String)i.next();
						if(comToExec != null && comToExec.length() != 0 && !comToExec.equalsIgnoreCase("appstreamcheck"))
						{
							Long nextRun = (Long)ht_commandsNextExectionTime.get(comToExec);
							// Entries not yet due are skipped; they remain in the schedule for a
							// later pass.
							if(nextRun != null && nextRun.longValue() > nowTime)
								continue;

							long nextPeriod = getNextRunTime(4 * (measurePeriod / 5));
							if(debug){
								System.out.println(new Date() + " [EgInsideViewPushHelper] 111 inside thread  command =" + comToExec + " curent time =" + new Date() + " next execution time =" + new Date(nextPeriod));
							}

							// Rescheduled before running, so a failing or timed-out entry still
							// waits a full interval.
							ht_commandsNextExectionTime.put(comToExec, new Long(nextPeriod));

							String lcomToExec = comToExec.trim().toLowerCase();
							if(debug){
								System.out.println("[EgInsideViewPushHelper]  comToExec =" + comToExec + " at " + new Date());
							}

							// App launch runs in-process and records its start time, which
							// checkAppLaunchEnabled later uses to clean up after 15 minutes.
							if(lcomToExec.equals("applaunch.exe"))
							{
								long currentTime = System.currentTimeMillis();

								start = System.currentTimeMillis();

								appLaunch.put("vmgapplaunch.exe", new Long(currentTime));
								EgInsideViewAppLaunch launch = new EgInsideViewAppLaunch(installDir);
								data1 = launch.execute();
								end = System.currentTimeMillis();
								if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
								}
								if(data1 == null)
								{
									data1 = new ArrayList();
								}
								ht_CommandOutputs.put("vmgapplaunch.exe", data1);
								continue;
							}
							
							if(lcomToExec.equals("userprocessinputdelay"))
							{
								start = System.currentTimeMillis();
								UserProcessInputDelay obj = UserProcessInputDelay.getInstance();
								data1 = obj.getUserProcessInputDelayData();
								end = System.currentTimeMillis();
								if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + " UserProcessInputDelay  took =" + (end - start) + " milliseconds ");
								}
								if(data1 == null)
								{
									data1 = new ArrayList();
								}
								ht_CommandOutputs.put("userprocessinputdelay", data1);
								continue;
							}

							if(lcomToExec.equals("usersessioninputdelay"))
							{
								start = System.currentTimeMillis();
								UserSessionInputDelay obj = UserSessionInputDelay.getInstance();
								data1 = obj.getUserSessionInputDelayData();
								end = System.currentTimeMillis();
								if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + " UserSessionInputDelay  took =" + (end - start) + " milliseconds ");
								}
								if(data1 == null)
								{
									data1 = new ArrayList();
								}
								ht_CommandOutputs.put("usersessioninputdelay", data1);
								continue;
							}
							
							// Client network metrics run only on physical machines; each step runs
							// only if the previous one produced data: trace-path IPs (at least two
							// entries), then ping results, then Wi-Fi signal information.
							if(lcomToExec.equals("clientmetricinformation"))
							{
								start = System.currentTimeMillis();	
								InsideViewClientMetrics obj = new InsideViewClientMetrics(installDir);   
								
								if(isVmTypeCheckFistTime)
		        				{        						
		        					checkMachineType();
		        					isVmTypeCheckFistTime = false;
		        				}
								if(!isPhysicalMachine)
		        				{		        					
		        					continue;
		        				}
								
								ArrayList IpOutList = obj.getIpFromTracePathCmd();
								if(IpOutList!=null && IpOutList.size()>=2)
								{
									ht_CommandOutputs.put("traceipfrompath", IpOutList);
									ArrayList callPingThreadList = obj.callPingTestThread();
									if(callPingThreadList!=null && callPingThreadList.size()!=0)
									{										
										ht_CommandOutputs.put("testpingthread", callPingThreadList);
										ArrayList wifiSignalList = obj.getWifiSignalInfo();										
										if(wifiSignalList == null)
										{								
											wifiSignalList = new ArrayList();
										}
										ht_CommandOutputs.put("wifisignalinfo", wifiSignalList);
										end = System.currentTimeMillis();
										if(debug)
										{
										System.out.println(new Date() + " [EgInsideViewPushHelper]  lcomToExec =" + lcomToExec + " UserProcessInputDelay  took =" + (end - start) + " milliseconds ");
										}
										System.out.println("[EgInsideViewPushHelper] ht_CommandOutputs-->" + ht_CommandOutputs);										
									}
									else
									{
										System.out.println("[EgInsideViewPushHelper] callPingThreadList is null or empty");
										ht_CommandOutputs.put("testpingthread", callPingThreadList);
									}
								}
								else
								{
									// Without enough trace-path data an empty list is stored so
									// the key is still present.
									System.out.println("[EgInsideViewPushHelper] IpOutList is null or doesn't have both local and ISP IP information");
									ArrayList tempIpOutList = new ArrayList();									
									ht_CommandOutputs.put("traceipfrompath", tempIpOutList);
								}								
								continue;
							}

							// With isUseJni() true, known names are answered by in-process
							// collectors, matched by substring of the lower-cased command; names
							// not matched here fall through to the failed-command check and a
							// worker thread.
							if(EgVMAgentConfigInfo.isUseJni())
							{
								start = System.currentTimeMillis();
								if(lcomToExec.indexOf("vmgpagefiletest") > -1)
								{
									PageFile obj = PageFile.getInstance();
									data1 = obj.getPageFileData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmguptimetest") > -1)
								{
									Uptime obj = Uptime.getInstance();
									data1 = obj.getUptimeData();
									end = System.currentTimeMillis();
									if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgwinmemorytest") > -1)
								{
									WinMemory obj = WinMemory.getInstance();
									data1 = obj.getWinMemoryData();
									end = System.currentTimeMillis();
									if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgdiskactivitytest_dd") > -1)
								{
									DiskActivity_DD obj = DiskActivity_DD.getInstance();
									data1 = obj.getDiskActivityDDData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgdiskactivitytest") > -1)
								{
									DiskActivity obj = DiskActivity.getInstance();
									data1 = obj.getDiskActivityData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									// without usable JNI data the external command is run instead
									if(data1 != null && data1.size() >= 2){
										ArrayList alTemp = (ArrayList)data1.get(0);
										if(alTemp != null && alTemp.size() == 0){
											ht_CommandOutputs.put(comToExec, new ArrayList());
											continue;
										}
										ht_CommandOutputs.put(comToExec, data1);
										continue;
									}
								}
								else if(lcomToExec.indexOf("vmggetcpu") > -1)
								{
									GetCPU obj = GetCPU.getInstance();
									data1 = obj.getGetCPUData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgoshandletest") > -1)
								{
									OSHandle obj = OSHandle.getInstance();
									data1 = obj.getOSHandleData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgsystemtest") > -1)
								{
									SystemInfo obj = SystemInfo.getInstance();
									data1 = obj.getSystemInfoData();
									end = System.currentTimeMillis();
									if(debug){ 
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgtcptraffictest") > -1)
								{
									TCPTraffic obj = TCPTraffic.getInstance();
									data1 = obj.getTCPTrafficData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgwinnetworktraffictest") > -1)
								{
									WinNetworkTraffic obj = WinNetworkTraffic.getInstance();
									data1 = obj.getWinNetworkTrafficData();
									end = System.currentTimeMillis();
									if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgblasttest") > -1 && !isPCOIPSess)
								{
									VMwareBlast obj = VMwareBlast.getInstance();
									ArrayList data2 = obj.getVMwareBlastData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data2 != null)
									{
										data1 = new ArrayList();
										int size = data2.size();
										if(size >= 2)
										{
											data1 = (ArrayList)data2.get(0);
										}
										size = data1.size();
										for(int mn = 0; mn < size; mn++)
										{
											// Only the first line containing '=' is examined: a
											// key with "-1" in its text after '#' plus two
											// characters means no session, and a value with at
											// least two '#'-separated parts, such as "a#b", marks
											// a Blast session.
											String blastOutLine = (String)data1.get(mn);
											if(blastOutLine == null || blastOutLine.trim().length() == 0)
												continue;
											
											blastOutLine = blastOutLine.trim();
											StringTokenizer st = new StringTokenizer(blastOutLine,"=");
											if(st.countTokens() >= 2)
											{
												String key = st.nextToken().trim();
												
												if(key != null  &&  key.indexOf("#") > 0)
		                                        {	                                        	
		                                            int indexx = key.indexOf("#");
		                                            String info_key = "";                                             
		                                            info_key = key.substring(indexx+2);
		                                           
		                                            if(info_key.indexOf("-1") > 0){
		                                            	isBlastSess = false;
		                                            	break;
		                                            }		                                                
		                                        }		                                       
												
												String val = st.nextToken().trim();
												StringTokenizer st1 = new StringTokenizer(val,"#");
												int count = st1.countTokens();
												if(count >= 2){
													isBlastSess = true;
													if(debug)
													System.out.println("[EgInsideViewPushHelper] User connected trhough Blast protocol : " + isBlastSess);
												}	
												break;
											}
											
										}
									}else{										
										data2 = new ArrayList();
									}
									if(isBlastSess){
										ht_CommandOutputs.put(comToExec, data2);
									}	
									continue;
								}
								else if(lcomToExec.indexOf("vmgbrowseract") > -1)
								{
									BrowserActivity obj = BrowserActivity.getInstance();
									data1 = obj.getBrowserActivityData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgctxprofilemgmt") > -1)
								{
									CitrixProfileMgmt obj = CitrixProfileMgmt.getInstance();
									data1 = obj.getCitrixProfileMgmtData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgicasessiontest.exe") > -1)
								{
									String icaSessionScriptCmd = "cscript.exe " + installDir + "/bin/VmgICASessionTest.vbs //Nologo";
									EgUtilities util = EgUtilities.createInstance();
									data1 = util.getExecOutputLines(icaSessionScriptCmd);
									util = null;
									
									if(data1 != null && data1.size() >= 2)
									{
										ArrayList alTemp = (ArrayList)data1.get(0);
										if(alTemp != null && alTemp.size() == 0){
											System.out.println("[EgInsideViewWorker] vmgicasessiontest.vbs script output is empty " + data1);
											System.out.println("[EgInsideViewWorker] Going to get data for vmgicasessiontest from JNA data " + data1);
											// script gave nothing, fall back to the JNA data
											CitrixICASession obj = CitrixICASession.getInstance();    					
						        			data1 = obj.getCitrixICASessionData();
										}
									}//if(data1 != null && data1.size() >= 2)
																	
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgpcoipsession") > -1 && !isBlastSess)
								{
									VMwarePCoIP obj = VMwarePCoIP.getInstance();
									ArrayList data2 = obj.getVMwarePCoIPData();
									end = System.currentTimeMillis();
									if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}									
									
									if(data2 != null)
									{
										data1 = new ArrayList();
										int size = data2.size();
										if(size >= 2)
										{
											data1 = (ArrayList)data2.get(0);											
										}
										size = data1.size();
										for(int mn = 0; mn < size; mn++)
										{
											String pcoipOutLine = (String)data1.get(mn);
											if(pcoipOutLine == null || pcoipOutLine.trim().length() == 0)
												continue;
											
											pcoipOutLine = pcoipOutLine.trim();
											StringTokenizer st = new StringTokenizer(pcoipOutLine,"=");
											if(st.countTokens() >= 2)
											{
												String key = st.nextToken().trim();
												
												if( key != null  &&  key.indexOf("#") > 0)
		                                        {	                                        	
		                                            int indexx = key.indexOf("#");
		                                            String info_key = "";                                             
		                                            info_key = key.substring(indexx+2);
		                                           
		                                            if(info_key.indexOf("-1") > 0){
		                                            	isPCOIPSess = false;
		                                            	break;
		                                            }		                                                
		                                        }
												
												String val = st.nextToken().trim();
												StringTokenizer st1 = new StringTokenizer(val,"#");
												int count = st1.countTokens();
												if(count >= 2){
													isPCOIPSess = true;
													if(debug)
													System.out.println("[EgInsideViewPushHelper] User connected trhough PCOIP protocol : " + isPCOIPSess);
												}												
												break;
											}											
										}
									}else{
										data2 = new ArrayList();
									}
									if(isPCOIPSess){
										ht_CommandOutputs.put(comToExec, data2);
									}
									
									continue;
								}
								else if(lcomToExec.indexOf("remotefxusers") > -1 && (!osInfoCheck || (!brokerCitrix && !brokerVMware)))
								{
									RemoteFXUsers obj = RemoteFXUsers.getInstance();
									data1 = obj.getRemoteFxUsersData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgosmemorytest") > -1)
								{
									OSMemory obj = OSMemory.getInstance();
									data1 = obj.getOSMemoryData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("findmemory") > -1)
								{
									OSMemory obj = OSMemory.getInstance();
									data1 = obj.getTotalMemory();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("eg_diskspace") > -1)
								{
									DiskSpace obj = DiskSpace.getInstance();
									data1 = obj.getDiskSpaceData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgwinservicetest") > -1)
								{
									WindowsServices obj = WindowsServices.getInstance();
									data1 = obj.getWindowsServicesData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgapplicationtest") > -1)
								{
									WindowsProcesses obj = WindowsProcesses.getInstance();
									data1 = obj.getProcessesData();									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("citrixteamsinfo") > -1)
								{
									CitrixTeams obj = CitrixTeams.getInstance();
									data1 = obj.getCitrixTeamsData();									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("netstat /s") > -1)
								{
									NetStats obj = NetStats.getInstance();
									data1 = obj.getNetStatsData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("netstat -an -p tcp") > -1)
								{
									NetStats obj = NetStats.getInstance();
									data1 = obj.getNetStatsDDData();
									end = System.currentTimeMillis();
									if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("ts_users") > -1)
								{									
									// For AppStream one line is built in the same "#*#"-separated
									// form ts_users.exe produces; the later user-profile code
									// reads its third field, so a line built for user "u" yields
									// "UserName=u" and then "u".
									data1 = null;
									
									if(isAwsAppStreamVm){
										if(debug){
											System.out.println("[EgInsideViewPushHelper] coming into [appstream] appstream VM");
										}
										String appStrLine = "";
										// Without both a session and a user name the output list
										// stays empty, which later code treats as no logged-on
										// user.
										if(clientSessId > 0 && (loginUser != null && loginUser.trim().length() > 0) ){
											appStrLine = "ProtocolType=Console#*#DomainName="+appStrDomainName+"#*#UserName="+loginUser+"#*#IpAddress=0.0.0.0#*#"+loginUser;																				
										}
										if(debug){
											System.out.println(new Date() + " [EgInsideViewPushHelper] ts_users [appstream] appStrLine =>"+appStrLine);
										}
										
										data1 = new ArrayList();
										
										outList = new ArrayList();
										errList = new ArrayList();

										if(appStrLine != null && appStrLine.trim().length() > 0 ){											
											outList.add(appStrLine);
										}										
										data1.add(outList);
										data1.add(errList);
										
										if(debug){
											System.out.println("[EgInsideViewPushHelper] ts_users  [appstream] data1 =>"+data1);
										}
									}else{
										TSUsersInfo obj = TSUsersInfo.getInstance();
										data1 = obj.getTSUsersData();	
										if(debug){
										System.out.println("[EgInsideViewPushHelper] ts_users  data1= "+data1 );
										}
									}									
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper] ts_users final  data1= "+data1 );
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("tsclientusernames") > -1)
								{
									// Reuses the data the AppStream block already put under
									// "tsclientusernames" in this pass instead of querying again.
									if(ht_CommandOutputs != null){										
										if(ht_CommandOutputs.containsKey("tsclientusernames")){
											
											ArrayList clientUsersData = (ArrayList)ht_CommandOutputs.get("tsclientusernames");
											
											if(clientUsersData == null)
											{
												clientUsersData = new ArrayList();
											}
											ht_CommandOutputs.put(comToExec, clientUsersData);
											continue;
										}										
									}
									
									TSClientUsersInfo obj = TSClientUsersInfo.getInstance();
									data1 = obj.getTSClientUsersData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgctxxcxaframe") > -1)
								{
									CitrixFrames obj = CitrixFrames.getInstance();
									data1 = obj.getCitrixFramesData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("vmgctxxcxasessiondetails") > -1)
								{
									CitrixSessions obj = CitrixSessions.getInstance();
									data1 = obj.getCitrixSessionsData();
									end = System.currentTimeMillis();
									if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper]  comToExec =" + comToExec + "  took =" + (end - start) + " milliseconds ");
									}
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("hvdynamicmemis") > -1)
								{
									HvDynamicMemIS obj = HvDynamicMemIS.getInstance();
									data1 = obj.getHvDynMemoryData();
									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("citrixpvsnetwork") > -1)
								{
									CitrixPVSNetwork obj = CitrixPVSNetwork.getInstance();
									data1 = obj.getCitrixPVSNetworkData();
									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("citrixpvswritecache") > -1)
								{
									CitrixPVSWriteCache obj = CitrixPVSWriteCache.getInstance();
									data1 = obj.getCitrixPVSWCaheData();
									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("citrixpvstarget") > -1)
								{
									CitrixPVSTarget obj = CitrixPVSTarget.getInstance();
									data1 = obj.getCitrixPVSTargetData();
									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("ctxmcsstoragedriver") > -1)
								{
									CitrixMCSStorageDriver obj = CitrixMCSStorageDriver.getInstance();
									data1 = obj.getCtxMCSStorageDriverData();
									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("ctxxcxainfo") > -1)
								{
									CitrixVDAProps obj = CitrixVDAProps.getInstance();
									data1 = obj.getCitrixVDAData();
									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
								else if(lcomToExec.indexOf("gpuadapter") > -1)
								{
									GPUAdapterInfo obj = GPUAdapterInfo.getInstance();
									data1 = obj.getGPUData(installDir);
									
									if(data1 == null)
									{
										data1 = new ArrayList();
									}
									ht_CommandOutputs.put(comToExec, data1);
									continue;
								}
							}// if(EgVMAgentConfigInfo.isUseJni())


							// A command that failed less than an hour ago is skipped and its next
							// run set to one hour after that failure; older entries are removed
							// and the command runs again.
							if(ht_FailedCommands.containsKey(comToExec))
							{
								Long l_lastT = (Long)ht_FailedCommands.get(comToExec);
								long lastCmdExTime = 0;
								long currentT = System.currentTimeMillis();

								if(l_lastT != null)
									lastCmdExTime = l_lastT.longValue();

								long elapsed = currentT - lastCmdExTime;	
								if(elapsed < failedCmdsRecheckTime) // 1 hour
								{
									ht_commandsNextExectionTime.put(comToExec, new Long(lastCmdExTime + failedCmdsRecheckTime));	
									if(debug){
									System.out.println("[EgInsideViewPushHelper] command " + comToExec + " is in failed list. dont execute this command");
									}
									continue;
								}
								else
									ht_FailedCommands.remove(comToExec);
							}

							// eg_diskalign.vbs is never run, even if it reaches the schedule by
							// another path.
							if(lcomToExec.indexOf("eg_diskalign.vbs") >= 0)
								continue;

							startTime = System.currentTimeMillis();

							curr = System.currentTimeMillis();
							// Throttle: while maxCmdThreads workers are active, finished ones are
							// harvested and hung ones dropped every 2 seconds until a slot frees
							// up.
							while(true)
							{
								if(threads.size() < maxCmdThreads)
									break;
								for(int t1 = 0; t1 < threads.size(); t1++)
								{
									EgInsideViewPushThread thread = (EgInsideViewPushThread)threads.get(t1);
									if(thread.isDone())
									{
										String command = thread.getCommand();
										// w32tm workers run with computed arguments from
										// getComputerName, so their results are stored under the
										// scheduled key instead.
										if(command.indexOf("w32tm") > -1)
											command = "w32tm /monitor /computers";

										ArrayList output = thread.getOutput();
										if(debug){
											System.out.println(new Date() + " [EgInsideViewPushHelper] 111 inside thread command =" + command + "\toutput =" + output);
										}
										long currTime = System.currentTimeMillis();
										if(command != null && output != null && output.size() >= 2)
										{
											ArrayList al_tempout = (ArrayList)output.get(0);

											// An empty output list marks failure, except for
											// ts_users.exe and horizonviewclientdetails.exe, where
											// empty means no user is logged on; VmgCtxXcXAEuem.vbs
											// is never marked failed in this loop.
											if((al_tempout == null || al_tempout.size() == 0) && (command.indexOf("ts_users.exe") < 0 && command.indexOf("horizonviewclientdetails.exe") < 0))
											{
												if(!command.equalsIgnoreCase("VmgCtxXcXAEuem.vbs"))
													ht_FailedCommands.put(command, new Long(currTime));
												
												threads.remove(t1);
												t1--;
												continue;
											}
											
											
											if((command.indexOf("ts_users.exe") >= 0 || command.indexOf("horizonviewclientdetails.exe") >= 0)){
												
												String currTsUserOutput = "";
												
												if(al_tempout != null && al_tempout.size() > 0){
													currTsUserOutput = (String)al_tempout.get(0);
												}
												// A new first user line clears all parked failures,
												// so commands that depend on a user session are
												// retried after a logon change.
												if(currTsUserOutput != null && !currTsUserOutput.equalsIgnoreCase(previousTsUserOutput))
												{
													ht_FailedCommands = new Hashtable();
													previousTsUserOutput = currTsUserOutput;
												}
											}
																					
											// On Windows 11 the first eg_osinfo.exe line is
											// replaced by the name from os-info.vbs, for example
											// "Name:Microsoft Windows 11 Pro|x" becomes "OS
											// Name=Windows 11 Pro"; the parsed name is cached for
											// an hour in osInfoCacheList.
											if(command.indexOf("eg_osinfo.exe") >= 0)
											{
												String osName = System.getProperty("os.name");
												if(osName != null && osName.toLowerCase().indexOf("windows 11") > -1)
												{
													outList = (ArrayList) output.get(0);
													errList = (ArrayList) output.get(1);
													if(outList != null && outList.size() > 0)
													{
														osName = osName.trim();
														ArrayList aList = null;
														long currentTime = System.currentTimeMillis();
														long diffTime = currentTime - lastEgOsInfoRunTime;														
														if(diffTime >= egOsInfoCacheTime)
														{
															String osInfo = "cscript.exe " + installDir + "/bin/os-info.vbs";
															EgUtilities util = EgUtilities.createInstance();
															aList = util.getExecOutputLines(osInfo);
															if(aList != null && aList.size() >= 2){
																aList = (ArrayList)aList.get(0);
																if(aList != null){
																	int aListSize = aList.size();
																	for(int g = 0; g < aListSize; g++){	
																		String line = (String)aList.get(g);
																		if(line != null && line.trim().length() != 0){
																			line = line.trim();
	                                                            		   if(line.startsWith("Name:")){
	                                                            			   int colonIdx = line.indexOf(":");
	                                                            			   int pipeIdx = line.indexOf("|");
	                                                            			   if(pipeIdx > colonIdx){
	                                                            				   line = line.substring((colonIdx+1),pipeIdx);
	                                                            				   line = line.trim();
	                                                            				   if(line.toLowerCase().startsWith("microsoft")){
	                                                            					   // Removes the 9-character "microsoft" prefix that
	                                                            					   // the test above found, ignoring case.
	                                                            					   line = line.substring(9);
	                                                            				   }
	                                                            				   line = line.trim();
	                                                            				   if(line.length() > 0 ){
	                                                            					   osName = line;
	                                                            				   }
	                                                            			   }
	                                                            			   break;
	                                                            		   }
																	   }																		
																		
																	}//for(int g = 0 ; g < aListSize ; g++)
																}
															}

															aList = new ArrayList();
															aList.add(osName);
															osInfoCacheList = (ArrayList)aList.clone();
															lastEgOsInfoRunTime = System.currentTimeMillis();

														}else{
															aList = (ArrayList)osInfoCacheList.clone();
															if(aList != null && aList.size() > 0){
																osName = (String)aList.get(0);
															}
														}
														
														osName = "OS Name=" + osName;
														outList.set(0, osName);
														output.set(0, outList);
													}
													if(debug){
														System.out.println(new Date() + " [EgInsideViewPushHelper] 111 inside thread command =" + command + "\tfinal output =" + output);
													}
												}
											}
											
											String tempCmd = getCommandName(command);		

											// The GPU query command also triggers a process list
											// and a licensing registry query, stored under their
											// own keys when they return anything.
											if(tempCmd.indexOf("/nvidia-smi.exe") > 0)
											{											
												tempCmd = tempCmd.toLowerCase();
												EgUtilities util = EgUtilities.createInstance();
												ArrayList taskListOut = util.getExecOutputLines("tasklist");
												if(taskListOut != null && taskListOut.size() > 0)
												{
													ht_CommandOutputs.put("tasklist", taskListOut);
												}
												
												if(debug){
													System.out.println(new Date() + " [EgInsideViewPushHelper] 111 command =tasklist\toutput =" + taskListOut);
												}
											
												String commandToExecute = "REG QUERY \"HKLM\\SOFTWARE\\NVIDIA Corporation\\Global\\GridLicensing\"";
												ArrayList gpuLicense = util.getExecOutputLines(commandToExecute);
												if(debug){
													System.out.println(new Date() + " [EgInsideViewPushHelper] 111 command =gpuLicense\toutput =" + gpuLicense);
												}
												if(gpuLicense != null && gpuLicense.size() > 0)
												{
													ht_CommandOutputs.put("vmggpulicensedd", gpuLicense);
												}
											}		
											ht_CommandOutputs.put(tempCmd, output);											
										}
										else if(output == null || output.size() == 0)
										{
											ht_FailedCommands.put(command, new Long(currTime));
											ht_commandsNextExectionTime.put(command, new Long(currTime + failedCmdsRecheckTime));	
										}
										threads.remove(t1);
										t1--;
									}
									else
									{
										curr = System.currentTimeMillis();
										// Hung worker: it is interrupted and an empty list is
										// stored under its key so the key is still reported.
										if((curr - thread.startTime) > commandTimeOut)
										{
											String command = thread.getCommand();
											if(command.indexOf("w32tm") > -1)
												command = "w32tm /monitor /computers";
											try
											{
												thread.interrupt();
											}
											catch(Exception e)
											{
											}
											if(command != null)
												ht_CommandOutputs.put(getCommandName(command), new ArrayList());
											threads.remove(t1);
											t1--;
										}
									}
								}

								// Break as soon as no worker remains; otherwise wait 2 seconds
								// before polling again.
								if(threads.size() == 0)
									break;

								try
								{
									Thread.sleep(2 * 1000);
								}
								catch(Exception r)
								{
								}
							}// while

							// w32tm is launched with the command getComputerName builds; if that
							// is null or empty, the plain scheduled command runs.
							if(comToExec.equalsIgnoreCase("w32tm /monitor /computers"))
							{
								String computerName = getComputerName();
								if(computerName != null && computerName.length() > 0)
									comToExec = computerName;
							}
							
							pushThread = new EgInsideViewPushThread(installDir, comToExec);
							threads.add(pushThread);

						}// if
					}// while
				}// if(result != null)

				curr = System.currentTimeMillis();
				if(threads == null || threads.size() <= 0)
				{
				}
				else
				{
					// Drain loop: after every due entry is queued, waits for all remaining workers
					// with the same harvest and timeout rules; here every empty result is recorded
					// as failed, without the VmgCtxXcXAEuem.vbs exemption.
					while(true)
					{
						curr = System.currentTimeMillis();
						for(t = 0; t < threads.size(); t++)
						{
							EgInsideViewPushThread thread = (EgInsideViewPushThread)threads.get(t);

							if(thread.isDone())
							{
								String command = thread.getCommand();
								if(command.indexOf("w32tm") > -1)
									command = "w32tm /monitor /computers";

								ArrayList output = thread.getOutput();
								if(debug){
									System.out.println(new Date() + " [EgInsideViewPushHelper] 222 command =" + command + "\toutput =" + output);
								}
								long currTime = System.currentTimeMillis();
								if(command != null && output != null && output.size() >= 2)
								{
									ArrayList al_tempout = (ArrayList)output.get(0);

									if((al_tempout == null || al_tempout.size() == 0) && (command.indexOf("ts_users.exe") < 0 && command.indexOf("horizonviewclientdetails.exe") < 0))
									{
										if(debug){
										System.out.println("[EgInsideViewPushHelper] 222 command =" + command + " putting in failed commands");
										}
										ht_FailedCommands.put(command, new Long(currTime));
										threads.remove(t);
										t--;
										continue;
									}
									
									if((command.indexOf("ts_users.exe") >= 0 || command.indexOf("horizonviewclientdetails.exe") >= 0)){
										
										String currTsUserOutput = "";
										
										if(al_tempout != null && al_tempout.size() > 0){
											currTsUserOutput = (String)al_tempout.get(0);
										}
										if(currTsUserOutput != null && !currTsUserOutput.equalsIgnoreCase(previousTsUserOutput))
										{
											ht_FailedCommands = new Hashtable();
											previousTsUserOutput = currTsUserOutput;
										}
									}	
									
									if(command.indexOf("eg_osinfo.exe") >= 0)
									{
										String osName = System.getProperty("os.name");
										if(osName != null && osName.toLowerCase().indexOf("windows 11") > -1)
										{
											
											outList = (ArrayList) output.get(0);
											errList = (ArrayList) output.get(1);
											if(outList != null && outList.size() > 0)
											{
												osName = osName.trim();
												ArrayList aList = null;
												long currentTime = System.currentTimeMillis();
												long diffTime = currentTime - lastEgOsInfoRunTime;
		
												if(diffTime >= egOsInfoCacheTime)
												{
													String osInfo = "cscript.exe " + installDir + "/bin/os-info.vbs";
													EgUtilities util = EgUtilities.createInstance();
													aList = util.getExecOutputLines(osInfo);
													if(aList != null && aList.size() >= 2){
														aList = (ArrayList)aList.get(0);
														if(aList != null){
															int aListSize = aList.size();
															for(int g = 0; g < aListSize; g++){	
																String line = (String)aList.get(g);
																if(line != null && line.trim().length() != 0){
																	line = line.trim();
																	if(line.startsWith("Name:"))
                                                            		   {
                                                            			   int colonIdx = line.indexOf(":");
                                                            			   int pipeIdx = line.indexOf("|");
                                                            			   if(pipeIdx > colonIdx){
                                                            				   line = line.substring((colonIdx+1),pipeIdx);
                                                            				   line = line.trim();
                                                            				   if(line.toLowerCase().startsWith("microsoft")){
                                                            					   line = line.substring(9);
                                                            				   }
                                                            				   line = line.trim();
                                                            				   if(line.length() > 0 ){
                                                            					   osName = line;
                                                            				   }
                                                            			   }
                                                            			   break;
                                                            		   }																										
																}
																
															}//for(int g = 0 ; g < aListSize ; g++)
														}
													}

													aList = new ArrayList();
													aList.add(osName);
													osInfoCacheList = (ArrayList)aList.clone();
													lastEgOsInfoRunTime = System.currentTimeMillis();
													
												}else{
													aList = (ArrayList)osInfoCacheList.clone();
													if(aList != null && aList.size() > 0){
														osName = (String)aList.get(0);
													}
												}
												
												
												osName = "OS Name=" + osName;
												outList.set(0, osName);
												output.set(0, outList);
											}
											if(debug){
												System.out.println(new Date() + " [EgInsideViewPushHelper] 222 command =" + command + "\tfinal output =" + output);
											}
										}//if(osName != null && osName.toLowerCase().indexOf("windows 11") > -1)
									}//if(command.indexOf("eg_osinfo.exe") >= 0)
									
									String tempCmd = getCommandName(command);

									if(tempCmd.indexOf("/nvidia-smi.exe") > 0)
									{
										tempCmd = tempCmd.toLowerCase();
										EgUtilities util = EgUtilities.createInstance();
										ArrayList taskListOut = util.getExecOutputLines("tasklist");
										if(taskListOut != null && taskListOut.size() > 0)
										{
											ht_CommandOutputs.put("tasklist", taskListOut);
										}
										if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper] 222 command =tasklist\toutput =" + taskListOut);
										}

										String commandToExecute = "REG QUERY \"HKLM\\SOFTWARE\\NVIDIA Corporation\\Global\\GridLicensing\"";
										ArrayList gpuLicense = util.getExecOutputLines(commandToExecute);
										if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper] 222 command =gpuLicense\toutput =" + gpuLicense);
										}
										if(gpuLicense != null && gpuLicense.size() > 0)
										{
											ht_CommandOutputs.put("vmggpulicensedd", gpuLicense);
										}
									}
									ht_CommandOutputs.put(tempCmd, output);
								}
								else if(output == null || output.size() == 0)
								{																		
									ht_FailedCommands.put(command, new Long(currTime));
									ht_commandsNextExectionTime.put(command, new Long(currTime + failedCmdsRecheckTime));
								}
								threads.remove(t);
								t--;
							}
							else
							{
								curr = System.currentTimeMillis();
								if((curr - thread.startTime) > commandTimeOut)
								{
									String command = thread.getCommand();
									if(command.indexOf("w32tm") > -1)
										command = "w32tm /monitor /computers";

									try
									{
										thread.interrupt();
										thread = null;
									}
									catch(Exception e)
									{
									}
									threads.remove(t);
									t--;

									if(command != null)
										ht_CommandOutputs.put(getCommandName(command), new ArrayList());
								}
							}
						}

						if(threads == null || threads.size() == 0)
							break;

						try
						{
							Thread.sleep(2 * 1000);
						}
						catch(Exception r)
						{
						}
					}
				}
				
				// Until an "OS Name" line is seen, each pass scans this pass's eg_osinfo.exe
				// output; the OS name and broker values found set flags that then hold for the
				// rest of the thread's life.
				if(!osInfoCheck)
				{
					ArrayList osinfo_outpt = (ArrayList)ht_CommandOutputs.get("eg_osinfo.exe");
					if(osinfo_outpt != null && osinfo_outpt.size() >= 2){
						ArrayList osInfo = (ArrayList)osinfo_outpt.get(0);
						if(osInfo != null && osInfo.size() > 0)
						{
							int siz = osInfo.size();
							String key = null;
							String val = null;
							for(int k = 0; k< siz; k++)
							{
								String line = (String)osInfo.get(k);
								if(line == null || line.trim().length() == 0)
									continue;
								
								line = line.trim();
								StringTokenizer st = new StringTokenizer(line, "=");
								if(st.countTokens() >= 2)
								{
									key = st.nextToken().trim();
									val = st.nextToken().trim(); 
									if(key.equalsIgnoreCase("OS Name"))
									{
										val = val.trim();
										osInfoCheck = true;
										// chkServereOS is set when the OS name contains one of the
										// listed strings after its first character.
										if(val.indexOf("2022") > 0 || val.indexOf("2019") > 0 || val.indexOf("2012") > 0 || val.indexOf("2008") > 0)
											chkServereOS = true;
									}
									else if(key.equalsIgnoreCase("BrokeredBy")){
										val = val.trim();
										if(val.equalsIgnoreCase("VMware")){
											brokerVMware = true;
										}else if(val.equalsIgnoreCase("Citrix")){
											brokerCitrix = true;
										}										
									}
								}
							}
						}
					}
				}
				
				if(debug){
					System.out.println(new Date() + " [EgInsideViewPushHelper] brokerVMware = " + brokerVMware+"\tbrokerCitrix = "+brokerCitrix);
				}			
				
				// With the VMware broker flag set, user details come from
				// horizonviewclientdetails.exe; otherwise they come from "ts_users.exe rdp".
				if(brokerVMware)
				{
					if(ht_CommandOutputs != null && ht_CommandOutputs.containsKey("horizonviewclientdetails.exe"))
					{
						ArrayList useroutput = null;
						useroutput = (ArrayList)ht_CommandOutputs.get("horizonviewclientdetails.exe");
						ArrayList totUserOut = null;
						if(useroutput != null && useroutput.size() != 0)
						{
							totUserOut = (ArrayList)useroutput.get(0);
						}
						else
						{
							System.out.println(" [EgInsideViewPushHelper] horizonviewclient.exe does not provide output");
						}
						
						
						String line = null;
						if(totUserOut != null && totUserOut.size() != 0)
							line = (String)totUserOut.get(0);

						String usernameForProfile = "";
						if(line != null && line.trim().length() > 0)
						{
							line = line.trim();
							// The third "#*#" field carries "UserName=value", and only the text
							// after '=' is used; a line with fewer than three fields gives no user
							// name.
							outList = myTokenizer(line, "#*#");
							if(outList != null && outList.size() >= 3)
							{
								String username = (String)outList.get(2);
								if(username != null && username.trim().length() > 0)
								{
									username = username.trim();
									int ind = username.indexOf("=");
									if(ind > 0)
										usernameForProfile = username.substring(ind + 1);
								}
							}

						}
						
						// Logon events are collected for a known user; the Horizon log and profile
						// size are added only if the logon-event query returned something.
						if(usernameForProfile != null && usernameForProfile.trim().length() > 0){
							start = System.currentTimeMillis();
							usernameForProfile = usernameForProfile.trim();
							InsideViewUserLogon userlogn = new InsideViewUserLogon(installDir);
							ArrayList userLogonEventOutput = userlogn.GetEventLogOutput();
							end = System.currentTimeMillis();
							if(debug){
							System.out.println(new Date() + " [EgInsideViewPushHelper] InsideViewUserLogon toook ="+(end -start)+" milliseconds");
							}
							
							if(userLogonEventOutput != null && userLogonEventOutput.size() > 0)
							{
								ArrayList outputList = new ArrayList();
								outputList.add(userLogonEventOutput);
								outputList.add(new ArrayList());
								ht_CommandOutputs.put("vmglogonevent", outputList);
								
								ArrayList logOutput = userlogn.GetHrznLogOutput();									
								if(debug){
									System.out.println("Horizon log output =>" + logOutput);
								}
								if(logOutput != null && logOutput.size() > 0){
									ht_CommandOutputs.put("vmghrznlog",logOutput);
								}
								
								ArrayList userprofileOut = userlogn.getUserProfileSize(usernameForProfile);
								if(userprofileOut != null && userprofileOut.size() > 0)
									ht_CommandOutputs.put("vmguserprofile", userprofileOut);								
							}
						}	
						
						if(useroutput != null && useroutput.size() > 0 && totUserOut != null && totUserOut.size() > 0)
						{
							TSUsersInfo obj = TSUsersInfo.getInstance();
							HashMap connectionTime = obj.getUserLoginTime();
							ArrayList newList = new ArrayList();
							int size = totUserOut.size();
							for(int i=0; i < size; i++){
								String temp = (String)totUserOut.get(i);
								if(temp != null && temp.trim().length() != 0){
									temp = temp.trim();
									// Builds the lookup key "domain#~#user" in lower case from the
									// text after "DomainName=" and "UserName=" up to the next
									// "#*#", then appends the matching login time; a user missing
									// from the map appends the text "null".
									if(temp.contains("DomainName=") && temp.contains("UserName=")){
										String domain = temp.substring(temp.indexOf("DomainName="));
										domain = domain.substring(domain.indexOf("DomainName=")+11, domain.indexOf("#*#"));
										String userName = temp.substring(temp.indexOf("UserName=")); 
										userName = userName.substring(userName.indexOf("UserName=")+9,userName.indexOf("#*#"));
										String key = domain + "#~#" + userName;
										key = key.toLowerCase();										
										String time = (String)connectionTime.get(key);
										temp = temp + "#*#" + time;
									}
									newList.add(temp);
								}	
							}//for
							// Replaces the output lines in place inside the stored two-element
							// list, keeping the error list.
							useroutput.remove(0);
							useroutput.add(0,newList);
							ht_CommandOutputs.put("horizonviewclientdetails.exe",useroutput);
						}//if(useroutput != null && useroutput.size() > 0) {
					}
				}//if(brokerVMware)
				else
				{
					if(ht_CommandOutputs != null && ht_CommandOutputs.containsKey("ts_users.exe rdp"))
					{
						ArrayList useroutput = null;
						ArrayList totUserOut = null;
						useroutput = (ArrayList)ht_CommandOutputs.get("ts_users.exe rdp");
						if(useroutput != null && useroutput.size() != 0)
						{
							totUserOut = (ArrayList)useroutput.get(0);
							if(debug){
								System.out.println(new Date() + " EgInsideViewPushHelper totUserOut ==>" + totUserOut);
							}
						}
						else
						{
							if(debug){
								System.out.println(" [EgInsideViewPushHelper] ts_users.exe rdp does not provide output - clearing TermUserLogOn");
							}
							// No output at all resets the remembered user and session and clears
							// both logon caches, so events are collected again at the next logon.
							prevUserString = "";
							prevSessionId = "";
							TermUserLogOn.eventsDataCollected.clear();
							UserlogonPhyDesktop.eventsDataCollected.clear();
						}
						String line = null;
						if(totUserOut != null && totUserOut.size() != 0)
						{
							line = (String)totUserOut.get(0);
							String curSessID = "";
							// A different first user line means a new user or session set: caches
							// are cleared and the current "id!#!time" is remembered.
							if(!prevUserString.equals(line))
							{
								TermUserLogOn.eventsDataCollected.clear();
								UserlogonPhyDesktop.eventsDataCollected.clear();
								prevUserString = line;
								prevSessionId = getQueryUserSessionIdTime();
								if(debug){
									System.out.println(new Date() + " clearing TermUserLogOn lines dont match - new is " + line + " and prev is " + prevUserString);
								}
							}
							else
							{
								// Same user line but a different session id or logon time, for
								// example after logging off and on again, also clears the caches.
								String curSessionID = getQueryUserSessionIdTime();
								if(!curSessionID.equals(prevSessionId))
								{
									TermUserLogOn.eventsDataCollected.clear();
									UserlogonPhyDesktop.eventsDataCollected.clear();
									if(debug){
										System.out.println(new Date() + " clearing TermUserLogOn lines dont match - new 2 is " + curSessionID + " and prev is " + prevSessionId);
									}
									prevUserString = line;
									prevSessionId = curSessionID;
								}
							}
						}
						else
						{
							prevUserString = "";
							prevSessionId = "";
							TermUserLogOn.eventsDataCollected.clear();
							UserlogonPhyDesktop.eventsDataCollected.clear();
							if(debug){
								System.out.println(new Date() + " totUserOut empty - clearing TermUserLogOn");
							}
						}
						String usernameForProfile = "";
						if(line != null && line.trim().length() > 0)
						{
							line = line.trim();
							ArrayList userDetailList = myTokenizer(line, "#*#");
							if(userDetailList != null && userDetailList.size() >= 3)
							{
								String username = (String)userDetailList.get(2);
								if(username != null && username.trim().length() > 0)
								{
									
									username = username.trim();
									int ind = username.indexOf("=");
									if(ind > 0)
										usernameForProfile = username.substring(ind + 1);
									if(debug){
										System.out.println("EgInsideViewPushHelper usernameForProfile=>" + usernameForProfile);
									}
								}
								else
								{
									if(debug){
										System.out.println("EgInsideViewPushHelper username is not found");
									}
								}
									
							}

						}
						
						if(usernameForProfile != null && usernameForProfile.trim().length() > 0){
							
							usernameForProfile = usernameForProfile.trim(); 							
							// A physical machine takes the desktop logon path; otherwise the
							// Citrix broker flag selects VmgCtxXcXAHelper, and any other case uses
							// the remote-desktop logon path.
							if(isVmTypeCheckFistTime)
	        				{        						
	        					checkMachineType();
	        					isVmTypeCheckFistTime = false;
	        				}         				
	        				if(isPhysicalMachine)
	        				{
	        					if(debug){
	        						System.out.println("EgInsideViewPushHelper started to get the userlogon details of physical desktop");
	        					}
	        					ArrayList desktopLogonData = null;
	        					UserlogonPhyDesktop desktop = new UserlogonPhyDesktop();	        					
	        					String username = "";	        					
	        					username = usernameForProfile.toLowerCase();
	        					if(debug){
	        						System.out.println("EgInsideViewPushHelper  username =>" + username + " and the keyuser =>" + UserlogonPhyDesktop.eventsDataCollected);
	        				    }
	        					desktopLogonData = desktop.getAllMeasures(username);
	        					if(debug){
	        					System.out.println("EgInsideViewPushHelper  username =>" + username + "desktopLogonData ==>" + desktopLogonData);
	        					}	        					
	        					if(desktopLogonData == null)
	        					{	        						
	        						desktopLogonData = new ArrayList();	        					
	        					}	        					
	        					ArrayList outputList = new ArrayList();
	        					outputList.add(desktopLogonData);
	        					outputList.add(new ArrayList());	
	        					if(debug){
	        						System.out.println("EgInsideViewPushHelper desktopLogonData=>" + outputList);
	        					}
	        					ht_CommandOutputs.put("userlogonfordesktop", outputList);	        					
							}
							else if(brokerCitrix)
							{
								start = System.currentTimeMillis();
								VmgCtxXcXAHelper obj = new VmgCtxXcXAHelper();
								data1 = obj.getOutput();
								end = System.currentTimeMillis();
								System.out.println(new Date() + " [EgInsideViewPushHelper] VmgCtxXcXAHelper toook ="+(end -start)+" milliseconds");
								
								// Profile size is collected only when VmgCtxXcXAHelper returned
								// data; the helper's own output is always stored, as an empty list
								// if null.
								if(data1 != null){
									TermUserLogOn termLogOn = new TermUserLogOn();
									
									String username = "";	        					
		        					username = usernameForProfile.toLowerCase();
									
									ArrayList termprofileOut = termLogOn.getUserProfileSize(username);
									
									ht_CommandOutputs.put("userprofilesize",termprofileOut);									
								}
								
								if(data1==null){
									data1 = new ArrayList();                  
		                  		}
								if(debug){
									System.out.println("EgInsideViewPushHelper ctxxcxacustomcmd=>" + data1);
								}
								ht_CommandOutputs.put("ctxxcxacustomcmd",data1);
							}
							else
							{								
								String username = "";	        					
	        					username = usernameForProfile.toLowerCase();								
								
								start = System.currentTimeMillis();
								TermUserLogOn termLogOn = new TermUserLogOn();								
								
								ArrayList outputList = new ArrayList();
								if(debug){
									System.out.println("[EgInsideViewPushHelper] usernameForProfile : "+username+" and hashtable : "+TermUserLogOn.eventsDataCollected);
								}
								// eventsDataCollected acts as a set of lower-case user names
								// already handled; the expensive event queries run only once per
								// user until one of the clearing branches above empties it.
								if(TermUserLogOn.eventsDataCollected == null || (!TermUserLogOn.eventsDataCollected.containsKey(username)))
								{
									ArrayList ssnLogonOutput = termLogOn.getssnLogonChnlOutput();
									end = System.currentTimeMillis();
									System.out.println(new Date() + " [EgInsideViewPushHelper] TermUserLogOn getUsrAuthChnlOutput  toook ="+(end -start)+" milliseconds");
									System.out.println("ssnLogonOutput:" + ssnLogonOutput + "  and the session connection=>"+termLogOn.isReconnected);
									if(ssnLogonOutput != null && ssnLogonOutput.size() > 0){
										outputList = new ArrayList();
										outputList.add(ssnLogonOutput);
										outputList.add(new ArrayList());
										ht_CommandOutputs.put("vmgterm-ssnlogon", outputList);
									}
								// For a reconnected session the user is only marked as handled;
								// the logon event queries are skipped because the logon already
								// happened.
								if(termLogOn.isReconnected)
								{
									TermUserLogOn.eventsDataCollected.put(username, username);
								}else{
																	
									// All remaining logon queries (security log, profile size,
									// authentication and logon channels) run only if the logon
									// event log returned something.
									ArrayList termLogonEventOutput = termLogOn.GetEventLogOutput();
									end = System.currentTimeMillis();
									if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper] TermUserLogOn toook =" + (end - start) + " milliseconds");
									}									
									if(termLogonEventOutput != null && termLogonEventOutput.size() > 0)
									{
										outputList = new ArrayList();
										outputList.add(termLogonEventOutput);
										outputList.add(new ArrayList());
										ht_CommandOutputs.put("vmgtermlogonevent", outputList);										
										if(debug){
											System.out.println("vmgtermlogonevent:" + outputList);
										}										
										// security log check
										start = System.currentTimeMillis();
										
										ArrayList secLogOutput = termLogOn.getSecurityLogOutput();
										end = System.currentTimeMillis();										
										if(debug){
												System.out.println(new Date() + " [EgInsideViewPushHelper] TermUserLogOn getSecurityLogOutput  toook ="+(end -start)+" milliseconds");
										}										
										if(secLogOutput != null && secLogOutput.size() > 0){
											
											// The profile duration derived from the security log
											// entries is appended as an extra line before the list
											// is stored.
											ArrayList userProfileDurList = termLogOn.executeScriptFrmSecurtiy(secLogOutput);
											if(userProfileDurList != null && userProfileDurList.size() > 0){
												String profileDur = (String)userProfileDurList.get(0);											
												if(profileDur !=null && profileDur.trim().length() > 0 ){
													profileDur = profileDur.trim();
													secLogOutput.add(profileDur);
												}											
											}//if(userProfileDurList != null && userProfileDurList.size() > 0)	
											outputList = new ArrayList();
											outputList.add(secLogOutput);
											outputList.add(new ArrayList());
											ht_CommandOutputs.put("vmgtermseclogout", outputList);
											if(debug){
												System.out.println("vmgtermseclogout:" + outputList);	
											}									
										}//if(secLogOutput != null && secLogOutput.size() > 0 )	
										
										// user profile details
										start = System.currentTimeMillis();
										ArrayList termprofileOut = termLogOn.getUserProfileSize(usernameForProfile);
										end = System.currentTimeMillis();
										if(debug){
										System.out.println(new Date() + " [EgInsideViewPushHelper] TermUserLogOn termprofileOut  toook ="+(end -start)+" milliseconds");
										}
										if(termprofileOut != null && termprofileOut.size() > 0 ){
											ht_CommandOutputs.put("vmgtermuserprofile", termprofileOut);
											if(debug){
												System.out.println("vmgtermuserprofile:" + termprofileOut);
											}
										}
																				
										start = System.currentTimeMillis();
										ArrayList usrAuthChnlOutput = termLogOn.getUsrAuthChnlOutput();
										end = System.currentTimeMillis();
										if(debug){
											System.out.println(new Date() + " [EgInsideViewPushHelper] TermUserLogOn getUsrAuthChnlOutput  toook ="+(end -start)+" milliseconds");
										}
										if(usrAuthChnlOutput != null && usrAuthChnlOutput.size() > 0){
											outputList = new ArrayList();
											outputList.add(usrAuthChnlOutput);
											outputList.add(new ArrayList());
											ht_CommandOutputs.put("vmgterm-usrauthchnl", outputList);	
											if(debug){
												System.out.println("vmgterm-usrauthchnl:" + usrAuthChnlOutput);
											}										
										}
										start = System.currentTimeMillis();
										ArrayList aclogChnlOutput = termLogOn.getacLogonChnlOutput();
										end = System.currentTimeMillis();
										if(debug){
											System.out.println(new Date() + " [EgInsideViewPushHelper] TermUserLogOn getUsrAuthChnlOutput  toook ="+(end -start)+" milliseconds");
										}
										if(aclogChnlOutput != null && aclogChnlOutput.size() > 0){
											outputList = new ArrayList();
											outputList.add(aclogChnlOutput);
											outputList.add(new ArrayList());
											ht_CommandOutputs.put("vmgterm-aclogon", outputList);
											if(debug){
												System.out.println("vmgterm-aclogon:" + aclogChnlOutput);
											}											
										}											
										
									}//if(termLogonEventOutput != null && termLogonEventOutput.size() > 0)
								  }//else if(reconnect)							
								}//if(TermUserLogOn.eventsDataCollected == null || !TermUserLogOn.eventsDataCollected.containsKey(username))
							}//else - RDS						
						}//if(usernameForProfile != null && usernameForProfile.trim().length() > 0)						
					}//if(ht_CommandOutputs != null && ht_CommandOutputs.containsKey("ts_users.exe rdp"))
					
				}//else (!brokerVMware)

			} // if(ht_commandsNextExectionTime != null && ht_commandsNextExectionTime.size() > 0)
			long endTime = System.currentTimeMillis();
			loopDuration = endTime - startTime; // not used

			// Pushed on every pass, even with an empty table, so the remote agent hears from this
			// machine each cycle.
			pushDataToRemoteAgent(ht_CommandOutputs);

			// Dropping the reference lets the pass's collected output be released before the next
			// pass builds a new table.
			ht_CommandOutputs = null;
			
			if(debug){
				System.out.println("=============================================================================================");
			}
			curr = System.currentTimeMillis();

		} // while(true)

	}// run

	/**
	 * Makes at most two attempts to send the table, reading the agent address, port and names
	 * afresh each time. A failed connection or stream ends the loop without retry; missing agent
	 * details skip to the next attempt and a failed send is retried once. The final message is
	 * printed only when nothing was sent and no connection or stream error occurred.
	 */
	public void pushDataToRemoteAgent(Hashtable ht_CommandOutputs)
	{

		boolean isError = false;
		boolean sent = false;
		int agentPort = 60010;
		String agentIp = null;

		for(int i = 0; i < 2; i++)
		{
			isError = false;
			sent = false;
			agentIp = EgCheckRemoteAgent.remoteAgentIpAddr;
			String compName = EgCheckRemoteAgent.componentName;
			String vmName = EgCheckRemoteAgent.vmName;
			agentPort = EgCheckRemoteAgent.remoteAgentPort;
			
			if(debug){
			System.out.println(new Date() + " [EgInsideViewPushHelper] agentIp =" + agentIp + "\tvmName =" + vmName + "\tcompName =" + compName + "\tagentPort =" + agentPort);
			}

			// Missing agent details skip this attempt without counting as an error, so the second
			// attempt may find them set.
			if(agentIp == null || vmName == null || compName == null)
				continue;

			boolean isConnected = false;

			isConnected = connectToRemoteAgent(agentIp, agentPort);

			if(isConnected)
			{
				boolean streamopened = openStream();
				if(streamopened)
				{
					sent = sendOutputs(vmName, compName, ht_CommandOutputs);
					closeStream();

				}
				else
				{
					System.out.println(" [EgInsideViewPushHelper] cant able to open stream for remote agent" + agentIp + " port " + agentPort);
					isError = true;
				}
				// The socket is closed after every attempt, so each push uses a new connection.
				closeSocketConnection();
				if(sent)
					break;
			}
			else
			{
				System.out.println(" [EgInsideViewPushHelper] remote agent = " + agentIp + "\tnot listening in port " + agentPort);
				isError = true;
			}

			if(isError)
				break;

		} // for

		if(!sent && !isError)
			System.err.println(new Date() + " [EgInsideViewPushHelper] failed to send metrics to remote agent = " + agentIp + " on port " + agentPort);

	}// pushDataToRemoteAgent

	/**
	 * Opens a socket to the agent and sets the read timeout used while waiting for the reply in
	 * sendOutputs; the Socket constructor connects without that timeout. Returns false on any
	 * exception.
	 */
	private boolean connectToRemoteAgent(String IPAddress, int serverPort)
	{
		boolean isConnected = false;

		try
		{
			if(timeout < 1000)
				timeout = 1000;

			client = new Socket(IPAddress, serverPort);
			client.setSoTimeout(timeout);
			isConnected = true;
		}
		catch(Exception ex)
		{
			System.err.println(" [EgInsideViewPushHelper] Error connecting to " + IPAddress + " at " + new Date() + " " + ex.toString());
			ex.printStackTrace();
			isConnected = false;
			// Closes streams left over from an earlier exchange on the failure path; the failed
			// socket itself was never assigned.
			closeStream();
		}
		return isConnected;
	}// connectToRemoteAgent

	/**
	 * Wraps the socket output in a buffered ObjectOutputStream; the stream header is written into
	 * the buffer and reaches the agent at the flush in sendOutputs.
	 */
	private boolean openStream()
	{
		try
		{
			clientToServer = new ObjectOutputStream(new BufferedOutputStream(client.getOutputStream()));
			return true;
		}
		catch(Exception ex)
		{
			System.out.println("[EgInsideViewPushHelper]  Error openStreams   errorMsg =" + ex.toString() + "\tat " + new Date());
		}
		return false;
	}// openStream

	/**
	 * Closes both object streams; an exception on the first skips closing the second, and the
	 * fields keep their old references.
	 */
	private void closeStream()
	{
		try
		{
			if(clientToServer != null)
				clientToServer.close();
			if(serverToClient != null)
				serverToClient.close();
		}
		catch(Exception ex)
		{
			System.out.println("[EgInsideViewPushHelper]  Error closeStream   errorMsg =" + ex.toString() + "\tat " + new Date());
		}
	}// closeStreams

	private void closeSocketConnection()
	{
		try
		{
			if(client != null)
				client.close();
		}
		catch(Exception ex)
		{
			System.out.println("[EgInsideViewPushHelper]  Error closeSocketConnection   errorMsg =" + ex.toString() + "\tat " + new Date());
		}
	}//closeSocketConnection
	
	/**
	 * Writes three objects in a fixed order: the encrypted header string, the plain machine
	 * description and the output table, then flushes and waits for one reply object. For component
	 * "C" and VM "V" the header is "eGVmAgent:C^#~V" before encryption. Returns true only if the
	 * reply is a non-null String.
	 */
	private boolean sendOutputs(String vmName, String compName, Hashtable ht_CommandOutputs)
	{

		try
		{
			String tempCommand = messageHeader + compName + "^#~" + vmName;

			// Fields are joined with "~!~"; the DNS name is left empty and the state is fixed.
			String tempEg_vm = "Machine Name:" + vmName + "~!~IP Address:" + EgCheckRemoteAgent.vmIpAddress + "~!~OS:" + EgCheckRemoteAgent.vmOS + "~!~State:VM_EXECUTION_STATE_ON" + "~!~DNSname:";
				
			
			String encDataStr = EgCrypt.oldencrypt(tempCommand);
			clientToServer.writeObject(encDataStr);
			clientToServer.writeObject(tempEg_vm);				
			
			clientToServer.writeObject(ht_CommandOutputs);
			clientToServer.flush();

			try
			{
				// the remote agent replies with a plain String, so no class needs to be resolved
				serverToClient = new ObjectInputStream(client.getInputStream())
				{
					// Any reply that needs a class descriptor fails here with
					// InvalidClassException, which the catch below turns into false.
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					{
						throw new InvalidClassException(desc.getName(), "unexpected class in reply");
					}

					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
					{
						throw new InvalidClassException("proxy", "unexpected class in reply");
					}
				};
				// Waits at most the socket timeout set in connectToRemoteAgent; a timeout also
				// ends in the catch and returns false.
				Object dataFromServer = serverToClient.readObject();
				if(debug){
				System.out.println(new Date() + " [EgInsideViewPushHelper] dataFromServer =" + dataFromServer);
				}
				
				String serverMessage = "";
				if(dataFromServer != null && dataFromServer instanceof String)
				{
					serverMessage = (String)dataFromServer;
					return true;
				}
				return false;
			}
			catch(Exception ee2)
			{
				return false;
			}

		}
		catch(Exception ex)
		{
			System.out.println("[EgInsideViewPushHelper]  Error sendOutputs   errorMsg =" + ex.toString() + "\tat " + new Date());
			ex.printStackTrace();
			return false;
		}
	}// sendOutputs

	/**
	 * Sleeps for the given time; an interrupt is printed and the method returns early, so callers
	 * only run sooner.
	 */
	private static void suspendForPeriod(long sleepPeriod)
	{
		try
		{
			Thread.sleep(sleepPeriod);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}

	}// suspendForPeriod

	/**
	 * Returns now plus a random 70% to just under 99% of period; for 120000 ms that is 84000 up to
	 * just under 118800 ms ahead, which spreads commands so they do not all fall due together.
	 */
	public long getNextRunTime(long period)
	{
		double randomNo = getRandom(0.7, 0.99, new Random());
		long nPeriod = (long)(randomNo * period);

		long curr = System.currentTimeMillis();

		long nextRunTime = curr + nPeriod;
		return nextRunTime;
	}

	/**
	 * Returns a value in [min, max) because nextDouble() is in [0, 1); with 0.7 and 0.99 the range
	 * is 0.29 wide.
	 */
	public double getRandom(double min, double max, Random aRandom)
	{
		double randomNumber = -5.0;
		double range = max - min;
		double fraction = range * aRandom.nextDouble();

		randomNumber = fraction + min;

		return randomNumber;
	}// getRandom

	/**
	 * Returns the entries ordered by ascending next-run time in a LinkedHashMap, which keeps that
	 * order for iteration, and sets lowNextRunTime to the smallest time, or -1 for an empty table.
	 * For {a=300, b=100} it returns b then a and sets 100. Every value must be a Long or the
	 * comparator throws.
	 */
	public Map sortTable(Hashtable first)
	{
		long startTime = System.currentTimeMillis();

		Map result = new LinkedHashMap();
		ArrayList as = new ArrayList(first.entrySet());

		Collections.sort(as, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				Map.Entry e1 = (Map.Entry)o1;
				Map.Entry e2 = (Map.Entry)o2;

				Long first = (Long)e1.getValue();
				Long second = (Long)e2.getValue();

				return first.compareTo(second);
			}
		});

		Iterator i = as.iterator();
		long nextRun = -1;
		while(i.hasNext())
		{
			Map.Entry entry = (Map.Entry)i.next();
			Long ll = (Long)entry.getValue();
			long nr = ll.longValue();

			if(nextRun < 0)
				nextRun = nr;
			else
			{
				if(nextRun > nr)
					nextRun = nr;
			}

			result.put(entry.getKey(), ll);
		}
		lowNextRunTime = nextRun;

		long endTime = System.currentTimeMillis();

		long l = endTime - startTime;
		return result;
	}// sortTable

	/**
	 * Maps wrapper command lines back to the short keys their outputs are stored under; for
	 * example "processstarter.exe <dir>/bin/browserutil.exe" becomes "processstarter.exe
	 * browserutil.exe", and every w32tm variant becomes "w32tm /monitor /computers". Other
	 * commands and null are returned unchanged.
	 */
	private String getCommandName(String command)
	{
		String tempCmd = command;
		if(command == null)
			return tempCmd;

		if(command.indexOf("browserutil.exe") > 0)
			tempCmd = "processstarter.exe browserutil.exe";
		else if(command.indexOf("useridletime.exe") > 0)
			tempCmd = "runcmdinsession.exe 0 useridletime.exe";
		else if(command.indexOf("w32tm") > -1)
			tempCmd = "w32tm /monitor /computers";

		return tempCmd;
	}// getCommandName

	/**
	 * Splits str on the literal multi-character separator c and trims each part; "a#*#b#*#c" gives
	 * [a, b, c], a string without c gives one element, and a trailing separator adds an empty last
	 * element. Null or empty input gives an empty list.
	 */
	public ArrayList myTokenizer(String str, String c)
	{
		if(str == null || str.length() == 0)
			return new ArrayList();
		ArrayList a = new ArrayList();
		String sub = null;
		int i = 0;
		int j = -1;

		try
		{
			j = str.indexOf(c);
			while(j >= 0)
			{

				sub = str.substring(i, j).trim();
				a.add(sub);
				// Moves past the whole separator, not just one character, so "#*#" is treated as
				// one delimiter.
				i = j + c.length();
				j = str.indexOf(c, i);
			}
			sub = str.substring(i).trim();
			a.add(sub);
		}
		catch(Exception r)
		{
			r.printStackTrace();
		}

		return a;
	}
	
	/**
	 * Builds the w32tm monitor command for this machine's time source, taken from the first
	 * non-empty line of "W32tm /query /source". A local clock source targets this computer by
	 * name; the VM integration provider targets the user domain; any other source is used as the
	 * computer list, for example "ntp1" gives "w32tm /monitor /computers:ntp1". Returns null when
	 * no source line was read.
	 */
	private String getComputerName()
	{
		String querySourceCmd = "W32tm /query /source";
		String querySource = null;
		String timeSyncCmd = null;
		EgUtilities util = EgUtilities.createInstance();
	    ArrayList al = util.getExecOutputLines(querySourceCmd);
	    String str = null;
	    if(al != null && al.size() >= 2)
	    {
	         ArrayList cmdOut = (ArrayList) al.get(0);
	         if(cmdOut != null && cmdOut.size() > 0)
	         {
	              for(int i=0;i < cmdOut.size();i++)
	              {
	            	  str = (String) cmdOut.get(i);
	            	  if(str != null && str.length() > 0)
	            	  {
	            	      querySource = str;
	            	      break;
	            	  }
	              }
	         }
	    }
		if(querySource != null && querySource.toLowerCase().indexOf("running system clock") > -1)
		{
			// The environment variable is tried first; running "echo %COMPUTERNAME%" is the
			// fallback when it is unset or blank.
			String computer = System.getenv("COMPUTERNAME");
			if(computer != null && computer.trim().length() != 0)
			{
				querySource = computer;		
			}
			else
			{
				String userCompCmd = "echo %COMPUTERNAME%";  
			    util = EgUtilities.createInstance();
			    al = util.getExecOutputLines(userCompCmd);
			    if(al != null && al.size() >= 2)
			    {
			         ArrayList cmdOut = (ArrayList) al.get(0);
			         if(cmdOut != null && cmdOut.size() > 0)
			         {
			              for(int i=0;i < cmdOut.size();i++)
			              {
			            	  str = (String) cmdOut.get(i);
			            	  if(str != null && str.length() > 0)
			            	  {
			            	      querySource = str;
			            	      break;
			            	  }
			              }
			         }
			    }
			}			
		}		
		else if(querySource != null && querySource.toLowerCase().indexOf("vm ic time synchronization provider") > -1)
		{
		     String domain = System.getenv("USERDOMAIN");
		     if(domain == null)
		     {
		    	 String userDomCmd = "echo %userdomain%";  
		    	 util = EgUtilities.createInstance();
		    	 ArrayList alout1 = util.getExecOutputLines(userDomCmd);
		    	 if(alout1 != null && alout1.size() >= 2)
				 {
		              ArrayList cmdOut = (ArrayList) alout1.get(0);
		              if(cmdOut != null && cmdOut.size() > 0)
		              {
		            	   for(int i=0;i < cmdOut.size();i++)
		            	   {
		            		   str = (String) cmdOut.get(i);
		            		   if(str != null && str.length() > 0)
		            		   {
		            			   domain = str;
		            			   break;
		            		   }
		            	   }
		              }
		         }
		      }
		      // Setting querySource to null stops the generic "/computers:" form below from
		      // replacing the domain command; with no domain found, the provider text itself
		      // becomes the computer list.
		      if(domain != null && domain.length() > 0)
		      {
		    	   timeSyncCmd = "w32tm /monitor /domain:"+domain;
		    	   querySource = null;
		      }
		  }
		if(querySource != null && querySource.length() > 0)
			timeSyncCmd="w32tm /monitor /computers:"+querySource;
		return timeSyncCmd;
	}
	
	
	/**
	 * Runs the DCV describe-session command for the given session id with JSON output and returns
	 * the raw result of getExecOutputLines.
	 */
	public ArrayList executeDCVCommand(int sessionId)
	{
		System.out.println("[EgInsideViewPushHelper] executeDCVCommand  started ");
		String commd = "C:\\Progra~1\\NICE\\DCV\\Server\\bin\\dcv describe-session "+sessionId+" -j";
		EgUtilities egutil = EgUtilities.createInstance();
		ArrayList out = egutil.getExecOutputLines(commd);
				
		return out;
		
	}//end
	
	/**
	 * Runs the DCV close-session command for the given session id; the output is not checked.
	 */
	public void closeIdleSession(int sessionId)
	{
		System.out.println("[EgInsideViewPushHelper] closeIdleSession  started ");
		String commd = "C:\\Progra~1\\NICE\\DCV\\Server\\bin\\dcv close-session "+sessionId;
		EgUtilities egutil = EgUtilities.createInstance();
		egutil.getExecOutputLines(commd);
		
	}//
	
	/**
	 * Returns the third whitespace-separated token of the first "query user *" line that is not
	 * the header and has at least three tokens, for example "u console 2 Active" gives "2";
	 * returns null when no such line exists.
	 */
	public String getQueryUserSessionId()
	{
		String queryUserSessId = null;		
		String command = "query user *";
		EgUtilities egutil = EgUtilities.createInstance();
		ArrayList outputError = egutil.getExecOutputLines(command);
		ArrayList out = null;
		
		if(outputError != null && outputError.size() >= 2){
			out = (ArrayList)outputError.get(0);
		}
		
		if(out != null && out.size() > 0)
		{
			int size1 = out.size();
			StringTokenizer strTok = null; 
			for(int jk = 0; jk < size1; jk++)
			{
				String line = (String)out.get(jk);
				if(line != null){
					line = line.trim();
					if(line.toLowerCase().indexOf("username") < 0){
						System.out.println("[EgInsideViewPushHelper] getQueryUserSessionId Line = " + line);
						strTok = new  StringTokenizer(line);
						int countTok = strTok.countTokens();
						if(countTok >= 3)
						{
							String temp = strTok.nextToken(); // eat up the username
							temp = strTok.nextToken(); // skip the session name
							queryUserSessId = strTok.nextToken();
							return queryUserSessId;
						}
					} 
				}//if(line != null)
			}
			
			return queryUserSessId;
		}
		return queryUserSessId;
	}//getQueryUserSessionId
	
	/**
	 * Returns "sessionId!#!logonTime" from the first non-header "query user *" line with at least
	 * five tokens: token three is the id, tokens four and five are skipped, and the rest joined by
	 * spaces form the time, so "u s 3 x y t1 t2" gives "3!#!t1 t2". With no such line the result
	 * is "!#!", never null, which run() compares with equals.
	 */
	public String getQueryUserSessionIdTime() {
		String queryUserSessId = "";
		String command = "query user *";
		EgUtilities egutil = EgUtilities.createInstance();		
		ArrayList outputError = egutil.getExecOutputLines(command);	
		ArrayList out = null;
		
		if(outputError != null && outputError.size() >= 2){
			out = (ArrayList)outputError.get(0);
		}
		String time = "";
		if(out != null && out.size() > 0)
		{
			String temp1 = "" ;
			int size1 = out.size();
			String line;
			StringTokenizer strTok = null; 
			for(int jk = 0; jk < size1; jk++)
			{
				line = (String)out.get(jk);
				if(line != null){
					line = line.trim();
					if(line.toLowerCase().indexOf("username") < 0){
						strTok = new  StringTokenizer(line);
						int countTok = strTok.countTokens();
						if(countTok >= 5)
						{
							temp1 = strTok.nextToken(); // eat up the username
							temp1 = strTok.nextToken(); // skip the session name
							queryUserSessId = strTok.nextToken();
							temp1 = strTok.nextToken();
							temp1 = strTok.nextToken();
							while(strTok.hasMoreTokens()){
								time+= strTok.nextToken() + " ";
							}							
							time = time.trim();
							break;
						}	
					}
				}//if(line != null)
			}
			
		}
		queryUserSessId = queryUserSessId + "!#!" + time;		
		return queryUserSessId;
	}//getQueryUserSessionIdTime
	
	/**
	 * Finds the session to use in lines of the form "id;name;state", lower-cased first: ids 0 or
	 * non-numeric are skipped, and the first id of 1 or more named "console" is returned, so
	 * "2;console;active" gives 2. Returns 0 when nothing matches or on any exception.
	 */
	public int getSessionId(ArrayList outputError)
	{
		int session_ID = 0;		
		try{
			ArrayList out = null;
			System.out.println("[EgInsideViewPushHelper] getSessionId  outputError =" + outputError);
			if(outputError != null && outputError.size() >= 2){
				out = (ArrayList)outputError.get(0);
			}
			
			if(out != null && out.size() > 0)
			{				
				String line;				
				int size1 = out.size();
				for(int jk = 0; jk < size1; jk++)
				{
					line = (String)out.get(jk);
					if(line != null && line.trim().length() != 0){
						
						line = line.trim().toLowerCase();
						
						StringTokenizer st = new StringTokenizer(line, ";");
						int count = st.countTokens();
						if(count >= 3){
							
							String sessionID = st.nextToken();
							int m = 0 ;
							try{
								m = Integer.parseInt(sessionID);	
							
								if(m == 0) continue;
							
							}catch (Exception r) { continue;}	
													
							String sessionName = st.nextToken();
							String state = st.nextToken();
							if(m >= 1 && sessionName != null && sessionName.trim().length() > 0 && sessionName.trim().equalsIgnoreCase("console") ){
								session_ID = m;
								break;
							}
						}						
							
					}//if(line != null) 			
				}//for(int jk = 0; jk < size1; jk++)				
			}//if(out != null && out.size() > 0)				
		}catch (Exception r) { 
			r.printStackTrace();
		}	
		
		System.out.println("[EgInsideViewPushHelper] getQueryUserSessionId session_ID ="+session_ID);
		return session_ID;
	}//getSessionId
	
	/**
	 * Runs environment.ps1 inside the given session through RuncmdInSession.exe and parses each
	 * output line at its first '#' into name and value, so "AppStream_Stack_Name#s1" maps that
	 * name to "s1". Lines without '#' or with nothing after it are skipped; the result is never
	 * null and may be empty.
	 */
	public Hashtable getEnvironmentVariable(int queryUserSessId) 
	{        
		String sep = System.getProperty("file.separator");
        String scriptPath = installDir + sep + "bin"; 
        System.out.println("the scriptPath =>"+scriptPath);
        
        // Replaces the folder with its 8.3 short name so the path has no spaces. "\program files"
        // is 14 characters, so "C:\Program Files\eg\bin", in any case, becomes
        // "C:\Progra~1\eg\bin". This assumes the first backslash comes right before that folder.
        if(scriptPath.toLowerCase().indexOf("program files\\") > -1){
            int ind = scriptPath.indexOf("\\");
            String one = scriptPath.substring(0, ind);
            String two =  scriptPath.substring(ind+14);
            scriptPath = one + "\\Progra~1" + two;            
        }else if(scriptPath.toLowerCase().indexOf("program files (x86)") > -1){
            int ind = scriptPath.indexOf("\\");
            String one = scriptPath.substring(0, ind);
            String two =  scriptPath.substring(ind+20);
            scriptPath = one + "\\Progra~2" + two; 
       }
		
		// The inner PowerShell command is quoted so RuncmdInSession.exe receives it as one
		// argument; the shortened path keeps it free of spaces.
		StringBuilder sb = new StringBuilder();
	    sb.append("RuncmdInSession.exe 1 ");                                
	    sb.append(queryUserSessId);
	    sb.append(" \"powershell.exe -file ");
	    sb.append(scriptPath);
	    sb.append(sep);
	    sb.append("environment.ps1 1\"");
	    String commandToExecute = sb.toString();	    
	    EgUtilities util = EgUtilities.createInstance();
	    ArrayList data = util.getExecOutputLinesForPSCommand(commandToExecute);
	    Hashtable ht_envVariables = new Hashtable();
	    ArrayList output = null;
	    
	    if(data != null && data.size() >= 2 ){
	    	output = (ArrayList)data.get(0);
	    }
	    if(output != null && output.size() > 0)
        {
	    	int outSize = output.size();
        	for(int jk = 0; jk < outSize; jk++)
        	{
        		String line = (String)output.get(jk);
        		if(line != null && line.indexOf("#") >= 0)
        		{
        			int index1 = line.indexOf("#");
        			String envVar = line.substring(0,index1);
        			String envVal = null;
        			if(line.length() > (index1+1) ){
        				envVal = line.substring(index1+1,line.length());        				
        			}       			
        			
        			if(envVar != null  && envVal != null ){
        				
        				ht_envVariables.put(envVar,envVal);
        			}
        		}//if(line != null && line.indexOf("#") >= 0) 
        	}//for(int jk = 0; jk < outSize; jk++)
        	return ht_envVariables;
        }
	  return ht_envVariables;
	}//getEnvironmentVariable
	
	private String RunWhoamiInSession(int sessionID) 
	{
		String unameWithDomain = ""; 
		try{
			StringBuilder cmdBuilder=new StringBuilder();
	        cmdBuilder.append("RuncmdInSession.exe 1 ");                      
	        cmdBuilder.append(sessionID);
	        cmdBuilder.append(" whoami");            
	        String cmdToExecute=cmdBuilder.toString();
	    
	        EgUtilities util = EgUtilities.createInstance();
	        ArrayList data = util.getExecOutputLinesForPSCommand(cmdToExecute);
	        ArrayList output = null;
	        
	        if(data != null && data.size() >= 2 ){
		    	output = (ArrayList)data.get(0);
		    }
	        if(output != null && output.size() > 0)
	        {
	        	int outSize = output.size();
	        	for(int k = 0; k < outSize; k++)
	        	{	        		
	        		String line = (String)output.get(k);
	        		if(line != null && line.trim().length() != 0){
	        			unameWithDomain = line.trim();	        			
	        		}        		
	        	}
	        	return unameWithDomain;
	        }
		}catch(Exception e){
		}		
		return unameWithDomain;
	}//RunWhoamiInSession
	
	/**
	 * Runs hwfingerprinting.vbs once and sets isPhysicalMachine when its first output line equals
	 * "Not in Microsoft virtual machine", ignoring case; any other answer, missing output or an
	 * exception leaves the flag unchanged.
	 */
	private void checkMachineType(){
	    try
	    {
	    	String scriptCmd = "cscript.exe " + installDir	+ "/bin/hwfingerprinting.vbs //NoLogo";
	    	EgUtilities util = EgUtilities.createInstance();
			ArrayList outList = util.getExecOutputLines(scriptCmd);
	    	if(outList == null || outList.size() < 2)
				return;	    	
	    	
	    	
	    	ArrayList tempList = (ArrayList)outList.get(0);
	    	if(tempList == null || tempList.size() < 1){
	    		return;
	    	}
	    	
	    	String machineType = (String)tempList.get(0);
	    	if(machineType == null || machineType.trim().length() == 0){
				return;
			}
	    	if(machineType.equalsIgnoreCase("Not in Microsoft virtual machine"))
	    	{
	    		isPhysicalMachine = true;     			
	     	}
	    }
	    catch(Exception r)
	    {r.printStackTrace();}
		
	}//
	

        /**
         * Stand-alone entry point: creates the helper for a fixed install directory and starts its
         * thread, which then waits for a remote agent address.
         */
        public static void main(String[] args)
	{
	  EgInsideViewPushHelper obj = new EgInsideViewPushHelper("C:\\eGVmAgent");
	  obj.start();
	}


}// EgInsideViewPushHelper
