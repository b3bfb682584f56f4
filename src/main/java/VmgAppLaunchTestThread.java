import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs <install>/bin/AppLaunch.exe once on its own thread and keeps the [stdout, stderr] of the
 * last run. isThreadStarted is true while a run is under way; the push helper clears it when it
 * kills a hung AppLaunch.exe.
 */
public class VmgAppLaunchTestThread extends Thread
{
	public static volatile boolean isThreadStarted = false;

	static String syncString = new String("VmgAppLaunchTestThread");
	static ArrayList lastResults = null;
	private static VmgAppLaunchTestThread currentThread = null;

	private String installDir = "";

	VmgAppLaunchTestThread(String installDir)
	{
		this.installDir = installDir;
	}

	/**
	 * Starts a run unless one is already under way.
	 */
	static void startOnce(String installDir)
	{
		synchronized(syncString)
		{
			if(isThreadStarted)
			{
				return;
			}
			isThreadStarted = true;
			currentThread = new VmgAppLaunchTestThread(installDir);
			currentThread.setDaemon(true);
			currentThread.start();
		}
	}

	public void run()
	{
		ArrayList output = null;
		try
		{
			EgUtilities util = EgUtilities.createInstance();
			output = util.getExecOutputLines(installDir + "/bin/AppLaunch.exe");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		synchronized(syncString)
		{
			if(output != null)
			{
				lastResults = output;
			}
			// A run that was killed and replaced by a newer one leaves the flag to the newer run.
			if(currentThread == this)
			{
				isThreadStarted = false;
				currentThread = null;
			}
		}
	}
}
