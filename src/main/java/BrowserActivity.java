/*
 * Builds a snapshot of browser process activity from per-process counter data that GetCPU leaves
 * in its static cacheResults, and returns it as a two-element list whose first element holds the
 * formatted output lines. One shared instance serves all callers. getBrowserActivityData runs
 * entirely under a lock on syncString and reuses its last list for ten seconds. main takes the
 * install directory from an argument or an environment variable, then prints one snapshot.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class BrowserActivity 
{
	/**
	 * Lock object for both instance creation and every data build.
	 */
	public static String syncString		= new String("BrowserActivity");
	private static BrowserActivity	browserActivityObj 	= null;
	private static String object						= "Process";
	private static String counters[]					=
	{ 
					"Working Set", "ID Process", "Handle Count", "Thread Count", "Virtual Bytes",
					"Private Bytes", "Pool Paged Bytes", "Pool Nonpaged Bytes", "% Processor Time", "IO Data Bytes/sec",
					"IO Data Operations/sec", "IO Read Bytes/sec",  "IO Write Bytes/sec", "Page Faults/sec"
	};
	
	private ArrayList outputList		= new ArrayList();
	private ArrayList outList			= new ArrayList();
	private ArrayList errList			= new ArrayList();
	
	private String instances[] 			= null;

	private double values[][]			= null;
	
	private static long lastRunTime 	= 0L;
	/**
	 * Reuse window in milliseconds; because lastResults and lastRunTime are static, every caller
	 * shares one cached result.
	 */
	private static long cachePeriod 	= 10000L;
	private static ArrayList lastResults= new ArrayList();
	private static GetCPU getCPU		= GetCPU.getInstance();
	
    private BrowserActivity()
    {
    		
    }
    
    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer test from each creating an instance.
     */
    public static BrowserActivity getInstance()
    {
    		if( browserActivityObj == null )
    		{
    			synchronized (syncString)
    			{
    				if( browserActivityObj == null )
    				{
    		    			browserActivityObj = new BrowserActivity();
    				}
    			}
    		}
    		
    		return browserActivityObj;
    }
	
	/**
	 * Reads the shared cache by position: index 0 must hold the String[] of instance names and
	 * index 1 the double[][] rows aligned with those names. A different element type fails with
	 * ClassCastException.
	 */
	private void getFromCache()
    {
		instances	= (String[]) GetCPU.cacheResults.get(0);
		values		= (double[][]) GetCPU.cacheResults.get(1);
    }
	
	public ArrayList getBrowserActivityData()
	{
		synchronized (syncString)
		{
			// Callers within 10 seconds of the last build get the same cached list object.
			if( ( System.currentTimeMillis( ) - lastRunTime < cachePeriod ) && lastResults != null )  
		    {
				return lastResults;
		    }	

			getCPU.getGetCPUData();
			getFromCache();
			
			// For an early empty return, the cache window is measured from GetCPU's own
			// lastRunTime; a full build later overwrites it with the time the build finishes.
			lastRunTime			= GetCPU.lastRunTime;
			outputList			= new ArrayList();
			outList				= new ArrayList();
			errList				= new ArrayList();
			
			outputList.add( outList );
			outputList.add( errList );
			
			// With no instances or no rows, the result holds only an empty line list and an empty
			// second list, and it is cached just like a full result.
			if( instances == null || instances.length == 0 )
			{
				lastResults = outputList;
				return outputList;
			}
			
			if( values == null || values.length == 0 )
			{
				instances = null;
				lastResults = outputList;
				return outputList;
			}
			
			int i = 0;
			int browserInstUniqCount = -1;
			String stempStr = "";
			String browserInstUniq = "";
			int len = instances.length;
			// Builds the header line: each matching instance (one of the listed browser names,
			// with the update process excluded) loses any "#n" suffix and is appended after "##".
			// So A, A#1, B gives "##A#A#B"; duplicates are kept, and with no match the header is
			// the empty string.
			for(i = 0; i < len; i++)
			{
				stempStr = instances[i];
				
				if( ( stempStr.indexOf("iexplore") >= 0 || stempStr.indexOf("chrome") >= 0 || stempStr.indexOf("firefox") >= 0 ||
							stempStr.indexOf("msedge") >= 0 || stempStr.indexOf("MicrosoftEdge") >= 0 || stempStr.indexOf("MicrosoftEdgeCP") >= 0) 
						&& stempStr.indexOf( "MicrosoftEdgeUpdate" ) < 0 )
				{
					int hashPos = stempStr.indexOf("#");

					// hashPos > 0 keeps a name that starts with '#' whole.
					if (hashPos > 0)
					{	
						stempStr = stempStr.substring(0, hashPos);
					}
					
					if( browserInstUniqCount == -1 )
					{
						browserInstUniq = "##" + stempStr;
						browserInstUniqCount ++;
					}
					else
					{
						browserInstUniq += "#" + stempStr; 
					}
				}
			}
			
			outList.add( browserInstUniq );
			
			
			double cpuTotalTime 	= 0;
			boolean totalCpuFlag 	= false;
			
			// Column 8 is the per-instance value used as CPU time; a "_Total" row, matched
			// ignoring case, supplies the denominator directly.
			for(i = 0; i < len; i++)
			{
				if( instances[i].equalsIgnoreCase("_Total") )
				{
					cpuTotalTime 	= values[i][8];
					totalCpuFlag 	= true;
					break;
				}
			}
			
			// Without a "_Total" row, the denominator is the sum of the positive column-8 values,
			// so negative markers are left out.
			if( totalCpuFlag == false)
			{
				for(i = 0; i < len; i++)
				{
					if( values[i][8] > 0)
					{
						cpuTotalTime += values[i][8];
					}
				}
			}
			
			// Forcing 1.0 avoids division by zero; with no positive values, every percentage then
			// keeps its raw value.
			if (cpuTotalTime == 0)
				cpuTotalTime = 1.0;
			
			// Adds one "#1:" line per matching instance, in instance order, with columns 0 to 7 as
			// name=v0#v1#...#v7.
			for(i = 0; i < len; i++)
			{
				stempStr = instances[i];
				
				if( ( stempStr.indexOf("iexplore") >= 0 || stempStr.indexOf("chrome") >= 0 || stempStr.indexOf("firefox") >= 0 ||
							stempStr.indexOf("msedge") >= 0 || stempStr.indexOf("MicrosoftEdge") >= 0 || stempStr.indexOf("MicrosoftEdgeCP") >= 0) 
						&& stempStr.indexOf( "MicrosoftEdgeUpdate" ) < 0 )
				{
					int hashPos = stempStr.indexOf("#");

					if (hashPos > 0)
					{	
						stempStr = stempStr.substring(0, hashPos);
					}
					
					String tempStr = "#1:" + stempStr + "=" + values[i][0] + "#" + values[i][1] + "#" + values[i][2] + "#" + values[i][3] + "#" + values[i][4] + "#" + values[i][5] + "#" + values[i][6] + "#" + values[i][7];
					outList.add( tempStr );
				}
			}
			
			for(i = 0; i < len; i++)
			{
				stempStr = instances[i];
				
				if( ( stempStr.indexOf("iexplore") >= 0 || stempStr.indexOf("chrome") >= 0 || stempStr.indexOf("firefox") >= 0 ||
							stempStr.indexOf("msedge") >= 0 || stempStr.indexOf("MicrosoftEdge") >= 0 || stempStr.indexOf("MicrosoftEdgeCP") >= 0) 
						&& stempStr.indexOf( "MicrosoftEdgeUpdate" ) < 0 )
				{
					int hashPos = stempStr.indexOf("#");

					if (hashPos > 0)
					{	
						stempStr = stempStr.substring(0, hashPos);
					}
					
					double cpuPercent = values[i][8];
					
					// Only positive values are scaled: with a denominator of 200, a value of 50
					// becomes 25.0, while zero or a negative marker passes through unchanged.
					if( cpuPercent > 0)
					{
						cpuPercent = ( cpuPercent / cpuTotalTime ) * 100;
					}
					
					// The "#2:" line carries the percentage, then column 1, then columns 9 to 13.
					String tempStr = "#2:" + stempStr + "=" + cpuPercent + "#" + values[i][1]  + "#" + values[i][9] + "#" + values[i][10] + "#" + values[i][11] + "#" + values[i][12] + "#" + values[i][13];
					outList.add( tempStr );
				}
			}
			
			outputList.set( 0, outList );	
			
			lastResults = outputList;
			// For a full build, the reuse window starts when the build finishes, not when GetCPU
			// collected its data.
			lastRunTime = System.currentTimeMillis( );
			
			return outputList;
		}
	}
	
	public static void main(String[] args) 
	{
		BrowserActivity bptObj = BrowserActivity.getInstance();
		
		// An argument gives the install directory; otherwise EGVMAGENT_INSTALL_DIR is used if it
		// is set and non-blank, and any failure there is ignored.
		if(args.length == 0)
		{
			try
			{
				String str = System.getenv("EGVMAGENT_INSTALL_DIR");
				
				if( str != null && str.trim().length() > 0 )
				{
					EgInstallInfo.setInstallDir(str);
				}
			}
			catch(Exception ex)
			{				
			}
		}
		else
		{
			EgInstallInfo.setInstallDir(args[0]);
		}

		ArrayList tempList = bptObj.getBrowserActivityData();
		System.out.println(tempList);
	}
}
