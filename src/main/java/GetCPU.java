import java.util.ArrayList;

/**
 * Singleton collector of the "Process" PDH object for every running process (instances named as
 * PDH names them, "name#n" for repeats, plus "Idle" and "_Total"), 14 counters per process in
 * the column order BrowserActivity reads. Each refresh is kept for 10 seconds and is also
 * published in cacheResults = [String[] instances, double[][] values] with lastRunTime.
 */
public class GetCPU
{
	public static String syncString = new String("GetCPU");
	private static GetCPU getCPUObj = null;
	private static String object = "Process";
	private static String counters[] =
	{
			"Working Set", "ID Process", "Handle Count", "Thread Count", "Virtual Bytes",
			"Private Bytes", "Pool Paged Bytes", "Pool Nonpaged Bytes", "% Processor Time", "IO Data Bytes/sec",
			"IO Data Operations/sec", "IO Read Bytes/sec", "IO Write Bytes/sec", "Page Faults/sec"
	};

	/** [String[] instances, double[][] values] of the last refresh; both null when it failed. */
	public static ArrayList cacheResults = new ArrayList();
	public static long lastRunTime = 0L;
	private static long cachePeriod = 10000L;
	private static ArrayList lastResults = null;

	private EgPerfInstrumentation egPerfUtil = null;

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

	/**
	 * [out, err]; out holds one "instance=v0#v1#...#v13" line per process.
	 */
	public ArrayList getGetCPUData()
	{
		synchronized (syncString)
		{
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null)
			{
				return lastResults;
			}
			ArrayList outputList = new ArrayList();
			ArrayList outList = new ArrayList();
			ArrayList errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			String instances[] = null;
			double values[][] = null;
			try
			{
				instances = new EgJNAUtilities().getWinProcesseInstances();
			}
			catch (Exception ex)
			{
				instances = null;
			}
			catch (LinkageError err)
			{
				instances = null;
			}
			if (instances != null && instances.length > 0)
			{
				if (egPerfUtil == null)
				{
					egPerfUtil = new EgPerfInstrumentation();
				}
				values = egPerfUtil.getCounterValue(object, instances, counters);
			}
			if (values == null || values.length == 0)
			{
				stopTest();
				instances = null;
				values = null;
			}
			else
			{
				for (int i = 0; i < instances.length; i++)
				{
					outList.add(instances[i] + "=" + EgPerfInstrumentation.joinValues(values[i], counters.length));
				}
			}
			ArrayList results = new ArrayList();
			results.add(instances);
			results.add(values);
			cacheResults = results;
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	private void stopTest()
	{
		if (egPerfUtil != null)
		{
			egPerfUtil.stop();
		}
		egPerfUtil = null;
	}
}
