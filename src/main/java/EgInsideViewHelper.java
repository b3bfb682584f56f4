/**
 * PULL mode: the housekeeping the push helper does each pass, here once a minute. A launched
 * AppLaunch.exe is killed after 15 minutes.
 */
public class EgInsideViewHelper extends Thread
{
	private EgInsideViewPushHelper pushHelper = null;

	public EgInsideViewHelper(String installDir)
	{
		pushHelper = new EgInsideViewPushHelper(installDir);
	}

	public void run()
	{
		while(true)
		{
			pushHelper.checkAppLaunchEnabled();
			try
			{
				Thread.sleep(60 * 1000);
			}
			catch(Exception ex)
			{
			}
		}
	}
}
