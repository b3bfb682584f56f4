import java.util.ArrayList;

/**
 * The app launch test: starts <install>/bin/AppLaunch.exe on a VmgAppLaunchTestThread unless a run
 * is under way, and returns the [stdout, stderr] of the latest finished run ([[], []] before the
 * first one ends).
 */
public class EgInsideViewAppLaunch
{
	private String installDir = "";

	public EgInsideViewAppLaunch(String installDir)
	{
		this.installDir = installDir;
	}

	public ArrayList execute()
	{
		VmgAppLaunchTestThread.startOnce(installDir);
		synchronized(VmgAppLaunchTestThread.syncString)
		{
			if(VmgAppLaunchTestThread.lastResults != null)
			{
				return VmgAppLaunchTestThread.lastResults;
			}
		}
		ArrayList outputList = new ArrayList();
		outputList.add(new ArrayList());
		outputList.add(new ArrayList());
		return outputList;
	}
}
