import java.util.ArrayList;

/**
 * PDH facade for the counter collectors, built on CPdh. Minimal first version.
 */
public class EgPerfInstrumentation
{
	public EgPerfInstrumentation()
	{
	}

	public static String[] discoverInstances(String object)
	{
		return null;
	}

	public double[] getCounterValue(String object, String counters[])
	{
		return null;
	}

	public double[][] getCounterValue(String object, String instances[], String counters[])
	{
		return null;
	}

	public void stop()
	{
	}
}
