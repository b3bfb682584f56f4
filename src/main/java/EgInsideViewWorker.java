/*
 * Serves one request on one socket. The thread reads a serialized String, picks a collector,
 * writes the resulting list back, closes the socket and sets done. Three command names are served
 * in process no matter what UseJNI says. Other keys use the in-process collectors only when UseJNI
 * is on. Anything still without output runs as an EgInsideViewPushThread, bounded by
 * EgInsideViewPushHelper.commandTimeOut. An exception in run closes the socket without sending a
 * reply.
 */
import com.egurkha.util.EgUtilities;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

/**
 * PULL mode: serves one remote agent request on its socket. It reads one command String, runs it
 * the way EgInsideViewPushHelper runs the same key (in process when UseJNI is on, else as an
 * external command) and writes back [stdout lines, stderr lines]. The thread starts itself.
 */
public class EgInsideViewWorker extends Thread
{
	/**
	 * Set in the finally block after the socket is closed, whether the request succeeded or
	 * failed.
	 */
	public boolean done = false;
	/**
	 * Stays null when reading the request fails, so the error message then shows "null".
	 */
	public String cmd = null;

	private String installDir = "";
	private Socket socket = null;

	public EgInsideViewWorker(String installDir, Socket socket)
	{
		this.installDir = installDir;
		this.socket = socket;
		// Both fields are assigned before start(), so the new thread sees them.
		start();
	}

	public void run()
	{
		try
		{
			// Constructing the stream blocks until the peer has sent its stream header.
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// A non-String object throws ClassCastException; the request is then logged and closed
			// with no reply.
			cmd = ((String)in.readObject()).trim();
			ArrayList output = getOutput(cmd);
			// The output stream is opened only after the command finishes, so the peer receives
			// nothing until then.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(output);
			out.flush();
		}
		catch(Exception ex)
		{
			System.err.println(new Date() + " [EgInsideViewWorker] command " + cmd + " failed: " + ex);
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch(Exception ex)
			{
			}
			done = true;
		}
	}

	private ArrayList getOutput(String command) throws Exception
	{
		// Only matching uses the lower-cased form; the external run gets the command as sent.
		String lcmd = command.toLowerCase();
		ArrayList output = null;
		// This is an exact match, so the name followed by arguments falls through to the other
		// branches.
		if(lcmd.equals("applaunch.exe"))
		{
			// Records the request time in the push helper's appLaunch map under the key
			// "vmgapplaunch.exe", which differs from the command name.
			EgInsideViewPushHelper.appLaunch.put("vmgapplaunch.exe", new Long(System.currentTimeMillis()));
			output = new EgInsideViewAppLaunch(installDir).execute();
		}
		else if(lcmd.equals("userprocessinputdelay"))
			output = UserProcessInputDelay.getInstance().getUserProcessInputDelayData();
		else if(lcmd.equals("usersessioninputdelay"))
			output = UserSessionInputDelay.getInstance().getUserSessionInputDelayData();
		else if(EgVMAgentConfigInfo.isUseJni())
			output = getInProcessOutput(lcmd);

		// Null here means no key matched, UseJNI is off, or a collector asked for the external
		// run.
		if(output == null)
		{
			// the same external run as the push helper, with the same time limit
			EgInsideViewPushThread thread = new EgInsideViewPushThread(installDir, command);
			// Waits at most commandTimeOut milliseconds; a value of 0 would make join wait with no
			// limit.
			thread.join(EgInsideViewPushHelper.commandTimeOut);
			// The thread is interrupted after the wait whether or not it has finished.
			thread.interrupt();
			output = thread.getOutput();
			if(output == null)
			{
				output = new ArrayList();
				output.add(new ArrayList());
				ArrayList errList = new ArrayList();
				// isDone tells a finished run with no output apart from one still running; with a
				// 30000 ms limit, the second case reads "timed out after 30000 ms".
				errList.add(thread.isDone() ? "cannot run " + command : "timed out after " + EgInsideViewPushHelper.commandTimeOut + " ms");
				output.add(errList);
			}
		}
		return output;
	}

	/**
	 * The in-process collectors of EgInsideViewPushHelper.run(), matched in the same order. Null
	 * means the command runs externally.
	 */
	private ArrayList getInProcessOutput(String lcmd)
	{
		ArrayList output = null;
		// These are substring tests tried in order, so "vmgdiskactivitytest_dd" must come before
		// "vmgdiskactivitytest", which it contains.
		if(lcmd.indexOf("vmgpagefiletest") > -1) output = PageFile.getInstance().getPageFileData();
		else if(lcmd.indexOf("vmguptimetest") > -1) output = Uptime.getInstance().getUptimeData();
		else if(lcmd.indexOf("vmgwinmemorytest") > -1) output = WinMemory.getInstance().getWinMemoryData();
		else if(lcmd.indexOf("vmgdiskactivitytest_dd") > -1) output = DiskActivity_DD.getInstance().getDiskActivityDDData();
		else if(lcmd.indexOf("vmgdiskactivitytest") > -1)
		{
			// without usable JNI data the external command is run instead
			output = DiskActivity.getInstance().getDiskActivityData();
			// Unlike the other branches, this one returns null so the caller runs the external
			// command.
			return (output != null && output.size() >= 2) ? output : null;
		}
		else if(lcmd.indexOf("vmggetcpu") > -1) output = GetCPU.getInstance().getGetCPUData();
		else if(lcmd.indexOf("vmgoshandletest") > -1) output = OSHandle.getInstance().getOSHandleData();
		else if(lcmd.indexOf("vmgsystemtest") > -1) output = SystemInfo.getInstance().getSystemInfoData();
		else if(lcmd.indexOf("vmgtcptraffictest") > -1) output = TCPTraffic.getInstance().getTCPTrafficData();
		else if(lcmd.indexOf("vmgwinnetworktraffictest") > -1) output = WinNetworkTraffic.getInstance().getWinNetworkTrafficData();
		else if(lcmd.indexOf("vmgblasttest") > -1) output = VMwareBlast.getInstance().getVMwareBlastData();
		else if(lcmd.indexOf("vmgbrowseract") > -1) output = BrowserActivity.getInstance().getBrowserActivityData();
		else if(lcmd.indexOf("vmgctxprofilemgmt") > -1) output = CitrixProfileMgmt.getInstance().getCitrixProfileMgmtData();
		else if(lcmd.indexOf("vmgicasessiontest.exe") > -1)
		{
			// the script first; when its stdout is empty, the in-process session data
			output = EgUtilities.createInstance().getExecOutputLines("cscript.exe " + installDir + "/bin/VmgICASessionTest.vbs //Nologo");
			// Only a script result with both lists and an empty stdout is replaced; a null script
			// result becomes an empty list below.
			if(output != null && output.size() >= 2 && ((ArrayList)output.get(0)).size() == 0)
				output = CitrixICASession.getInstance().getCitrixICASessionData();
		}
		else if(lcmd.indexOf("vmgpcoipsession") > -1) output = VMwarePCoIP.getInstance().getVMwarePCoIPData();
		else if(lcmd.indexOf("remotefxusers") > -1) output = RemoteFXUsers.getInstance().getRemoteFxUsersData();
		else if(lcmd.indexOf("vmgosmemorytest") > -1) output = OSMemory.getInstance().getOSMemoryData();
		else if(lcmd.indexOf("findmemory") > -1) output = OSMemory.getInstance().getTotalMemory();
		else if(lcmd.indexOf("eg_diskspace") > -1) output = DiskSpace.getInstance().getDiskSpaceData();
		else if(lcmd.indexOf("vmgwinservicetest") > -1) output = WindowsServices.getInstance().getWindowsServicesData();
		else if(lcmd.indexOf("vmgapplicationtest") > -1) output = WindowsProcesses.getInstance().getProcessesData();
		else if(lcmd.indexOf("citrixteamsinfo") > -1) output = CitrixTeams.getInstance().getCitrixTeamsData();
		else if(lcmd.indexOf("netstat /s") > -1) output = NetStats.getInstance().getNetStatsData();
		else if(lcmd.indexOf("netstat -an -p tcp") > -1) output = NetStats.getInstance().getNetStatsDDData();
		else if(lcmd.indexOf("ts_users") > -1) output = TSUsersInfo.getInstance().getTSUsersData();
		else if(lcmd.indexOf("tsclientusernames") > -1) output = TSClientUsersInfo.getInstance().getTSClientUsersData();
		else if(lcmd.indexOf("vmgctxxcxaframe") > -1) output = CitrixFrames.getInstance().getCitrixFramesData();
		else if(lcmd.indexOf("vmgctxxcxasessiondetails") > -1) output = CitrixSessions.getInstance().getCitrixSessionsData();
		else if(lcmd.indexOf("hvdynamicmemis") > -1) output = HvDynamicMemIS.getInstance().getHvDynMemoryData();
		else if(lcmd.indexOf("citrixpvsnetwork") > -1) output = CitrixPVSNetwork.getInstance().getCitrixPVSNetworkData();
		else if(lcmd.indexOf("citrixpvswritecache") > -1) output = CitrixPVSWriteCache.getInstance().getCitrixPVSWCaheData();
		else if(lcmd.indexOf("citrixpvstarget") > -1) output = CitrixPVSTarget.getInstance().getCitrixPVSTargetData();
		else if(lcmd.indexOf("ctxmcsstoragedriver") > -1) output = CitrixMCSStorageDriver.getInstance().getCtxMCSStorageDriverData();
		else if(lcmd.indexOf("ctxxcxainfo") > -1) output = CitrixVDAProps.getInstance().getCitrixVDAData();
		else if(lcmd.indexOf("gpuadapter") > -1) output = GPUAdapterInfo.getInstance().getGPUData(installDir);
		else return null;
		// A matched collector that returns null yields [] rather than an external run, so the peer
		// receives an empty list instead of [[], []].
		return output == null ? new ArrayList() : output;
	}
}
