/*
 * Reads Windows performance counters through the PDH API via JNA. A caller opens a query with
 * InitializePdh, builds counter paths of the form \object\counter or \object(instance)\counter,
 * registers them with addCounters, and then samples with getCounterValues or
 * getCounterValuesForInstance. closeCounterHandles and closeQueryHandle release the counters and
 * the query. counterPaths and handlesList stay index-aligned, and every value array follows the
 * same order. Whether counters are added by English name is decided once, when the class loads,
 * from the machine's UI language; discoverInstances lists an object's instances by running an
 * external helper.
 */
import com.eg.EgInstallInfo;
import com.egurkha.util.EgUtilities;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Pdh;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.util.ArrayList;
import java.util.Vector;

public class CPdh
{
	private String object;
    private String counters[];
    private String instances[];
    private Pdh pdh = null;
    
	/**
	 * Both LCIDs are read once when the class loads and are never refreshed.
	 */
	public final static WinDef.LCID systemLCID 	= Kernel32.INSTANCE.GetSystemDefaultLCID();
	public final static WinDef.LCID userLCID 	= Kernel32.INSTANCE.GetUserDefaultLCID();
	/**
	 * Computed when the class loads; when false, addCounters uses PdhAddEnglishCounter so the
	 * English counter names in the paths still resolve on a localized system.
	 */
	public static boolean isEnglishLocale = findEnglishSystemLocale();
    
    private WinNT.HANDLEByReference pdhHandle = new WinNT.HANDLEByReference();
    private WinNT.HANDLE queryHandle = null;
  		/**
  		 * PDH format flags: request a double result, and do not clamp percentages at 100.
  		 */
  		private int PDH_FMT_DOUBLE   	= 0x00000200;
  		private int PDH_FMT_NOCAP100   	= 0x00008000;
    

    private boolean withInstance	= false;
    /**
     * When true, getValues collects twice, sleepTime milliseconds apart, which rate counters need
     * before they can yield a value.
     */
    private boolean isSleep			= false;
  
	private java.util.ArrayList counterPaths = null;
	private java.util.ArrayList handlesList = null;
    private long sleepTime = 1000L;
    
	public CPdh()
	{
		pdh = Pdh.INSTANCE;			
	}
	public CPdh(String object,String counters[])
	{
		this.object 	= object;
		this.counters 	= counters;

		pdh 			= Pdh.INSTANCE;
		withInstance 	= false;
	}
	/**
	 * Marks the object as instance-based; the counter paths must still be built with
	 * getCounterPathWithInstances.
	 */
	public CPdh(String object,String instances[],String counters[])
	{
		this.object 	= object;
		this.counters 	= counters;
		this.instances 	= instances;
		
		pdh 			= Pdh.INSTANCE;
		withInstance 	= true;
	}

    /**
     * Tries three registry sources in order (machine MUI cache, MUI settings, install language)
     * and takes the first non-blank one; if none is found it assumes "en-US". The locale counts as
     * English when the lowercased value starts with "en", so "fr-FR" gives false and "EN-gb" gives
     * true.
     */
    private static boolean findEnglishSystemLocale()
	{
    		boolean isEnglishSystemLocale 	= true;
    		String preferredUILanguage    	= getMachinePreferredUILanguages();
    		
    		if( preferredUILanguage == null || preferredUILanguage.trim().length() == 0 )
    		{
    			preferredUILanguage    	= getPreferredUILanguages();
    			
    			if( preferredUILanguage == null || preferredUILanguage.trim().length() == 0 )
        		{
        			preferredUILanguage    	= getInstallLanguage();
        		}

    		}

    		if(preferredUILanguage == null || preferredUILanguage.trim().length() == 0)
    		{
    			preferredUILanguage = "en-US";
    		}

    		preferredUILanguage = preferredUILanguage.toLowerCase().trim();

		if(!preferredUILanguage.startsWith("en"))
    		{
			isEnglishSystemLocale=false;
    		}
		
		return isEnglishSystemLocale;
	}
	public void setObject(String object)
	{
		this.object=object;
	}
	public void setCounters(String counters[])
	{
		this.counters=counters;
	}
	public void removeInstances()
	{
		instances=null;
	}
	public void setSleepTime(long sleepTime)
	{
		this.sleepTime=sleepTime;
	}
	public void setSleep(boolean isSleep)
	{
		this.isSleep=isSleep;
	}

    /**
     * Returns the LCID as lowercase hex, without the "0x" that appears in the printed line.
     */
    public static String getSystemLocale()
	{
		
    	Kernel32 kernel32 = Kernel32.INSTANCE;
		WinDef.LCID systemLCID = kernel32.GetSystemDefaultLCID();
		String sysLocaleInHexFormat = Integer.toHexString(systemLCID.intValue());
		System.out.println("System Locale in hex format 0x"+ sysLocaleInHexFormat );
		return sysLocaleInHexFormat;
	}
    
	public static String getUserLocale()
	{
		
    	Kernel32 kernel32 = Kernel32.INSTANCE;
		WinDef.LCID userLCID = kernel32.GetUserDefaultLCID();
		String userLocaleInHexFormat = Integer.toHexString(userLCID.intValue());
		System.out.println("Current User Locale in hex format 0x"+ userLocaleInHexFormat );
		return userLocaleInHexFormat;
	}
	


/**
 * Compares the arrays as sets of exact strings, but unequal lengths always count as different.
 * {a,b} against {b,a} gives false, while {a,a} against {a,b} gives true because b is missing from
 * the first. Both null gives false; exactly one null gives true.
 */
public boolean diffInstances(String localInstances[])
{	
		if(localInstances == null && instances == null) return false;
		if( localInstances == null && instances != null ) return true;
		if( instances == null && localInstances != null ) return true;
		if( localInstances.length != instances.length) return true;
		boolean flag=false;
		 int i=0,j=0;
		    for(i=0;i<localInstances.length;i++)
		    {
		    	flag=false;
		    	for(j=0;j<instances.length;j++)
		    	{
		    	   if(instances[j].equals(localInstances[i]) ) 
		    	   { 
		    		   flag=true;
		    		   break; 
		    	   }
		    	}
		    	if(flag==false) 
		    	{ 
		    		return true;
		    	}
		    }
		    for(i=0;i<instances.length;i++)
		    {	   
		    	flag=false;
		    	for(j=0;j<localInstances.length;j++)
		    	{
		    	   if(localInstances[j].equals(instances[i]) ){ flag=true; break; }
		    	}
		    	if(flag==false) 
		    	{ 
		    		
		    		return true;
		    	}
		    }
		    
			return false;
}
/**
 * Opens a fresh query; on failure, queryHandle keeps its previous value and the method returns
 * false.
 */
public boolean InitializePdh()
    {
		pdhHandle = new WinNT.HANDLEByReference();
		
		 if (pdh.PdhOpenQuery(null, null, pdhHandle) == WinError.ERROR_SUCCESS)
         {
             queryHandle = pdhHandle.getValue();
         }
		 else 
		 {
		 		return false;
		 }
		 
		 return true;
    }

	public boolean isValidPdhQueryHandle()
	{
		if (queryHandle == null)
		{
			return false;
		}
		return true;
		
	}
	
	/**
	 * Builds instance-less paths, one per counter, in counter order; object and counters must be
	 * set first.
	 */
	public void getCounterPaths ( )
	{
		counterPaths = new java.util.ArrayList ( );

        for (int j = 0; j < counters.length; j++)
        {
            String path = "\\" + object + "\\" + counters[j];
            counterPaths.add ( path );
        }
	}	
	/**
	 * Rebuilds only when no instances are stored or the new list differs, and removes the old
	 * counters first. A true return means the caller must run addCounters again; false leaves the
	 * existing counters in place. Paths are instance-major: instance 0 with every counter, then
	 * instance 1, and so on.
	 */
	public  boolean getCounterPathWithInstances(String instancesList[])
	   {
		    boolean flag = false;
		   
		    if(instances==null || diffInstances(instancesList))
		    {  
		    	instances = instancesList;
				withInstance=true;
				flag = true;
				
				this.closeCounterHandles();
				
				counterPaths = new java.util.ArrayList ( );
		        
		        if(withInstance)
		        {
		        	for (int i = 0; i < instances.length; i++)
	                {
	                    for (int j = 0; j < counters.length; j++)
	                    {
	                       String path = "\\" + object + "(" + instances[i] + ")\\" + counters[j];
	                       counterPaths.add ( path );
	                   }
	                }
		        }
		    }
  
		  
		   return flag;
	   }
	/**
	 * Needs an open query and built counterPaths. handlesList is replaced, not appended to, so
	 * each call registers the whole path list afresh.
	 */
	public void addCounters()
	
	{
		int status;
		WinNT.HANDLEByReference pdhCounterHandle = new WinNT.HANDLEByReference();
		WinNT.HANDLE metricHandle = null;

		
		pdhCounterHandle.setValue(null);

		handlesList = new java.util.ArrayList ( );
		
		int cntr = 0;
        for (int j = 0; j < counterPaths.size(); j++)
        {
            pdhCounterHandle.setValue(null);
        
            String path = (String)counterPaths.get(j);
            
		  // A non-English system gets PdhAddEnglishCounter so the English names in the paths
		  // resolve.
		  if
		      (!isEnglishLocale)
		  {
			status = pdh.PdhAddEnglishCounter(queryHandle, path, null, pdhCounterHandle);
		  }
		  else
		  {
			status = pdh.PdhAddCounter(queryHandle, path, null, pdhCounterHandle);
		  }
					
			   
            if (status == WinError.ERROR_SUCCESS)
            {
			
	            metricHandle = pdhCounterHandle.getValue();
	            handlesList.add ( metricHandle );
	        }
		else 
		{
		     // keep the list aligned with counterPaths using an empty handle
		     metricHandle = new WinNT.HANDLE();
		     handlesList.add ( metricHandle );
		}
		}
	}


/**
 * Returns one value per handle, in handlesList order, so slot j matches counterPaths entry j.
 */
private double[] getValues ( )
	{
		int status = 0;
		double outArray[] = new double[ handlesList.size() ];
		int outArrayCntr = 0;
		
		
        
        
             // A single collection is enough for instantaneous counters; with isSleep set, a
             // second collection follows after the pause.
             status = pdh.PdhCollectQueryData( queryHandle );
   			
   			if(isSleep)
   			{
   				// If the sleep is interrupted, the interrupt flag is restored and the second
   				// collection runs at once.
   				try
   			    {
   					Thread.sleep( sleepTime );
   			    }
   			    catch(InterruptedException ex){ Thread.currentThread().interrupt(); }
   		
   				status 		 = pdh.PdhCollectQueryData( queryHandle );
   				
				}
   	
   
   			
   			int cstatus;
            for (int j = 0; j < handlesList.size(); j++) 
	    		 {
            	     
                    CustomPdh.PDH_FMT_COUNTERVALUE countervalue = new CustomPdh.PDH_FMT_COUNTERVALUE() ;
                    int dwFormat =  countervalue.size();
                    WinNT.HANDLE phCounter = (WinNT.HANDLE) handlesList.get(j);
                    // Each counter is formatted on its own, so a failure affects only its own
                    // slot.
                    cstatus =  CustomPdh.INSTANCE.PdhGetFormattedCounterValue(phCounter.getPointer(), PDH_FMT_DOUBLE | PDH_FMT_NOCAP100, null, countervalue.getPointer()); 
                    if (cstatus == WinError.ERROR_SUCCESS) 
                    {
                        
                        countervalue.read();
                            outArray[ j ] = countervalue.Value.doubleValue;
                    }
                    else 
	 			{
                    		// -5 marks a counter whose value could not be read
                    		outArray[ j ]= -5;
	 			}
                    countervalue = null;
    				dwFormat = 0;
    		 }
            
		return outArray;
	}	
	
	public double[] getCounterValues ( )
	{
	    // This preallocated array is replaced by the one getValues returns.
	    double outArray[] = new double[ handlesList.size() ];

		outArray = getValues ( );

		return outArray;
	}
	/**
	 * Reshapes the flat values using flat index i*counters.length + j; with 3 counters, instance 1
	 * counter 2 reads slot 5. This relies on handlesList having been built from the instance-major
	 * paths for the current instances and counters.
	 */
	public double[][] getCounterValuesForInstance ( )
	{
		int flatlistSize = 0;
	    double flatlist[][] = new double[instances.length][counters.length];
	    
	    double countervalues[] =getCounterValues ();
	    
	    for(int i=0;i<instances.length;i++)
	    {
		    for(int j=0;j<counters.length;j++)
		    {
		    	flatlist[i][j]=countervalues[flatlistSize];
		    	flatlistSize++;
		    }
	    }
    
	    return flatlist;
	}

	/**
	 * Removes every registered counter, ignoring any exception, then nulls both lists. Counters
	 * must therefore be re-added from freshly built paths before sampling again.
	 */
	public void closeCounterHandles ( )
	{
		WinNT.HANDLE metricHandle = null;
		try{
			int status;
			int len=0;
			if(handlesList!=null) len=handlesList.size();
			for(int i=0;i<len;i++)
		    {
				metricHandle = (WinNT.HANDLE) handlesList.get(i);
				status 		= pdh.PdhRemoveCounter(metricHandle);
		    }
			
			
		}
    	catch(Exception ex)
    	{
    	}
		if(handlesList!=null) handlesList.clear();
   		if(counterPaths!=null)counterPaths.clear();
   		handlesList=null;
   		counterPaths=null;
   		

	}
	
	
	/**
	 * When a query exists, besides closing it, this clears instances and isSleep, so the next
	 * getCounterPathWithInstances always rebuilds.
	 */
	public void closeQueryHandle()
	{
		try
		{
			int status;
				if(this.queryHandle!=null)
					{
					   status=pdh.PdhCloseQuery( queryHandle ); 
					   queryHandle=null;
					   instances = null;
					   isSleep = false;
					}
		}
    	catch(Exception ex)
    	{
    	}
	}
	
	/**
	 * Runs EnumPdhInstances.exe from the install directory's lib folder with the quoted object
	 * name, reads its output as UTF-8, and takes element 0 of the result as the output lines.
	 * Returns null when there are fewer than two result elements, no lines, or no usable names.
	 */
	public static String[] discoverInstances(String objName)
	{
		
		int debug					= 0;
		
		Vector instancesList		= new Vector();
		
		String[] instances			= null;
		
		
	   	String scriptName 		= EgInstallInfo.getInstallDir() + "/lib/EnumPdhInstances.exe \""+objName+"\"";

		
		ArrayList outputList		= null;
		
		outputList = EgUtilities.createInstance().getExecOutputLines( scriptName, "UTF-8" );
		
				
		if( outputList == null || outputList.size() < 2)
		{
		  if(debug != 0) System.out.println("[CPdh] instancesList is NULL or size is ZERO so return!");
		  return instances;
		}

		
		ArrayList outList = null;
		String stempStr = null;
		
		outList	= (ArrayList)outputList.get(0);
		
		if(outList != null)
		{
		int len = outList.size();
		if(len <= 0) return null;
		int jlen = 0;
		int counter = 0;
		for(int i=0; i < len; i++)
		{
			stempStr = (String)outList.get(i);

				if(stempStr != null)
				{
					stempStr = stempStr.trim();
		
					// Lines starting with "eG_Error:" are skipped.
					if(stempStr.startsWith("eG_Error:") == false)
					{
						// repeated instance names get a "#<n>" suffix
						String prefixStr = stempStr + "#";
						// The count covers earlier entries equal to the name ignoring case, or
						// starting with name#, so w, w, w become w, w#1, w#2.
						counter = 0;
						jlen = instancesList.size();
						for(int j=0; j < jlen; j++)
						{
							String tempStr = (String)instancesList.get(j);
							if( tempStr.equalsIgnoreCase(stempStr) || tempStr.startsWith(prefixStr) )
							{
								counter ++;
							}
						}
						
						if( counter > 0 )
						{
							stempStr = stempStr + "#" + counter;
						}
	
						instancesList.addElement(stempStr);
					}
				}
		}
		}
		else
		{
			return null;
		}
		int len = instancesList.size();
		
		if(len <= 0) return null;
		
		instances     = new String[len];
		
		for(int i=0; i < len; i++)
		{
		  instances[i]    = (String)instancesList.get(i);
		  if(debug != 0) System.out.println("[CPdh] instances["+i+"]:"+instances[i]);
		}
		
		return instances;
	}
	
	/**
	 * Reads the first entry of MachinePreferredUILanguages from the local system account's cached
	 * MUI settings; any exception or blank value gives "".
	 */
	private static String getMachinePreferredUILanguages()
	{
		String preferredUILanguages[] = null;
		String machinePreferredUILanguages = "";
		try
		{
			preferredUILanguages = Advapi32Util.registryGetStringArray(WinReg.HKEY_USERS, "S-1-5-18\\Control Panel\\Desktop\\MuiCached", "MachinePreferredUILanguages");

			if(preferredUILanguages != null && preferredUILanguages.length >= 1)
			{
				machinePreferredUILanguages = preferredUILanguages[0];
			}
		}
		catch(Exception ex)
		{
			machinePreferredUILanguages = "";
		}
		
		if(machinePreferredUILanguages == null || machinePreferredUILanguages.trim().length() == 0)
		{
			machinePreferredUILanguages = "";
		}
		
		return machinePreferredUILanguages;
	}
	
/**
 * Works like getMachinePreferredUILanguages, but reads the machine-wide MUI settings key.
 */
private static String getPreferredUILanguages()
	{
		String preferredUILanguages[] = null;
		String machinePreferredUILanguages = "";
		try
		{

			preferredUILanguages = Advapi32Util.registryGetStringArray(WinReg.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Control\\MUI\\Settings", "PreferredUILanguages");

			if(preferredUILanguages != null && preferredUILanguages.length >= 1)
			{
				machinePreferredUILanguages = preferredUILanguages[0];
			}
		}
		catch(Exception ex)
		{
			
			machinePreferredUILanguages = "";
		}
		
		if(machinePreferredUILanguages == null || machinePreferredUILanguages.trim().length() == 0)
		{
			machinePreferredUILanguages = "";
		}
		
		return machinePreferredUILanguages;
	}
	
	/**
	 * Maps the InstallLanguage code to a short language tag through the chain below. A missing or
	 * blank value is treated as "0409", and any code not listed gives "en", so the result is never
	 * blank.
	 */
	private static String getInstallLanguage()
	{
		String preferredUILanguages		= "";
		String machinePreferredUILanguages	= "en";
		
		try
		{
			preferredUILanguages = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Control\\Nls\\Language", "InstallLanguage");
		}
		catch(Exception ex)
		{
			preferredUILanguages = "";
		}
		
		if( preferredUILanguages == null || preferredUILanguages.trim().length() == 0 )
		{
			preferredUILanguages = "0409";
		}

		if( preferredUILanguages.equalsIgnoreCase("0409"))
		{
			machinePreferredUILanguages = "en";
		}
		else if( preferredUILanguages.equalsIgnoreCase("040C"))
		{
			machinePreferredUILanguages = "fr";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0406"))
		{
			machinePreferredUILanguages = "da";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0407"))
		{
			machinePreferredUILanguages = "de";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0C0A"))
		{
			machinePreferredUILanguages = "es";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0816"))
		{
			machinePreferredUILanguages = "pt";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0416"))
		{
			machinePreferredUILanguages = "pt";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0411"))
		{
			machinePreferredUILanguages = "ja";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0412"))
		{
			machinePreferredUILanguages = "ko";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0413"))
		{
			machinePreferredUILanguages = "nl";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0410"))
		{
			machinePreferredUILanguages = "it";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0405"))
		{
			machinePreferredUILanguages = "cs";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0419"))
		{
			machinePreferredUILanguages = "ru";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0804"))
		{
			machinePreferredUILanguages = "cn";
		}
		else if( preferredUILanguages.equalsIgnoreCase("0404"))
		{
			machinePreferredUILanguages = "tw";
		}
		else
		{
			machinePreferredUILanguages = "en";
		}
		
		return machinePreferredUILanguages;
	}

/**
 * Prints the system and user locale IDs in hex.
 */
public static void main(String arr[])
{
	getSystemLocale();
	getUserLocale();
}
}
