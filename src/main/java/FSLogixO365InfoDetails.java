/*
 * Collects FSLogix Office 365 container settings from the local machine registry and size figures
 * for each volume, returning them as flat "Label=value" strings. getFSLogixO365Info reads the ODFC
 * Enabled DWORD and, only when it is 1, turns each subkey of Sessions into one "Session Info="
 * line of 23 fields joined by "#~#". It then appends the "Disk Info=" lines from getLocalVolumes.
 * The two registry helpers turn missing values and errors into empty strings, so every session
 * line keeps its field count.
 */
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;

public class FSLogixO365InfoDetails {
	/**
	 * Any exception is printed and the lines gathered so far are returned.
	 */
	public ArrayList getFSLogixO365Info() {
		ArrayList list = new ArrayList();
		try {			
		
			/*
	         * 	Attribute: <Enabled>
			 *	Type: DWORD
			 * 	Location: [HKEY_LOCAL_MACHINE\SOFTWARE\Policies\FSLogix\ODFC]
			 * 	A value of 1 means Office 365 containers are enabled.
	         */
			String profileEnabledPath = "SOFTWARE\\Policies\\FSLogix\\ODFC";

			String profileEnabled = getRegIntValue(profileEnabledPath,"Enabled");
			
			boolean isProfileEnabled = false;  
			// A missing Enabled value becomes "", giving "Profile Enabled=" and no session lines;
			// only the exact text "1" counts as enabled.
			profileEnabled  = profileEnabled != null ? profileEnabled.trim() : "";
			isProfileEnabled = profileEnabled.equalsIgnoreCase("1") ? true : false;
			
			list.add("Profile Enabled="+profileEnabled);
			
			if(isProfileEnabled) {
				/*
				 * 	Location: [HKEY_LOCAL_MACHINE\SOFTWARE\Policies\FSLogix\ODFC\Sessions\<subkey>].
				 * 	Each subkey holds the values of one session.
				 */
				 
				String sessionKy = "SOFTWARE\\Policies\\FSLogix\\ODFC\\Sessions";
				
				String sKeys[] = null;
				try {
					// A missing Sessions key or any error leaves sKeys null, which yields zero
					// sessions.
					sKeys = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, sessionKy);
				}catch(Exception ex) {}
				
				int sKeyLength = 0;
				if(sKeys !=  null ) {
					sKeyLength = sKeys.length;	
				}
				
				System.out.println("sKeyLength "+sKeyLength);
				
				for(int i=0;i< sKeyLength ;++i) {
					
					// The subkey name is kept and written as the last field of the line.
					String username = sKeys[i];
					
					String sessionPath = sessionKy + "\\" + username;
					
					// <WindowsSessionID>	
					String windowsSessionId = getRegIntValue(sessionPath,"WindowsSessionID");					
					
					// <Status>
					String status = getRegIntValue(sessionPath,"Status");
			         	
					// <Reason>
					String reason = getRegIntValue(sessionPath,"Reason");

					
					// <AccessNetworkAsComputerObject>					
					String accessNetwork = getRegIntValue(sessionPath,"AccessNetworkAsComputerObject");
					
					// <OutlookCachedMode>					
					String outlookCachedMode = getRegIntValue(sessionPath,"OutlookCachedMode");		
					
					// <OutlookFolderPath>						
					String outlookFolderPath = getRegStringValue(sessionPath,"OutlookFolderPath");			
					
					// <Volume>
					String volume = getRegStringValue(sessionPath,"Volume");
					
					// <UserProfilePath>					
					String userProfilePath = getRegStringValue(sessionPath,"UserProfilePath");

					// <VHDRootFilePath>					
					String vhdRootFilePath = getRegStringValue(sessionPath,"VHDRootFilePath");
					
					// <ErrorCode>					
					String errorCode = getRegIntValue(sessionPath,"ErrorCode");
					
					// <IsDynamic>
					String isDynamic = getRegIntValue(sessionPath,"IsDynamic");
					
					// <VHDLocations>	
					String vhdLocations = getRegStringValue(sessionPath,"VHDLocations");
						
					// <IncludeOneNote>
					String iOneNote = getRegIntValue(sessionPath,"IncludeOneNote");
					
					// <IncludeOneNote_UWP>
					String iOneNoteUWP = getRegIntValue(sessionPath,"IncludeOneNote_UWP");
					
					// <IncludeOutlook>
					String iOutlook = getRegIntValue(sessionPath,"IncludeOutlook");
					
					// <IncludeOutlookPersonalization>
					String iOutlookP = getRegIntValue(sessionPath,"IncludeOutlookPersonalization");
					
					// <IncludeTeams>
					String iTeams = getRegIntValue(sessionPath,"IncludeTeams");
					
					
					// <IncludeOneDrive>
					String iOneDrive = getRegIntValue(sessionPath,"IncludeOneDrive");
					
					// <IncludeSharepoint>
					String iSharepoint = getRegIntValue(sessionPath,"IncludeSharepoint");
					
					// <IncludeSkype>
					String iSkype = getRegIntValue(sessionPath,"IncludeSkype");
					
					// VhdAccessMode
					String vhdAccessMode = getRegStringValue(sessionPath,"VhdAccessMode");
					
					// ConcurrentUserSessions
					String userSessions = getRegIntValue(sessionPath,"ConcurrentUserSessions");
					// Field order is fixed, from session id, status and reason through concurrent
					// sessions, then the subkey name; a missing value leaves an empty field, so id
					// 1, no status and reason 0 give "1#~##~#0".
					list.add("Session Info="+windowsSessionId+"#~#"+status+"#~#"+reason+"#~#"+accessNetwork+"#~#"+outlookCachedMode+"#~#"+outlookFolderPath+"#~#"+volume+"#~#"+userProfilePath+"#~#"+vhdRootFilePath+"#~#"+errorCode+"#~#"+isDynamic+"#~#"+vhdLocations+"#~#"+iOneNote+"#~#"+iOneNoteUWP+"#~#"+iOutlook+"#~#"+iOutlookP+"#~#"+iTeams+"#~#"+iOneDrive+"#~#"+iSharepoint+"#~#"+iSkype+"#~#"+vhdAccessMode+"#~#"+userSessions+"#~#"+username);
				}
			}
			// Disk lines are appended whether or not containers are enabled.
			ArrayList localDisk = getLocalVolumes();
			if(localDisk  != null && localDisk.size() > 0 ) {
				list.addAll(localDisk);
			}
			
			
		}catch(Exception ex) { ex.printStackTrace(); }		
		return list;
	}
	
	/**
	 * Reads a string value under HKEY_LOCAL_MACHINE; null, blank or any error gives "".
	 */
	private  String getRegStringValue(String keyId, String parameter) {
		String output = "";
		try{
			output = Advapi32Util.registryGetStringValue(
					WinReg.HKEY_LOCAL_MACHINE, keyId, parameter);
		} catch (Exception e){
			output = "";
		}
		if (output == null || output.trim().length() == 0 ){
			output = "";
		}
		return output;
	}
	
	
	/**
	 * Reads a DWORD as decimal text, so 1 becomes "1"; a missing value gives "" rather than "0",
	 * keeping absent apart from zero.
	 */
	private  String getRegIntValue(String keyId, String parameter) {
		String output = "";
		try{
			int intval = Advapi32Util.registryGetIntValue(
					WinReg.HKEY_LOCAL_MACHINE, keyId, parameter);
			output = intval + "";
		} catch (Exception e){
			output = "";
		}
		if (output == null || output.trim().length() == 0 ){
			output = "";
		}
		return output;
	}
	
	
	 /**
	  * Walks the volumes with FindFirstVolume and FindNextVolume, adding one "Disk Info=" line for
	  * each volume that reports a file system name; an exception returns the lines built so far.
	  */
	 private ArrayList getLocalVolumes(){
		 ArrayList diskList = new ArrayList();
	        try {
	        		
	        		int volNameSize = 255;
	        		char[] volumeNameBuffer = new char[volNameSize];
	        		double BYTES_TO_MB = (1024 * 1024);
	        		WinNT.HANDLE volHandle = Kernel32.INSTANCE.FindFirstVolume(volumeNameBuffer, volNameSize);

	        		// No volume found gives an empty list.
	        		if (volHandle == WinBase.INVALID_HANDLE_VALUE) {
	        			return diskList;
	        		}

	        		do {
	        			char[] fsNameBuffer = new char[16];
	        			char[] volNameBuffer = new char[volNameSize];
	        			char[] volPathNameBuffer = new char[volNameSize];
	        			IntByReference ntfsFlags = new IntByReference();
              
	        			WinNT.LARGE_INTEGER freeBytesAvailable = new WinNT.LARGE_INTEGER(0);
	        			WinNT.LARGE_INTEGER totalNumberOfBytes = new WinNT.LARGE_INTEGER(0);
	        			WinNT.LARGE_INTEGER totalNumberOfFreeBytes = new WinNT.LARGE_INTEGER(0);

              	
	        			double diskSize = 0;
	        			double usedDiskSize = 0;
	        			double freeDiskSize = 0;
	        			double  percentdf = 0;

	        			String volName = "";
	        			String volUniqName = "";

	        			int useableFlags = 0;
  
	        			String pathName = "";
                 
	        			// The whole buffer becomes a String; trim removes the trailing NUL
	        			// characters because they sort below U+0020.
	        			volUniqName = new String(volumeNameBuffer);
	        			volUniqName = volUniqName.trim();
	        			Kernel32.INSTANCE.GetVolumeInformation(volUniqName, volNameBuffer, volNameSize , null, null, ntfsFlags , fsNameBuffer , 16);
	        			useableFlags = ntfsFlags.getValue();
	        			
	        			Kernel32.INSTANCE.GetVolumePathNamesForVolumeName(volUniqName, volPathNameBuffer, volNameSize, null);
		  	    
	        			volName =  new String(volNameBuffer);
	                    volName = volName.trim();  
              
	                    String fsName =  new String(fsNameBuffer);
	                    fsName = fsName.trim();  
	                    
	        			pathName = new String(volPathNameBuffer);
	        			pathName = pathName.trim();
	                	
	        			// A volume with no mount path or drive letter is reported under its volume
	        			// name instead.
	        			if(pathName == null || pathName.trim().length() ==0) {
	        				pathName = volUniqName;	        				
	        			}
	        			// volumes without a file system are skipped
	        			if(fsName == null || fsName.trim().length() <=  0) continue;
	                   		              
	        			// The continue above sits in a do-while, so it still runs FindNextVolume
	        			// and skips a volume without a file system without ending the walk.
	        			Kernel32.INSTANCE.GetDiskFreeSpaceEx(volUniqName, freeBytesAvailable,totalNumberOfBytes, totalNumberOfFreeBytes);
	        			diskSize = totalNumberOfBytes.getValue();
	        			freeDiskSize = totalNumberOfFreeBytes.getValue();
	        			
	        			usedDiskSize = 0;
	        			
	        			// Used space is total minus free and stays 0 if free exceeds total.
	        			if(diskSize >= freeDiskSize) {
	        				usedDiskSize = diskSize - freeDiskSize;
	        			}
	        			percentdf = 0;
         
	        			// For 100 GiB total with 25 GiB free, used is 75 GiB and percentdf is
	        			// 75.0; a zero-size volume stays at 0.
	        			if (diskSize > 0.0 && usedDiskSize > 0.0){
	        				percentdf = (usedDiskSize / diskSize) * 100.0;
	        			}
                 	
	        			// Dividing by 1048576 converts bytes to MB, so 1073741824 bytes becomes
	        			// 1024.0.
	        			diskSize = diskSize /BYTES_TO_MB;
	        			usedDiskSize =  usedDiskSize /BYTES_TO_MB;
	        			freeDiskSize = freeDiskSize /BYTES_TO_MB;
                


	        			// Caps the percentage at 100.
	        			if (percentdf >= 100.0){
	        				percentdf = 100.0;
	        			}
	        			// Fields are mount path, total MB, free MB, used MB and percent used.
	        			diskList.add("Disk Info="+pathName+"#~#"+diskSize+"#~#"+freeDiskSize+"#~#"+usedDiskSize+"#~#"+percentdf);
	        		}while(Kernel32.INSTANCE.FindNextVolume(volHandle, volumeNameBuffer, volNameSize));
	        		// Releases the search handle once FindNextVolume reports no further volume.
	        		Kernel32.INSTANCE.FindVolumeClose(volHandle);  
	        } catch (Exception e){}
	        return diskList;
	    }
	
	/**
	 * Prints the full report and then the disk lines on their own, so the disk lines appear in
	 * both outputs.
	 */
	public static void main(String[] args) {
		FSLogixO365InfoDetails details = new FSLogixO365InfoDetails();
		ArrayList data = details.getFSLogixO365Info();
		System.out.println("[FSLogixO365InfoDetails] ProfileList "+data);
		
		ArrayList disk = details.getLocalVolumes();
		System.out.println("[FSLogixO365InfoDetails] DiskList "+disk);
	}
}
