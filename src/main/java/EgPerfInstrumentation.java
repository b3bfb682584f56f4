import com.sun.jna.platform.win32.Pdh;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * PDH facade for the counter collectors, built on CPdh. One instance keeps one query open while
 * it is called with the same object, instances and counters, and builds a new one when any of
 * them changes. Null means no data: the object or all its counters are missing, or PDH cannot be
 * reached at all (CPdh failing to load off Windows included). Counters that cannot be read give
 * CPdh's -5.
 */
public class EgPerfInstrumentation
{
	/** Stands for the instances of an object that has none: its paths are "\object\counter". */
	private static final String NO_INSTANCES[] = new String[] { null };

	private CPdh pdh = null;
	private String object = null;
	private String instances[] = null;
	private String counters[] = null;

	public EgPerfInstrumentation()
	{
	}

	/**
	 * PDH instance names of the object, repeated names numbered "#n"; null when there are none.
	 */
	public static String[] discoverInstances(String object)
	{
		try
		{
			return CPdh.discoverInstances(object);
		}
		catch (Exception ex)
		{
			return null;
		}
		catch (LinkageError err)
		{
			return null;
		}
	}

	/**
	 * One value per counter of an object without instances, in the order of counters.
	 */
	public double[] getCounterValue(String object, String counters[])
	{
		double values[][] = getCounterValue(object, NO_INSTANCES, counters);
		return values == null ? null : values[0];
	}

	/**
	 * values[i][j] is counters[j] of instances[i].
	 */
	public double[][] getCounterValue(String object, String instances[], String counters[])
	{
		try
		{
			boolean reopen = (pdh == null || !same(object, instances, counters));
			if (reopen && !open(object, instances, counters))
			{
				return null;
			}
			// only the first read of a new query takes its two samples a second apart
			pdh.setSleep(reopen);
			return (instances == NO_INSTANCES) ? new double[][] { pdh.getCounterValues() } : pdh.getCounterValuesForInstance();
		}
		catch (Exception ex)
		{
			stop();
			return null;
		}
		catch (LinkageError err)
		{
			stop();
			return null;
		}
	}

	/**
	 * For each objects[k], reads counters[k] of all its instances with utils[k] (made when null,
	 * stopped and cleared when there is no data) and adds one "<object>#<instance>=v1#v2#..."
	 * line per instance to outList.
	 */
	public static void addInstanceLines(EgPerfInstrumentation utils[], String objects[], String counters[][], ArrayList outList)
	{
		for (int k = 0; k < objects.length; k++)
		{
			String instances[] = discoverInstances(objects[k]);
			if (utils[k] == null)
			{
				utils[k] = new EgPerfInstrumentation();
			}
			double values[][] = (instances == null || instances.length == 0) ? null : utils[k].getCounterValue(objects[k], instances, counters[k]);
			if (values == null || values.length < instances.length)
			{
				utils[k].stop();
				utils[k] = null;
				continue;
			}
			for (int i = 0; i < instances.length; i++)
			{
				outList.add(objects[k] + "#" + instances[i] + "=" + joinValues(values[i], counters[k].length));
			}
		}
	}

	/**
	 * The first count values joined with "#": "v0#v1#...".
	 */
	public static String joinValues(double values[], int count)
	{
		StringBuffer line = new StringBuffer();
		for (int j = 0; j < count; j++)
		{
			if (j > 0)
			{
				line.append("#");
			}
			line.append(values[j]);
		}
		return line.toString();
	}

	/**
	 * Closes the counters and the query; the next read builds a new one.
	 */
	public void stop()
	{
		try
		{
			if (pdh != null)
			{
				pdh.closeCounterHandles();
				pdh.closeQueryHandle();
			}
		}
		catch (Exception ex)
		{
		}
		catch (LinkageError err)
		{
		}
		pdh = null;
		object = null;
		instances = null;
		counters = null;
	}

	/**
	 * Reads without instances never share a query with reads of instances, even of ones equal to
	 * NO_INSTANCES.
	 */
	private boolean same(String object, String instances[], String counters[])
	{
		return object.equals(this.object) && (instances == NO_INSTANCES) == (this.instances == NO_INSTANCES)
				&& Arrays.equals(instances, this.instances) && Arrays.equals(counters, this.counters);
	}

	/**
	 * Drops the old query and opens a new one for these arguments with its counters added by CPdh,
	 * unless none of their paths can be added to a query, which means the object or its counters
	 * are not there.
	 */
	private boolean open(String object, String instances[], String counters[])
	{
		stop();
		boolean withInstances = (instances != NO_INSTANCES);
		ArrayList paths = new ArrayList();
		for (int i = 0; instances != null && counters != null && i < instances.length; i++)
		{
			for (int j = 0; j < counters.length; j++)
			{
				paths.add("\\" + object + (withInstances ? "(" + instances[i] + ")" : "") + "\\" + counters[j]);
			}
		}
		if (!anyAddable(paths))
		{
			return false;
		}
		CPdh newPdh = new CPdh(object, counters);
		if (!newPdh.InitializePdh())
		{
			return false;
		}
		pdh = newPdh;
		this.object = object;
		this.instances = instances;
		this.counters = counters;
		if (withInstances)
		{
			pdh.getCounterPathWithInstances(instances);
		}
		else
		{
			pdh.getCounterPaths();
		}
		pdh.addCounters();
		return true;
	}

	/**
	 * Adds the paths to a scratch query the way CPdh.addCounters does (English names on a
	 * non-English system) until PDH accepts one. CPdh.addCounters cannot tell this: it does not
	 * report failed adds, whose counters read as -5 like unreadable ones.
	 */
	private static boolean anyAddable(ArrayList paths)
	{
		Pdh pdhLib = Pdh.INSTANCE;
		WinNT.HANDLEByReference query = new WinNT.HANDLEByReference();
		if (pdhLib.PdhOpenQuery(null, null, query) != WinError.ERROR_SUCCESS)
		{
			return false;
		}
		boolean found = false;
		try
		{
			for (int j = 0; j < paths.size() && !found; j++)
			{
				WinNT.HANDLEByReference counter = new WinNT.HANDLEByReference();
				String path = (String) paths.get(j);
				int status = CPdh.isEnglishLocale ? pdhLib.PdhAddCounter(query.getValue(), path, null, counter)
						: pdhLib.PdhAddEnglishCounter(query.getValue(), path, null, counter);
				found = (status == WinError.ERROR_SUCCESS);
			}
		}
		finally
		{
			pdhLib.PdhCloseQuery(query.getValue());
		}
		return found;
	}
}
