/*
 * Gathers GPU memory and engine utilization for each graphics adapter and each process, and
 * returns them as "#~#"-separated text lines. getGpuAdapterDetails drives the run. getGPUAdapters
 * runs a helper executable to map luid keys to adapter names and total memory, and performance
 * counters supply adapter and process memory usage. getImagePath then maps pids to process
 * details, gpuAdapterDD and getGpuUtil append per-process DD lines and fill the engine sums, and
 * the final loop adds one Measures line per adapter counter instance whose luid is known.
 * resultList and gpuUtilHash are rebuilt on each run, while the static adapter maps and flag
 * persist across calls and instances.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class GPUAdapters
{
/**
 * Reads the adapter memory object; stopTest stops it and sets it to null so the next run creates a
 * new one.
 */
private EgPerfInstrumentation egPerfUtil =null;
/**
 * Separate reader for the process memory object, released by stopTest1.
 */
private EgPerfInstrumentation egPerfUtil1 =null;
private String[] instances = null;
private String[] instances1 = null;
private static String adapterMemoryObject = "GPU Adapter Memory";
private static String processMemoryObject = "GPU Process Memory";


private static String[] counters = {"Dedicated Usage","Shared Usage","Total Committed"};

/**
 * Static, so once getGPUAdapters sets it false no later call or other instance runs the executable
 * again, and getGpuAdapterDetails returns an empty list from then on.
 */
private static boolean isGpuAdapterFound = true;

/**
 * Maps a luid key such as "0_16" (high and low parts in decimal) to the adapter name; every
 * counter instance is matched against these keys.
 */
private static Hashtable uniqueGPUAdapters = new Hashtable();
/**
 * Maps a luid key to [dedicated, shared, committed, their sum] in MB; never cleared, so the first
 * values stored for a luid stay.
 */
private static Hashtable totalGPUMemory = new Hashtable();
/**
 * Adapter instance ("name:luidKey") to the six engine values read by the Measures loop; filled by
 * getGpuUtil.
 */
private Hashtable gpuUtilHash = new Hashtable();
public Hashtable gpuDDHashtable = new Hashtable();
public Hashtable pidProcessHash = new Hashtable();

/**
 * Each engine map goes from adapter instance to a pid-to-value Hashtable and is rebuilt by each
 * getGpuUtil call.
 */
public Hashtable d3DDHash = new Hashtable();
public Hashtable videoEncodeDDHash = new Hashtable();
public Hashtable videoDecodeDDHash = new Hashtable();
public Hashtable copyDDHash = new Hashtable();
public Hashtable vidproDDHash = new Hashtable();

/**
 * Output of one run: gpuAdapterDD and getGpuUtil append their DD lines first, then the Measures
 * lines follow.
 */
public ArrayList resultList = new ArrayList();

/**
 * Pid (Long) to "image#~#field#~#field", built by getImagePath and read through getFullImagePath.
 */
private Hashtable imageHash = new Hashtable();

private String installDir = "";


/**
 * installDir is the base under which bin/GPUAdapter.exe and bin/GPUEngineTest.vbs are resolved.
 */
public GPUAdapters(String installDir)
{  

	this.installDir = installDir;
}

/*
Collects the adapter memory counters (instances luid_{hb}_{lb}_phys_{n}) and the
process memory counters (instances pid_{pid}_luid_{hb}_{lb}_phys_{n}).
Each known adapter gives one "Measures=" line; per process values are added as "DD..." lines.
*/
public ArrayList getGpuAdapterDetails()
{
	// Cleared here so each call returns only this run's lines; the helper methods append to the
	// same list.
	resultList = new ArrayList();
	gpuUtilHash = new Hashtable();
	
	double counterValue[][] = null;
	double counterValue1[][] = null;
	
	// Must run first: it fills uniqueGPUAdapters and may clear isGpuAdapterFound, which the check
	// below relies on.
	getGPUAdapters();
	
	if(!isGpuAdapterFound)
		return resultList;
		
	if(egPerfUtil == null)
		egPerfUtil = new EgPerfInstrumentation();
	
	// Row i of the counter matrix corresponds to instances[i], which the Measures loop relies on.
	instances = EgPerfInstrumentation.discoverInstances(adapterMemoryObject);
	
	if(instances != null && instances.length !=0)
		counterValue = egPerfUtil.getCounterValue(adapterMemoryObject,instances,counters);
	else
	{
		System.out.println("[GPUAdapters] instances are NULL OR size is ZERO!");
		// Adapter counters are required, so the reader is released and an empty list is returned.
		stopTest();
		return resultList;
	}
	
	if(counterValue == null || counterValue.length == 0)
	{
		System.out.println("[GPUAdapters] values are NULL OR size is ZERO!");
		stopTest();
		return resultList;
	}
	
	if(egPerfUtil1 == null)
		egPerfUtil1 = new EgPerfInstrumentation();
	
	instances1 = EgPerfInstrumentation.discoverInstances(processMemoryObject);
	
	// Missing process counters do not end the run: only the per-process lines and engine values
	// are skipped, so the engine fields stay -5 in every Measures line.
	if(instances1 == null || instances1.length == 0)
	{
		stopTest1();
	}
	else
	{
		counterValue1 = egPerfUtil1.getCounterValue(processMemoryObject, instances1,counters);
		
		if(counterValue1 != null && counterValue1.length >0)
		{
			// getImagePath must come before the two calls below, since their DD lines look up
			// process details in imageHash.
			getImagePath();
			gpuAdapterDD(counterValue1,instances1);
			// Fills gpuUtilHash, which the loop below reads; its DD lines land after those of
			// gpuAdapterDD.
			getGpuUtil();
		}
	}
	
	String adapterKey = null;
	StringTokenizer token = null;
			
	for(int i=0; i<instances.length ; i++)
	{
		if(!instances[i].startsWith("luid"))
			continue;
		
		String adapterName = null;
		String adapterInstance = null;
		
		// An instance like "luid_0x0_0x10_phys_0" has five tokens; Long.decode reads the hex
		// parts, so hb=0, lb=16 and the key is "0_16", which must equal a uniqueGPUAdapters key
		// for the instance to be reported.
		token = new StringTokenizer(instances[i],"_");
		
		if(token.countTokens() == 5)
		{
			token.nextToken();
			Long hb = Long.decode (token.nextToken());
			Long lb = Long.decode (token.nextToken());
			adapterKey = hb+"_"+lb;
			
			if(uniqueGPUAdapters.containsKey(adapterKey))
			{
				adapterName = (String)uniqueGPUAdapters.get(adapterKey);
			}
		}
		
		// Instances with another token count or an unknown luid produce no line.
		if(adapterName == null || adapterName.length() <= 0)
			continue;
	
		adapterInstance = adapterName +":"+adapterKey;

		// Counter bytes become MB; a negative counter becomes -5 through getMBValue(double).
		double dedicatedUsage = getMBValue(counterValue[i][0]);
		double sharedUsage = getMBValue(counterValue[i][1]);
		double commitedUsage = getMBValue(counterValue[i][2]);
		
		// Every field starts at -5 and keeps that value when its source data is missing.
		double totalUsage = -5;
		double totalUsedMemory = -5;      // Dedi + Shared(-5 value first)
		double totalUsed = -5;
		double totalFreeMemory = -5;
		double totalUsagePerc = -5;
		
		
		double dedicatedFree = -5;
		double dedicatedUsed = -5;
		double dedicatedUsagePerc = -5;
		
		
		double commitedFree = -5;
		double commitedUsed = -5;
		double commitedUsagePerc = -5;
		
		
		double engine_3D = -5;
		double engine_Video_Decode = -5;
		double engine_Video_Encode = -5;
		double engine_Video_Processing = -5;
		double engine_Copy = -5;
		double engine_Video_Encode_Total = -5;
		
		
		double shared = -5;
		double commited = -5;
		double dedicated = -5;
			
		// Get Dedicated,shared,commited memory values from totalGPUMemory hashtable .
		ArrayList memList = (ArrayList)totalGPUMemory.get(adapterKey);
		
		// Worked example in MB: dedicated 4096 with dedicatedUsage 1024 gives free 3072, used 1024
		// and 25%; committed 8192 with sharedUsage 512 gives free 7680, used 512 and 6.25%.
		if(memList != null && memList.size() >= 4)
		{
			dedicated =  ((Double)memList.get(0)).doubleValue();
			shared = ((Double)memList.get(1)).doubleValue();
			commited = ((Double)memList.get(2)).doubleValue();
			totalUsage = ((Double)memList.get(3)).doubleValue();
			
			// dedicatedUsed works out to dedicatedUsage again, as dedicated minus (dedicated minus
			// usage); the committed pair below follows the same pattern with sharedUsage.
			dedicatedFree = dedicated - dedicatedUsage;
			dedicatedUsed = dedicated - dedicatedFree;
			
			if(dedicated>0 && dedicatedUsage >= 0)
			{
				dedicatedUsagePerc = ( dedicatedUsage / dedicated) * 100;
			}
			
			commitedFree = commited - sharedUsage;
			commitedUsed = commited - commitedFree;
			
			if(commited > 0 && sharedUsage >= 0)
			{
				commitedUsagePerc = ( sharedUsage / commited) * 100;
			}
			
			// Total used memory adds dedicated and shared usage and treats a -5 side as absent:
			// 1024 and 512 give 1536, free 8192-1536=6656 and 18.75% of committed; if only shared
			// is valid, the sum starts from 0 instead of -5.
			if(dedicatedUsage >= 0)
			{
				totalUsedMemory = dedicatedUsage;
			}
			
			if(sharedUsage >= 0)
			{
				if(totalUsedMemory <0)
				{
					totalUsedMemory = 0;
				}
				totalUsedMemory += sharedUsage;
			}
			
			totalFreeMemory = commited - totalUsedMemory;
			totalUsed = commited - totalFreeMemory;
			if(commited > 0 && totalUsedMemory >= 0)
			{
				totalUsagePerc = ( totalUsedMemory / commited ) * 100;
			}
			
		}
		
		//Get the 3D, Video Encode, Video Decode, Video Processing and Copy Engines values using gpuUtilHash
		
		ArrayList utilList = (ArrayList)gpuUtilHash.get(adapterInstance);
		
		// Engine values exist only if getGpuUtil ran and saw a matching engine line for this
		// adapter instance.
		if(utilList != null && utilList.size() >= 6)
		{
			engine_3D =  ((Double)utilList.get(0)).doubleValue();
			engine_Video_Decode = ((Double)utilList.get(1)).doubleValue();
			engine_Video_Encode = ((Double)utilList.get(2)).doubleValue();
			engine_Video_Processing = ((Double)utilList.get(3)).doubleValue();
			engine_Copy = ((Double)utilList.get(4)).doubleValue();
			engine_Video_Encode_Total = ((Double)utilList.get(5)).doubleValue();
		}
		
		// Measures line: total, dedicated, committed and shared memory values,
		// then the six engine values in the order of gpuUtilHash
		
		String measuresStr = "Measures="+adapterInstance+"#~#"+totalUsage+"#~#"+totalUsed+"#~#"+totalFreeMemory+"#~#"+totalUsagePerc
							+"#~#"+dedicated+"#~#"+dedicatedUsed+"#~#"+dedicatedFree+"#~#"+dedicatedUsagePerc
							+"#~#"+commited+"#~#"+commitedUsed+"#~#"+commitedFree+"#~#"+commitedUsagePerc
							+"#~#"+shared+"#~#"+commitedUsage+"#~#"
							+engine_3D+"#~#"+engine_Video_Decode+"#~#"+engine_Video_Encode+"#~#"+engine_Video_Processing+"#~#"+engine_Copy+"#~#"+engine_Video_Encode_Total;
	
		resultList.add(measuresStr);
			
	}//for

	return resultList;
}


/**
=============================  
For DD Hashtable
=============================
HASHTABLE: gpuDDHashtable---------> will be in MB.
HASHTABLE key --- > Adapter instance (adapter name:luid key)
HASHTABLE value --- > DD values (ArrayList of ArrayLists)
	
	DD Values(ArrayList)
	-----------------------------------------
	 		Pid(Long)
            Dedicated Usage(Double)
            Shared Usage(Double)
            Total Committed(Double)

*/

public void gpuAdapterDD(double dData[][],String[] instances)
{
	// Rebuilt on each call, so it holds only this run's processes.
	gpuDDHashtable = new Hashtable();
	
	StringTokenizer token = null;
	ArrayList memList = null;
	int noInst = instances.length;
	String adapterKey = null;
	String adapterName = null;
	
	
	
	for(int i=0; i<noInst; i++)
	{
		String processName = "";
		processName = instances[i].trim();
		
		if(!processName.startsWith("pid"))
			continue;
		
		double totalUsage =0;
		double sharedUsage =0;
		double dedicatedUsage =0;
		
		long pidVal = 0;
		
		token = new StringTokenizer(processName,"_");
		
		// A process instance like "pid_1234_luid_0x0_0x10_phys_0" has seven tokens, so more than
		// six are required; the pid, luid marker, high part and low part are read in that order.
		if(token.countTokens() > 6)
		{
			token.nextToken(); //pid
			
			try
			{
				// An unparsable pid leaves pidVal at 0, which makes getFullImagePath return an
				// empty string.
				pidVal = Long.parseLong(token.nextToken());
			}
			catch(Exception ee)
			{
			}
			
			token.nextToken(); //luid
			Long hb = Long.decode (token.nextToken());
			Long lb = Long.decode (token.nextToken());
			adapterKey = hb+"_"+lb;
			
			// Processes on adapters not found by getGPUAdapters are skipped.
			adapterName = (String)uniqueGPUAdapters.get(adapterKey);
			
			if(adapterName == null || adapterName.length() == 0)
				continue;
			
			adapterKey = adapterName + ":" + adapterKey;
			
			
			// Row i of dData matches instances[i]. Only positive byte values are converted to MB,
			// so 3145728 becomes 3.0, while zero and negative counters pass through unchanged.
			dedicatedUsage = dData[i][0];
			
			sharedUsage = dData[i][1];
			
			totalUsage = dData[i][2];
			
			if(dedicatedUsage > 0)
			{
				dedicatedUsage = dedicatedUsage/(1024*1024);
			}
			
			if(sharedUsage > 0)
			{
				sharedUsage = sharedUsage/(1024*1024);
			}
			
			if(totalUsage > 0)
			{
				totalUsage = totalUsage/(1024*1024);
			}
			
			
			memList = new ArrayList(); // DD Values	
			memList.add(new Long(pidVal));
			memList.add(new Double(dedicatedUsage));
			memList.add(new Double(sharedUsage));
			memList.add(new Double(totalUsage));
			
			// Check wheather the required memory usage Array List is already an entry for given adapter.
			ArrayList	tempList = (ArrayList)gpuDDHashtable.get(adapterKey);
			
			if(tempList == null)
			{
				tempList = new ArrayList();
			}
			tempList.add(memList);
			
			gpuDDHashtable.put(adapterKey,tempList);
			
			// One DDLines entry per matched process instance, ending with the process details or
			// an empty string.
			String ddStr = "DDLines="+adapterKey+"#~#"+pidVal+"#~#"+dedicatedUsage+"#~#"+sharedUsage+"#~#"+totalUsage+"#~#"+getFullImagePath(pidVal);
			resultList.add(ddStr);
		}
		
	}
	
}

/**
=============================  
This collects the name and luids for the graphics card available and
also the memory status values (Dedicated,shared,commited) in MB
=============================

calledby:
	getGpuAdapterDetails()

*/
private void getGPUAdapters()
{
	String cmdStr = null;
	
	// Returns at once after an earlier failure, leaving the maps from earlier calls in place.
	if(!isGpuAdapterFound)
		return;
	
	// Names are rebuilt on each call, while totalGPUMemory keeps entries from earlier calls.
	uniqueGPUAdapters = new Hashtable();
	cmdStr = installDir+"/bin/GPUAdapter.exe";
	
	// The first element of the result is used as the list of output lines, and at least two
	// elements are required; any shortfall here disables adapter collection for good.
	ArrayList outList = EgUtilities.createInstance().getExecOutputLines(cmdStr);
	
	if(outList == null || outList.size() < 2)
	{
		isGpuAdapterFound =  false;
		return;
	}
	
	ArrayList adapterList = (ArrayList)outList.get(0);
	
	if(adapterList == null || adapterList.size() ==0)
	{
		isGpuAdapterFound =  false;
		return;
	}
	
	String line = null;
	StringTokenizer token = null;
	String luid = null;
	String totDedicMemory = null;
	String totSharedMemory = null;
	String totCommitMemory = null;
	String adapterName = null;
	double dedicatedMem = 0;
	double sharedMem = 0;
	double commitedMem = 0;
	double totalMem = 0;

	int noInst = adapterList.size();
	
	for (int i = 0; i < noInst; i++)
	{
		line = (String)adapterList.get(i);
		if(line == null)
			continue;
			
			line = line.trim();
		if (line.length() == 0)
				continue;
				
		// Lines are "name;luid", optionally followed by dedicated, shared and committed memory in
		// bytes; lines with fewer than two fields are ignored.
		token = new StringTokenizer(line,";");
		int cntTok = token.countTokens();
		
		if(cntTok >= 2)
		{
			adapterName = token.nextToken();
			adapterName = adapterName.trim();
			// Filter the Microsoft Basic Render Driver
			if(adapterName.indexOf("Microsoft Basic Render Driver") > -1)
				continue;
			
			luid = token.nextToken();
			luid = luid.trim();
			// If two lines share a luid, the first name is kept.
			if(!uniqueGPUAdapters.containsKey(luid))
			{
				uniqueGPUAdapters.put(luid,adapterName);
			}

			if(cntTok >= 5)
			{
				totDedicMemory = token.nextToken().trim();
				totSharedMemory = token.nextToken().trim();
				totCommitMemory = token.nextToken().trim();
				
				// getMBValue(String) turns empty or unparsable text into 0 and divides positive
				// byte counts by 1048576, so 8589934592 gives 8192.
				dedicatedMem = getMBValue(totDedicMemory);
				sharedMem = getMBValue(totSharedMemory);
				commitedMem = getMBValue(totCommitMemory);
				
				// The sum of the three becomes entry 3, which the Measures line reports as
				// totalUsage.
				totalMem = dedicatedMem + sharedMem + commitedMem;
				
				ArrayList statusList = new ArrayList();
				
				statusList.add(new Double(dedicatedMem));
				statusList.add(new Double(sharedMem));
				statusList.add(new Double(commitedMem));
				statusList.add(new Double(totalMem));
				
				if(!totalGPUMemory.containsKey(luid))
				{
					totalGPUMemory.put(luid,statusList);
				}
				
			}
			
		}
	}//for
	
	// Having no usable adapter lines, for example only filtered ones, also disables collection.
	if(uniqueGPUAdapters == null || uniqueGPUAdapters.size() == 0)
	{
		isGpuAdapterFound =  false;
		return;
	}

}

/*
Runs GPUEngineTest.vbs and reads its "pid_..._engtype_{name};{value}" lines.
The values are summed per adapter instance for the 3D, VideoEncode, VideoDecode,
Copy and VideoProcessing engines (capped at 100) and kept per pid for the DD lines.
 */



private Hashtable getGpuUtil()
{
	// These per-pid maps are rebuilt on each call; the per-adapter sums below are local to it.
	d3DDHash = new Hashtable();
	videoEncodeDDHash = new Hashtable();
	videoDecodeDDHash = new Hashtable();
	copyDDHash = new Hashtable();
	vidproDDHash = new Hashtable();
	
	// Runs the script through cscript.exe; as in getGPUAdapters, the first element of the output
	// is taken as the list of lines.
	String cmdStr = "cscript.exe "+installDir+"/bin/GPUEngineTest.vbs";
	
ArrayList outList = EgUtilities.createInstance().getExecOutputLines(cmdStr);
	
	if(outList == null || outList.size() < 2)
	{
		// When output is missing, gpuUtilHash stays empty, so every Measures line keeps -5 engine
		// values.
		return gpuUtilHash;
	}
	
	ArrayList adapterList = (ArrayList)outList.get(0);
	
	if(adapterList == null || adapterList.size() ==0)
	{
		return gpuUtilHash;
	}

	StringTokenizer token = null;
	String line = null;
	String varName = null;
	double value = -5;
	
	String value_str = null;
	String adapterName = null;
	
	
	String adapterKey = null;
	String adapterInstance = null;
	
	long pid = 0;
	StringTokenizer p_token = null;
	
	Hashtable threeDHash = new Hashtable();
	Hashtable videoDecodeHash = new Hashtable();
	Hashtable videoEncodeHash = new Hashtable();
	Hashtable videoProcHash = new Hashtable();
	Hashtable copyHash = new Hashtable();
	
	ArrayList processList = new ArrayList();
	
	Double dblVal = null;

	double tempVal = -5;

	int noInst = adapterList.size();
	
	for (int i = 0; i < noInst; i++)
	{
		line = (String)adapterList.get(i);
		if(line == null)
			continue;
		
		line = line.trim();
		if (line.length() == 0)
				continue;
		
		// Only lines starting with "pid" are read; each has the form "counterName;value".
		if(line.startsWith("pid"))
		{
			token = new StringTokenizer(line,";");
			
			if(token.countTokens() >= 2)
			{
				varName = token.nextToken().trim();
				value_str = token.nextToken().trim();
				
				value = -5;
				
				try
				{
					if(value_str.length() > 0)
						value = Double.parseDouble(value_str);
				}
				catch(Exception E){value = -5;}
				
				// Negative, empty or unparsable values drop the line.
				if(value < 0)
					continue;
				
				// Processing the counter name to {pid}_{luid}_{eng_value}_{engtype_(name)} token format.
				
				p_token = new StringTokenizer(varName,"_");
				
				// A name like "pid_1234_luid_0x0_0x10_phys_0_eng_0_engtype_3D" has eleven tokens;
				// the pid, luid marker, high part and low part are read, and the engine type is
				// then taken from the name's suffix.
				if(p_token.countTokens() >= 8)
				{
					p_token.nextToken();
					
					try
					{
						pid = Long.parseLong(p_token.nextToken());
					}
					catch(Exception ee){}
					
					
					p_token.nextToken();
					Long hb = Long.decode (p_token.nextToken());
					Long lb = Long.decode (p_token.nextToken());
					adapterKey = hb+"_"+lb;

					adapterName = (String)uniqueGPUAdapters.get(adapterKey);
					if(adapterName == null || adapterName.length() == 0)
						continue;
					
					adapterInstance = adapterName +":"+adapterKey;
					
					dblVal = null;
					
					tempVal = -5;
					
					// Worked example: two 3D lines of 30 and 50 on one adapter leave a total of 80
					// in threeDHash, while d3DDHash holds each pid's own value, and a repeated pid
					// overwrites its earlier value.
					if(varName.endsWith("_3D"))
					{
						// Adapter totals add up the values of all processes
						double totUsage = value;
						
						dblVal = (Double)threeDHash.get(adapterInstance);
						if(dblVal!=null)
						{
							tempVal = dblVal.doubleValue();
							if(tempVal >= 0)
								totUsage += tempVal;
						}
						threeDHash.put(adapterInstance,new Double(totUsage));
						// DD HASH
						
						Hashtable tempHash = (Hashtable)d3DDHash.get(adapterInstance);
						
						if(tempHash == null)
							tempHash = new Hashtable();
						
						tempHash.put(new Long(pid),new Double(value));
						d3DDHash.put(adapterInstance,tempHash);
						
						// processList records each adapter instance once, in first-seen order, for
						// the totals pass below.
						if(!processList.contains(adapterInstance))
							processList.add(adapterInstance);
						
						String ddStr = "DD_3D="+adapterInstance+"#~#"+pid+"#~#"+value+"#~#"+getFullImagePath(pid);
						
						resultList.add(ddStr);
					}
					else if(varName.endsWith("_VideoEncode"))
					{
						double totUsage = value;
						dblVal = (Double)videoEncodeHash.get(adapterInstance);
						if(dblVal!=null)
						{
							tempVal =  dblVal.doubleValue();
							if(tempVal >= 0)
								totUsage += tempVal;
						}
						videoEncodeHash.put(adapterInstance,new Double(totUsage));

						Hashtable tempHash = (Hashtable)videoEncodeDDHash.get(adapterInstance);
						if(tempHash == null)
							tempHash = new Hashtable();
						
						tempHash.put(new Long(pid),new Double(value));
						videoEncodeDDHash.put(adapterInstance,tempHash);

						if(!processList.contains(adapterInstance))
							processList.add(adapterInstance);
						
						String ddStr = "DD_VideoEncode="+adapterInstance+"#~#"+pid+"#~#"+value+"#~#"+getFullImagePath(pid);
						
						resultList.add(ddStr);
					}
					else if(varName.endsWith("_VideoDecode"))
					{
						double totUsage = value;
						dblVal = (Double)videoDecodeHash.get(adapterInstance);
						if(dblVal!=null)
						{
							tempVal =  dblVal.doubleValue();
							if(tempVal >= 0)
								totUsage += tempVal;
						}
						videoDecodeHash.put(adapterInstance,new Double(totUsage));
						
						Hashtable tempHash = (Hashtable)videoDecodeDDHash.get(adapterInstance);
						if(tempHash == null)
							tempHash = new Hashtable();
						
						tempHash.put(new Long(pid),new Double(value));
						videoDecodeDDHash.put(adapterInstance,tempHash);

						if(!processList.contains(adapterInstance))
							processList.add(adapterInstance);
						
						String ddStr = "DD_VideoDecode="+adapterInstance+"#~#"+pid+"#~#"+value+"#~#"+getFullImagePath(pid);
						
						resultList.add(ddStr);
					}
					else if(varName.endsWith("_Copy"))
					{
						double totUsage = value;
						dblVal = (Double)copyHash.get(adapterInstance);
						if(dblVal!=null)
						{
							tempVal =  dblVal.doubleValue();
							if(tempVal >= 0)
								totUsage += tempVal;
						}
						
						copyHash.put(adapterInstance,new Double(totUsage));
						
						// DD values
						Hashtable tempHash = (Hashtable)copyDDHash.get(adapterInstance);
						if(tempHash == null)
							tempHash = new Hashtable();
						
						// DD value pid exists add the incoming value to the existing one
						double ddUsage = value;
						
						// Unlike the other engines, repeated Copy lines for the same pid are added
						// together, so 5 and 7 give 12, and the DD line carries the running sum.
						Object dd = tempHash.get(new Long(pid));
						if(dd != null)
						{
							double ddVal = ((Double)dd).doubleValue();
							ddUsage += ddVal;
						}
						
						tempHash.put(new Long(pid),new Double(ddUsage));
						copyDDHash.put(adapterInstance,tempHash);

						if(!processList.contains(adapterInstance))
							processList.add(adapterInstance);

						String ddStr = "DD_Copy="+adapterInstance+"#~#"+pid+"#~#"+ddUsage+"#~#"+getFullImagePath(pid);
						
						resultList.add(ddStr);
					}
					else if(varName.endsWith("_VideoProcessing"))
					{
						double totUsage = value;
						dblVal = (Double)videoProcHash.get(adapterInstance);
						if(dblVal!=null)
						{
							tempVal =  dblVal.doubleValue();
							if(tempVal >= 0)
								totUsage += tempVal;
						}
						
						videoProcHash.put(adapterInstance,new Double(totUsage));
						
						Hashtable tempHash = (Hashtable)vidproDDHash.get(adapterInstance);
						if(tempHash == null)
							tempHash = new Hashtable();
						
						tempHash.put(new Long(pid),new Double(value));
						vidproDDHash.put(adapterInstance,tempHash);

						if(!processList.contains(adapterInstance))
							processList.add(adapterInstance);
						String ddStr = "DD_VideoProcessing="+adapterInstance+"#~#"+pid+"#~#"+value+"#~#"+getFullImagePath(pid);
						
						resultList.add(ddStr);
					}
					
			}//if
			}//varname
			
		}//line
		else
		continue;

	}//for

	
	// With no matched engine lines, gpuUtilHash is left unchanged.
	if(processList == null || processList.size() == 0)
	{
		return gpuUtilHash;
	}
	
	int procListSize = processList.size();
	
	Double threeDvar = null;
	Double Enc = null;
	Double Dec = null;
	Double Cpy = null;
	Double Pro = null;
	
	double threeDval = -5;
	double encVal = -5;
	double decVal = -5;
	double cpyVal = -5;
	double proVal = -5;
	
	for(int j=0; j<procListSize; j++)
	{
		threeDvar = null; 
		Enc = null;
		Dec = null;
		Cpy = null;
		Pro = null;

		adapterInstance = (String)processList.get(j);
		
		threeDvar  = (Double)threeDHash.get(adapterInstance);
		
		Enc  = (Double)videoEncodeHash.get(adapterInstance); 
		
		Dec  = (Double)videoDecodeHash.get(adapterInstance);
		
		Cpy  = (Double)copyHash.get(adapterInstance);
		
		Pro  = (Double)videoProcHash.get(adapterInstance);
		
		// Engines with no line for this adapter stay -5; sums above 100 are capped, so 80 plus 40
		// is reported as 100.
		threeDval = -5;
		encVal = -5;
		decVal = -5;
		cpyVal = -5;
		proVal = -5;
		
		
		if(threeDvar != null)
			threeDval  = threeDvar.doubleValue();
		
		if(Enc != null)
			encVal = Enc.doubleValue();
		
		if(Dec != null)
			decVal = Dec.doubleValue();
		
		if(Cpy != null)
			cpyVal  = Cpy.doubleValue();
		
		if(Pro != null)
			proVal = Pro.doubleValue();

			if (threeDval >100 ) threeDval=100;
			if (encVal >100 ) encVal=100;
			if (decVal >100 ) decVal=100;
			if (cpyVal >100 ) cpyVal=100;
			if (proVal >100 ) proVal=100;
			
			// The order must match the Measures loop: 3D, decode, encode, processing and copy,
			// then a sixth value read as engine_Video_Encode_Total.
			ArrayList engineUtilAccum = new ArrayList();
			engineUtilAccum.add(new Double(threeDval));
			engineUtilAccum.add(new Double(decVal));
			engineUtilAccum.add(new Double(encVal));
			engineUtilAccum.add(new Double(proVal));
			engineUtilAccum.add(new Double(cpyVal));
			engineUtilAccum.add(new Double(encVal));
			

			gpuUtilHash.put(adapterInstance,engineUtilAccum);
		
	}//for
	
	return 	gpuUtilHash;
}

// Builds the pid -> process details map used by getFullImagePath
public void getImagePath()
{
	// Rebuilt on each call; an exception stops the filling and is only printed, so the pids read
	// so far are kept.
	imageHash = new Hashtable();
	String image = "";
	long pidval = 0;
	String key = "";
	String value = "";
	
	try
	{
		EgJNAUtilities ej = new EgJNAUtilities();
		// Each process entry is split with myTokenizer so empty fields keep their positions; at
		// least four fields are needed: image, pid and two further fields.
		ArrayList processesList = ej.getProcesses();
		
		int ptSize = processesList.size();

		for(int j=0; j<ptSize; j++)
		{
			image = "";
			pidval = 0;
			key = "";
			value = "";
			
			image = (String)processesList.get(j);
			
			if(image == null)
				continue;
			
			image = image.trim();
			if(image.length() == 0)
				continue;

 			ArrayList tokenList = myTokenizer(image,";");
			
			if(tokenList == null || tokenList.size() < 4)
				continue;
			
			image = (String)tokenList.get(0);
 			try
 			{
				key = tokenList.get(1).toString();
				// An unparsable pid stores the entry under 0, which getFullImagePath never looks
				// up.
				pidval = Long.parseLong(key);
			}
			catch(Exception exx)
			{}

			value = (String)tokenList.get(2)+"#~#"+(String)tokenList.get(3);
				image = image.trim();
				value = value.trim();
				// Example: "a.exe;42;x;y" is stored under 42 as "a.exe#~#x#~#y".
				value = image+"#~#"+value;
			imageHash.put(new Long(pidval),value);
			
			
		}
	}
	catch(Exception e)
	{
	System.out.println("[GPUAdapters] Exception occured in getImagePath(-) :"+e);
	}

}


/**
 * Splits on the literal separator and trims each field, keeping empty fields and the field after
 * the last separator: "a;;b;" gives ["a","","b",""], while a null or empty source gives an empty
 * list.
 */
private ArrayList myTokenizer(String source,String token)
{
	if(source == null || source.length() ==  0)
		return new ArrayList();
	
	ArrayList resultSet = new ArrayList();	
	String tkn = null;
	int startIdx = 0;
	int tknIdx   = source.indexOf(token);
	
	while(tknIdx >= 0)
	{
		tkn = source.substring(startIdx,tknIdx).trim();
		resultSet.add(tkn);         
		startIdx = tknIdx + token.length();
		tknIdx   = source.indexOf(token,startIdx);
	}//while
	
	tkn = source.substring(startIdx).trim();
	resultSet.add(tkn);
	return resultSet;
}

/**
 * Stops the adapter counter reader and drops it so the next getGpuAdapterDetails call creates a
 * new one; a second call does nothing.
 */
public void stopTest()
{
	if(egPerfUtil != null)
	{
		egPerfUtil.stop();
		egPerfUtil = null;
	}
}


/**
 * Same as stopTest, for the process counter reader.
 */
public void stopTest1()
{
	if(egPerfUtil1 != null)
	{
		egPerfUtil1.stop();
		egPerfUtil1 = null;
	}
}


/**
 * Returns 0 for missing or unparsable text; positive byte counts are divided by 1048576, and
 * negative values are returned as parsed.
 */
private double getMBValue(String strValue)
{
	double val = 0;
	if(strValue == null || strValue.trim().length() == 0)
		return val;

	try
	{
		val = Double.parseDouble(strValue.trim());
		
		if(val > 0)
			val = val/(1024*1024);
		
	}
	catch(Exception ex)
	{
		val = 0;
	}
	
	return val;
}

/**
 * Unlike the String overload, a negative value maps to -5 and zero stays 0; 1073741824 gives 1024.
 */
private double getMBValue(double dblValue)
{
	if(dblValue < 0)
		return -5;

	dblValue = dblValue/(1024*1024);
	return dblValue;
}

/**
 * Returns the stored process details for a positive pid, or an empty string for pid 0 or a pid
 * absent from imageHash, so DD lines always end with a field.
 */
private String getFullImagePath(long pid)
{
	String imagePath = "";
	
	if(pid > 0)
	{
		String imageValue = (String)imageHash.get(pid);
		if(imageValue != null &&(imageValue.trim().length() > 0))
		{
		imagePath = imageValue;
		
		}
	}
	
		return imagePath;

}



}
