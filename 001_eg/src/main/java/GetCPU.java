import java.util.ArrayList;

/**
 * Per-process counters of the "Process" object. Minimal first version.
 */
public class GetCPU
{
	public static String syncString = new String("GetCPU");
	private static GetCPU getCPUObj = null;
	public static ArrayList cacheResults = new ArrayList();
	public static long lastRunTime = 0L;

	static
	{
		cacheResults.add(null);
		cacheResults.add(null);
	}

	private GetCPU()
	{
	}

	public static GetCPU getInstance()
	{
		if (getCPUObj == null)
		{
			synchronized (syncString)
			{
				if (getCPUObj == null)
				{
					getCPUObj = new GetCPU();
				}
			}
		}
		return getCPUObj;
	}

	public ArrayList getGetCPUData()
	{
		ArrayList outputList = new ArrayList();
		outputList.add(new ArrayList());
		outputList.add(new ArrayList());
		return outputList;
	}
}
