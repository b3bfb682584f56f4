/*
 * Reads desktop and agent details from two WMI classes through JNA and flattens them into "Section
 * Key=value" text lines. getVDAInfo and getVDAParamInfo each run one of the two prebuilt queries
 * through a fresh WmiQueryHandler and copy row values into a Hashtable keyed by property name.
 * getVDAProps calls both and prefers the desktop-info values, falling back to the parameter values
 * for fields that both sources describe. It then emits a fixed list of lines. Exceptions inside
 * each step are caught, so callers get a table or list back, possibly partial or empty, rather
 * than an exception.
 */
import com.sun.jna.platform.win32.COM.WbemcliUtil.WmiQuery;
import com.sun.jna.platform.win32.COM.WbemcliUtil.WmiResult;

import java.util.ArrayList;
import java.util.Hashtable;

public class CitrixVDAInfo {
	
	  /**
	   * Each constant name is sent as a property name of the desktop-info class, so renaming a
	   * constant changes which property is read.
	   */
	  private enum Citrix_VirtualDesktopInfo {
		    AssignmentType, 
		    BrokerSiteName, 
		    DesktopCatalogName, 
		    DesktopGroupName, 
		    HostIdentifier, 
		    IsAssigned, 
		    IsMasterImage, 
		    IsProvisioned, 
		    IsVirtualMachine, 
		    OSChangesPersist, 
		    osImageOutOfDate, 
		    PersistentDataLocation, 
		    PersonalvDiskDriveLetter, 
		    ProvisioningType  
		  }
			
		/**
		 * Property names of the parameters class; FarmName, Desktopid and ImageOutOfDate cover the
		 * same ground as desktop-info properties and serve as fallbacks in getVDAProps.
		 */
		private enum CitrixVdaParameters {
			HasValidLicense,
			InHighAvailabilityMode,
			IsRegistered,
			RegisteredDdcFqdn,
			RegisteredTime,
			LicenseServerName,
			LicenseServerport,
			LicensingModel,
			ProductEdition,
			ProductLicenseName,
			AssignmentType,
			DesktopCatalogName,
			DesktopGroupName,
			Desktopid,
			FarmName,
			ImageOutOfDate
		}
	
	/**
	 * Built once in the constructor and reused on every call; it holds only the class name and
	 * property enum, and the namespace is supplied at query time.
	 */
	private final WmiQuery<Citrix_VirtualDesktopInfo> VirtualDesktopInfoQuery;
	private final WmiQuery<CitrixVdaParameters> CitrixVdaParameterQuery;
	/**
	 * Replaced with a new handler on each getVDAInfo or getVDAParamInfo call, so it holds only the
	 * one from the most recent query.
	 */
	private WmiQueryHandler wmiQueryHandler;
	
	public CitrixVDAInfo(){      
		// The first argument is the WMI class name; the namespace is passed separately to
		// queryWMI.
		VirtualDesktopInfoQuery = new WmiQuery<Citrix_VirtualDesktopInfo>("Citrix_VirtualDesktopInfo", Citrix_VirtualDesktopInfo.class);
		CitrixVdaParameterQuery = new WmiQuery<CitrixVdaParameters>("CitrixVdaParameters", CitrixVdaParameters.class);
		}
	
	/**
	 * All rows are merged into one table, so when several rows pass the filter, a later row's
	 * value replaces an earlier one for the same key. Strings are stored only when non-blank,
	 * while the six booleans are stored for every accepted row.
	 */
	public Hashtable getVDAInfo() {
		Hashtable citrixRet = new Hashtable();
        try {
			String nspace = "Root\\Citrix\\DesktopInformation";
			wmiQueryHandler = new WmiQueryHandler();
			// A null result skips the loop, and an empty table is returned.
			WmiResult<Citrix_VirtualDesktopInfo> citrixres = wmiQueryHandler.queryWMI(nspace, VirtualDesktopInfoQuery);
			if(citrixres!=null){
				int count = citrixres.getResultCount();
				for(int i=0; i<count; i++){
					String AssignmentType = wmiQueryHandler.getString(citrixres, Citrix_VirtualDesktopInfo.AssignmentType, i);
					String BrokerSiteName = wmiQueryHandler.getString(citrixres, Citrix_VirtualDesktopInfo.BrokerSiteName, i);
					String DesktopCatalogName = wmiQueryHandler.getString(citrixres, Citrix_VirtualDesktopInfo.DesktopCatalogName, i);
					String DesktopGroupName = wmiQueryHandler.getString(citrixres, Citrix_VirtualDesktopInfo.DesktopGroupName, i);
					String HostIdentifier = wmiQueryHandler.getString(citrixres, Citrix_VirtualDesktopInfo.HostIdentifier, i);
					// A row missing either a broker site name or a desktop group name is skipped
					// before anything is stored; e.g. a row whose BrokerSiteName is "  "
					// contributes nothing, not even its booleans.
					if(BrokerSiteName ==null || BrokerSiteName.trim().length()==0 || DesktopGroupName==null || DesktopGroupName.trim().length()==0){
						continue;
					}
					String PersistentDataLocation = wmiQueryHandler.getString(citrixres, Citrix_VirtualDesktopInfo.PersistentDataLocation, i);
					String PersonalvDiskDriveLetter = wmiQueryHandler.getString(citrixres, Citrix_VirtualDesktopInfo.PersonalvDiskDriveLetter, i);
					String ProvisioningType = wmiQueryHandler.getString(citrixres, Citrix_VirtualDesktopInfo.ProvisioningType, i);
					
					boolean IsAssigned = wmiQueryHandler.getBoolean(citrixres, Citrix_VirtualDesktopInfo.IsAssigned, i);
					boolean IsMasterImage = wmiQueryHandler.getBoolean(citrixres, Citrix_VirtualDesktopInfo.IsMasterImage, i);
					boolean IsProvisioned = wmiQueryHandler.getBoolean(citrixres, Citrix_VirtualDesktopInfo.IsProvisioned, i);
					boolean IsVirtualMachine = wmiQueryHandler.getBoolean(citrixres, Citrix_VirtualDesktopInfo.IsVirtualMachine, i);
					boolean OSChangesPersist = wmiQueryHandler.getBoolean(citrixres, Citrix_VirtualDesktopInfo.OSChangesPersist, i);
					boolean osImageOutOfDate = wmiQueryHandler.getBoolean(citrixres, Citrix_VirtualDesktopInfo.osImageOutOfDate, i);
					
					// Because blank strings are never stored, a blank value in a later row cannot
					// overwrite a non-blank one kept from an earlier row.
					if(AssignmentType!=null && AssignmentType.trim().length() > 0)
						citrixRet.put("AssignmentType", AssignmentType);
					if(BrokerSiteName!=null && BrokerSiteName.trim().length() > 0)
						citrixRet.put("BrokerSiteName", BrokerSiteName);
					if(DesktopCatalogName!=null && DesktopCatalogName.trim().length() > 0)
						citrixRet.put("DesktopCatalogName", DesktopCatalogName);
					if(DesktopGroupName!=null && DesktopGroupName.trim().length() > 0)
						citrixRet.put("DesktopGroupName", DesktopGroupName);
					if(HostIdentifier!=null && HostIdentifier.trim().length() > 0)
						citrixRet.put("HostIdentifier", HostIdentifier);
					
					if(PersistentDataLocation!=null && PersistentDataLocation.trim().length() > 0)
						citrixRet.put("PersistentDataLocation", PersistentDataLocation);
					if(PersonalvDiskDriveLetter!=null && PersonalvDiskDriveLetter.trim().length() > 0)
						citrixRet.put("PersonalvDiskDriveLetter", PersonalvDiskDriveLetter);
					if(ProvisioningType!=null && ProvisioningType.trim().length() > 0)
						citrixRet.put("ProvisioningType", ProvisioningType);
					
					// Booleans are always stored, so the flags of the last accepted row win.
					citrixRet.put("IsAssigned",  new Boolean(IsAssigned));
					citrixRet.put("IsMasterImage",  new Boolean(IsMasterImage));
					citrixRet.put("IsProvisioned",  new Boolean(IsProvisioned));
					citrixRet.put("IsVirtualMachine",  new Boolean(IsVirtualMachine));
					citrixRet.put("OSChangesPersist",  new Boolean(OSChangesPersist));
					citrixRet.put("osImageOutOfDate",  new Boolean(osImageOutOfDate));
				}
			}
        }
        catch (Exception e) {
        }
       // Also reached after the empty catch, returning whatever entries were stored before the
       // failure.
       return citrixRet;
	}
	
	/**
	 * Unlike getVDAInfo, no row is filtered and every property is stored for each row, so the last
	 * row's values win for every key. The two integer properties are boxed as Integer and the
	 * three flags as Boolean.
	 */
	public Hashtable getVDAParamInfo() {
		Hashtable citrixRet = new Hashtable();
        try {
			String namesp = "Root\\Citrix\\VdaParameters";
			wmiQueryHandler = new WmiQueryHandler();
			WmiResult<CitrixVdaParameters> citrixres = wmiQueryHandler.queryWMI(namesp, CitrixVdaParameterQuery);
			if(citrixres!=null){
				int count = citrixres.getResultCount();
				for(int i=0; i<count; i++){

					boolean HasValidLicense = wmiQueryHandler.getBoolean(citrixres,CitrixVdaParameters.HasValidLicense, i);
					boolean InHighAvailabilityMode = wmiQueryHandler.getBoolean(citrixres,CitrixVdaParameters.InHighAvailabilityMode, i);
					boolean ImageOutOfDate = wmiQueryHandler.getBoolean(citrixres,CitrixVdaParameters.ImageOutOfDate, i);
					
					// IsRegistered is read as an int, not a boolean, and getVDAProps casts it back
					// to Integer.
					int IsRegistered = wmiQueryHandler.getInt(citrixres, CitrixVdaParameters.IsRegistered, i);
					int LicenseServerport = wmiQueryHandler.getInt(citrixres, CitrixVdaParameters.LicenseServerport, i);

					String RegisteredDdcFqdn = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.RegisteredDdcFqdn, i);
					String RegisteredTime = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.RegisteredTime, i);
					String LicenseServerName = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.LicenseServerName, i);
					String LicensingModel = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.LicensingModel, i);
					String ProductEdition = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.ProductEdition, i);
					String ProductLicenseName = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.ProductLicenseName, i);
					String AssignmentType = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.AssignmentType, i);
					String DesktopCatalogName = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.DesktopCatalogName, i);
					String DesktopGroupName = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.DesktopGroupName, i);
					String Desktopid = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.Desktopid, i);
					String FarmName = wmiQueryHandler.getString(citrixres,CitrixVdaParameters.FarmName, i);
					
					citrixRet.put("HasValidLicense", new Boolean(HasValidLicense));
					citrixRet.put("InHighAvailabilityMode", new Boolean(InHighAvailabilityMode));
					citrixRet.put("ImageOutOfDate", new Boolean(ImageOutOfDate));
					citrixRet.put("IsRegistered", new Integer(IsRegistered));
					citrixRet.put("LicenseServerport", new Integer(LicenseServerport));
					
					// Hashtable rejects null values with NullPointerException. If getString yields
					// null here, the put throws, the catch prints the trace, and the entries
					// stored before it are returned.
					citrixRet.put("RegisteredDdcFqdn", RegisteredDdcFqdn);
					citrixRet.put("RegisteredTime", RegisteredTime);
					citrixRet.put("LicenseServerName", LicenseServerName);
					citrixRet.put("LicensingModel", LicensingModel);
					citrixRet.put("ProductEdition", ProductEdition);
					citrixRet.put("ProductLicenseName", ProductLicenseName);
					citrixRet.put("AssignmentType", AssignmentType);
					citrixRet.put("DesktopCatalogName", DesktopCatalogName);
					
					citrixRet.put("DesktopGroupName", DesktopGroupName);
					citrixRet.put("Desktopid", Desktopid);
					citrixRet.put("FarmName", FarmName);
				}
			}
			
        	
        }
        catch (Exception e) {
        	// The trace is printed rather than discarded as in getVDAInfo; the partially filled
        	// table is still returned.
        	e.printStackTrace();
        }
       return citrixRet;
	}
	
	/**
	 * Produces 14 "DesktopInfo ..." lines followed by 10 "VDA ..." lines, always in this order,
	 * with an empty value for anything not found. If a cast or other exception occurs partway, the
	 * trace is printed and only the lines added so far are returned.
	 */
	public ArrayList getVDAProps(){
		ArrayList outputData = new ArrayList();
		try{
	        	Hashtable paramHT=null;
	        	// The desktop-info table is fetched before the parameters table; both methods
	        	// catch their own exceptions.
	        	Hashtable paramHT1=getVDAInfo();
			    try{
					paramHT=getVDAParamInfo();
			    }catch(Exception e1){
					paramHT = null;
			    }
				// Ensures both tables are non-null for the lookups below.
				if(paramHT== null)
					paramHT = new Hashtable();
				if(paramHT1== null)
					paramHT1 = new Hashtable();
				
				/* Citrix_VirtualDesktopInfo */
				String AssignmentType = (String)paramHT1.get("AssignmentType");
				// The fallback value is taken as it stands and may itself be blank; only a null is
				// turned into "" on the next check.
				if(AssignmentType==null || AssignmentType.trim().length()==0)
					AssignmentType = (String)paramHT.get("AssignmentType");
				
				if(AssignmentType==null) AssignmentType = "";
				String BrokerSiteName = (String)paramHT1.get("BrokerSiteName");
				if(BrokerSiteName==null || BrokerSiteName.trim().length()==0)
					BrokerSiteName = (String)paramHT.get("FarmName");
				if(BrokerSiteName==null) BrokerSiteName = "";
				
				String DesktopCatalogName = (String)paramHT1.get("DesktopCatalogName");
				if(DesktopCatalogName==null || DesktopCatalogName.trim().length()==0)
					DesktopCatalogName = (String)paramHT.get("DesktopCatalogName");
				if(DesktopCatalogName==null) DesktopCatalogName = "";
				
				String DesktopGroupName = (String)paramHT1.get("DesktopGroupName");
				if(DesktopGroupName==null || DesktopGroupName.trim().length()==0)
					DesktopGroupName = (String)paramHT.get("DesktopGroupName");
				if(DesktopGroupName==null) DesktopGroupName = "";
				
				String HostIdentifier = (String)paramHT1.get("HostIdentifier");
				if(HostIdentifier==null || HostIdentifier.trim().length()==0)
					HostIdentifier = (String)paramHT.get("Desktopid");
				if(HostIdentifier==null) HostIdentifier = "";

				// These three fields have no counterpart among the parameters, so a missing or
				// blank value becomes "".
				String PersistentDataLocation = (String)paramHT1.get("PersistentDataLocation");
				if(PersistentDataLocation==null || PersistentDataLocation.trim().length()==0)
					PersistentDataLocation = "";
				
				String PersonalvDiskDriveLetter = (String)paramHT1.get("PersonalvDiskDriveLetter");
				if(PersonalvDiskDriveLetter==null || PersonalvDiskDriveLetter.trim().length()==0)
					PersonalvDiskDriveLetter = "";
				
				String ProvisioningType = (String)paramHT1.get("ProvisioningType");
				if(ProvisioningType==null || ProvisioningType.trim().length()==0)
					ProvisioningType = "";
				
				String IsAssigned = "";
				// One Boolean variable is reused for each flag. A present value prints as "true"
				// or "false" and an absent one as "". A stored value of another type makes the
				// cast throw, which the outer catch handles.
				Boolean IsAssignedBool = (Boolean)paramHT1.get("IsAssigned");
				if(IsAssignedBool!=null)
					IsAssigned = IsAssignedBool.booleanValue()+"";
				
				String IsMasterImage = "";
				IsAssignedBool = (Boolean)paramHT1.get("IsMasterImage");
				if(IsAssignedBool!=null)
					IsMasterImage = IsAssignedBool.booleanValue()+"";
				
				String IsProvisioned = "";
				IsAssignedBool = (Boolean)paramHT1.get("IsProvisioned");
				if(IsAssignedBool!=null)
					IsProvisioned = IsAssignedBool.booleanValue()+"";
				
				String IsVirtualMachine = "";
				IsAssignedBool = (Boolean)paramHT1.get("IsVirtualMachine");
				if(IsAssignedBool!=null)
					IsVirtualMachine = IsAssignedBool.booleanValue()+"";
				
				String OSChangesPersist = "";
				IsAssignedBool = (Boolean)paramHT1.get("OSChangesPersist");
				if(IsAssignedBool!=null)
					OSChangesPersist = IsAssignedBool.booleanValue()+"";
				
				String osImageOutOfDate = "";
				IsAssignedBool = (Boolean)paramHT1.get("osImageOutOfDate");
				// The fallback applies only when the key is absent, not when it is false: a
				// desktop-info false stays "false" even if ImageOutOfDate is true. The key is
				// absent when no desktop-info row passed the filter.
				if(IsAssignedBool==null)
					IsAssignedBool = (Boolean)paramHT.get("ImageOutOfDate");
				
				if(IsAssignedBool!=null)
					osImageOutOfDate = IsAssignedBool.booleanValue()+"";
				
				// The order of these lines is fixed and independent of which source supplied each
				// value.
				outputData.add("DesktopInfo AssignmentType="+AssignmentType);
				
				outputData.add("DesktopInfo BrokerSiteName="+BrokerSiteName);
				
				outputData.add("DesktopInfo DesktopCatalogName="+DesktopCatalogName);
				
				outputData.add("DesktopInfo DesktopGroupName="+DesktopGroupName);
				
				outputData.add("DesktopInfo HostIdentifier="+HostIdentifier);
				
				outputData.add("DesktopInfo IsAssigned="+IsAssigned);
				
				outputData.add("DesktopInfo IsMasterImage="+IsMasterImage);
				
				outputData.add("DesktopInfo IsProvisioned="+IsProvisioned);
				
				outputData.add("DesktopInfo IsVirtualMachine="+IsVirtualMachine);
				
				outputData.add("DesktopInfo OSChangesPersist="+OSChangesPersist);
				
				outputData.add("DesktopInfo osImageOutOfDate="+osImageOutOfDate);
				
				outputData.add("DesktopInfo PersistentDataLocation="+PersistentDataLocation);
				
				outputData.add("DesktopInfo PersonalvDiskDriveLetter="+PersonalvDiskDriveLetter);
				
				outputData.add("DesktopInfo ProvisioningType="+ProvisioningType);
				
				/* CitrixVdaParameters */
				
				String HasValidLicense = "";
				Boolean HasValidLicensetemp = (Boolean)paramHT.get("HasValidLicense");
				if(HasValidLicensetemp!=null)
					HasValidLicense = HasValidLicensetemp.booleanValue()+"";
				
				String InHighAvailabilityMode = "";
				HasValidLicensetemp = (Boolean)paramHT.get("InHighAvailabilityMode");
				if(HasValidLicensetemp!=null)
					InHighAvailabilityMode = HasValidLicensetemp.booleanValue()+"";
				
				String IsRegistered = "";
				// The integer prints as its decimal value, e.g. 1 becomes "VDA IsRegistered=1"; an
				// absent key gives "".
				Integer IsRegisteredtemp = (Integer)paramHT.get("IsRegistered");
				if(IsRegisteredtemp!=null)
					IsRegistered = IsRegisteredtemp.intValue()+"";
				
				String LicenseServerport = "";
				IsRegisteredtemp = (Integer)paramHT.get("LicenseServerport");
				if(IsRegisteredtemp!=null)
					LicenseServerport = IsRegisteredtemp.intValue()+"";
				
				
				// These values have no fallback source; whitespace-only values are replaced by "".
				String RegisteredDdcFqdn = (String)paramHT.get("RegisteredDdcFqdn");
				if(RegisteredDdcFqdn==null || RegisteredDdcFqdn.trim().length()==0)
					RegisteredDdcFqdn = "";
				
				String RegisteredTime = (String)paramHT.get("RegisteredTime");
				if(RegisteredTime==null || RegisteredTime.trim().length()==0)
					RegisteredTime = "";
				
				String LicenseServerName = (String)paramHT.get("LicenseServerName");
				if(LicenseServerName==null || LicenseServerName.trim().length()==0)
					LicenseServerName = "";
				
				String LicensingModel = (String)paramHT.get("LicensingModel");
				if(LicensingModel==null || LicensingModel.trim().length()==0)
					LicensingModel = "";
				
				String ProductEdition = (String)paramHT.get("ProductEdition");
				if(ProductEdition==null || ProductEdition.trim().length()==0)
					ProductEdition = "";
				
				String ProductLicenseName = (String)paramHT.get("ProductLicenseName");
				if(ProductLicenseName==null || ProductLicenseName.trim().length()==0)
					ProductLicenseName = "";
				
				// The VDA lines come only from the parameters table; its AssignmentType, catalog,
				// group, FarmName and Desktopid values appear only as fallbacks in the DesktopInfo
				// lines above.
				outputData.add("VDA HasValidLicense="+HasValidLicense);
				
				outputData.add("VDA InHighAvailabilityMode="+InHighAvailabilityMode);
				
				outputData.add("VDA IsRegistered="+IsRegistered);
				
				outputData.add("VDA RegisteredDdcFqdn="+RegisteredDdcFqdn);
				
				outputData.add("VDA RegisteredTime="+RegisteredTime);
				
				outputData.add("VDA LicenseServerName="+LicenseServerName);
				
				outputData.add("VDA LicenseServerport="+LicenseServerport);
				
				outputData.add("VDA LicensingModel="+LicensingModel);
				
				outputData.add("VDA ProductEdition="+ProductEdition);
				
				outputData.add("VDA ProductLicenseName="+ProductLicenseName);
				
		}catch(Exception e){
			e.printStackTrace();
		}
		return outputData;
	}	
	
	/**
	 * Prints the list through ArrayList.toString, as "VDAProps [DesktopInfo AssignmentType=...,
	 * ...]".
	 */
	public static void main(String args[]){
		CitrixVDAInfo cvi = new CitrixVDAInfo();
		System.out.println("VDAProps "+cvi.getVDAProps());
	}

}
