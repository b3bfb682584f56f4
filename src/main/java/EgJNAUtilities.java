/*
 * Calls Windows APIs through JNA to report total physical memory, space on fixed disks, running
 * processes with their owner and command line, and process instance names. The volume and snapshot
 * handles are released in finally blocks, and the list and memory methods catch exceptions, print
 * them and return what was gathered so far. getProcesses reads each process's command line through
 * getCommandLine, which walks the target's PEB using the two readVirtualMemory helpers.
 * getWinProcesseInstances numbers duplicate names taken from getProcessesInstances.
 */
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class EgJNAUtilities {

	/**
	 * Divisor for byte counts: 1024 × 1024 = 1,048,576 bytes per MB.
	 */
	public static final double bytesToMB = 1024 * 1024;

	/**
	 * Multiplies PhysicalTotal, a page count, by PageSize; e.g. 4,194,304 pages × 4096 bytes /
	 * 1,048,576 = 16384.0 MB. Returns 0.0 if the call throws.
	 */
	public double getTotalMemory(){
		double totalMemory = 0.0D;
		try {
			Psapi.PERFORMANCE_INFORMATION PerfInfo = new Psapi.PERFORMANCE_INFORMATION();
			Psapi.INSTANCE.GetPerformanceInfo(PerfInfo, PerfInfo.size());
			long pagesize = PerfInfo.PageSize.longValue();
			totalMemory = PerfInfo.PhysicalTotal.longValue() * pagesize / bytesToMB;	
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return totalMemory;
	}

	/** 
	 * Lists the fixed disks as "drive:totalMB:freeMB:usedMB:percentUsed" entries.
	 */
	public  ArrayList getDiskSpace() {
		ArrayList diskValues = new ArrayList();
		try {
			int BUFFERSIZE = 255;

			char volume[] = new char[BUFFERSIZE];
			// The volume buffer is filled by FindFirstVolume here and refilled by FindNextVolume
			// in the loop condition for each further volume.
			WinNT.HANDLE handle = Kernel32.INSTANCE.FindFirstVolume(volume, BUFFERSIZE);
			// An invalid search handle yields an empty list.
			if (WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
				return diskValues;
			}
			try {
				do {
					// get the file system name like NTFS or FAT32 etc...
					char FileSystemName[] = new char[16];
					// get the real name like local disk or CDROM etc...
					char VolumeNameBuffer[] = new char[BUFFERSIZE];
					char rootPath[] = new char[BUFFERSIZE];

					IntByReference lpFileSystemFlags = new IntByReference();
					WinNT.LARGE_INTEGER lpFreeBytesAvailable = new WinNT.LARGE_INTEGER(0L);
					WinNT.LARGE_INTEGER lpTotalNumberOfBytes = new WinNT.LARGE_INTEGER(0L);
					WinNT.LARGE_INTEGER lpTotalNumberOfFreeBytes = new WinNT.LARGE_INTEGER(
							0L);

					String volumeName = Native.toString(volume);
					boolean isVolInfo = Kernel32.INSTANCE.GetVolumeInformation(
							volumeName, VolumeNameBuffer, BUFFERSIZE,
							null, null, lpFileSystemFlags,
							FileSystemName, 16);
					int fileSystemFlags = lpFileSystemFlags.getValue();

					// next getting the drive name, because Driver Letter cannot be
					// gotten with FindFirstVolume and FindNextVolume
					Kernel32.INSTANCE.GetVolumePathNamesForVolumeName(volumeName,rootPath, BUFFERSIZE,null);

					// Native.toString stops at the first NUL, so only the first mount path in the
					// returned list is used; a volume with no mount path gives an empty string and
					// is skipped.
					String deviceRootDirectory = Native.toString(rootPath);

					if (!deviceRootDirectory.isEmpty()) {
						String deviceFriendlyName = Native.toString(VolumeNameBuffer);
						String deviceTypeName = Native.toString(FileSystemName);
						int deviceType = Kernel32.INSTANCE.GetDriveType(deviceRootDirectory);
						// Only fixed drives are reported; volumes of any other drive type are
						// skipped.
						if (deviceType == WinBase.DRIVE_FIXED) {
							isVolInfo =Kernel32.INSTANCE.GetDiskFreeSpaceEx(volumeName,lpFreeBytesAvailable, lpTotalNumberOfBytes,
													lpTotalNumberOfFreeBytes);

							double diskSize = lpTotalNumberOfBytes.getValue();
							double available = lpFreeBytesAvailable.getValue();
							
							double used = 0.0D;
							double diskUsed = 0.0D;
							
							// Used space is the total minus the bytes available to the caller and
							// stays 0 if available exceeds the total; the percentage is computed
							// in bytes before the MB conversion and capped at 100.
							if(diskSize >= available){
								used = diskSize - available;
							}

							if(diskSize > 0.0D && used > 0.0D){
								diskUsed = ((used/diskSize) * 100.0D);
							}

							diskSize = diskSize / bytesToMB;
							used = used / bytesToMB;
							available = available / bytesToMB;

							if(diskUsed >= 100.0D){
								diskUsed = 100.0D;
							}
							//Strip the trailing backslash and make sure the name ends with ":".
							//For instance, 
							//Input:  C:\\ Output: C:
							//Input:  G:\\ Output: G:
							String driveName = deviceRootDirectory;
								
								// A folder mount point such as "C:\data\" becomes "C:\data:",
								// because only the final backslash is removed before the colon is
								// added.
								if(driveName.endsWith("\\")){
									int lastIndex = driveName.lastIndexOf("\\");
									if(lastIndex > 0){
										driveName = driveName.substring(0,lastIndex);
									}
								}
								if(!driveName.endsWith(":")){
									driveName = driveName + ":";
								}	
							
							// The name already ends in ":", so e.g. 107,374,182,400 total bytes
							// with 26,843,545,600 available gives
							// "C:102400.0:25600.0:76800.0:75.0".
							diskValues.add(driveName+""+diskSize+":"+available+":"+used+":"+diskUsed);
						}
					}

				} while (Kernel32.INSTANCE.FindNextVolume(handle, volume, BUFFERSIZE));
			} finally {
				// Closed in finally so the search handle is released even when a volume query
				// throws.
				Kernel32.INSTANCE.FindVolumeClose(handle);
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return diskValues;
	}	

	/**
	 * Copies dst.size() bytes from baseAddr in the target process into the structure's native
	 * memory, then read() loads those bytes into the Java fields; a non-zero status returns false
	 * with the fields unread.
	 */
	private boolean readVirtualMemoryToStructure(WinNT.HANDLE process, Pointer baseAddr,	Structure dst) {
		int sz = dst.size();
		int rc = CustomNtDll.INSTANCE.ZwReadVirtualMemory(process.getPointer(),	baseAddr, dst.getPointer(), sz, null);
		// 0 = STATUS_SUCCESS
		if (rc != 0)
			return false;

		dst.read();

		if (rc != 0)
			return false;

		return true;
	}

	/**
	 * Same read as above, but into a Memory buffer, which is itself native memory and so needs no
	 * read() step.
	 */
	private boolean readVirtualMemoryToMemory(WinNT.HANDLE process, Pointer baseAddr,	Memory dst) {
		int sz = (int) dst.size();
		int rc = CustomNtDll.INSTANCE.ZwReadVirtualMemory(process.getPointer(),	baseAddr, dst, sz, null);
		if (rc != 0)
			return false;

		if (rc != 0)
			return false;

		return true;
	}

	/**
	 * Queries information class 0 for the PEB address, reads the PEB, then its process parameters,
	 * then MaximumLength bytes of the CommandLine buffer, decoded as a wide string. Any failed
	 * step or exception leaves the result empty, and getProcesses then uses the image path
	 * instead.
	 */
	private String getCommandLine(WinNT.HANDLE process) {
		String cmdLine = "";
		CustomNtDll.PROCESS_BASIC_INFORMATION pbi = new CustomNtDll.PROCESS_BASIC_INFORMATION();
		IntByReference dwRetVal = new IntByReference();
		int szOfPbi = pbi.size();

		try {
			if (CustomNtDll.INSTANCE.ZwQueryInformationProcess(process, 0, pbi.getPointer(), szOfPbi,dwRetVal) == 0) {
				pbi.read();

				if (pbi.PebBaseAddress != null) {
					CustomNtDll.PEB64 peb = new CustomNtDll.PEB64();
					if (readVirtualMemoryToStructure(process,pbi.PebBaseAddress, peb) &&	peb.ProcessParameters != null) {
						CustomNtDll.RTL_USER_PROCESS_PARAMETERS upp = new CustomNtDll.RTL_USER_PROCESS_PARAMETERS();
						if (readVirtualMemoryToStructure(process,	peb.ProcessParameters, upp)) {
							Memory memory = new Memory(upp.CommandLine.MaximumLength);
							if (readVirtualMemoryToMemory(process,	upp.CommandLine.Buffer, memory)) {
								cmdLine = memory.getWideString(0L);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return cmdLine;
	}

	public ArrayList getProcesses() {
		// The process-specific access rights.
		final int PROCESS_ALL_ACCESS = WinNT.STANDARD_RIGHTS_REQUIRED | WinNT.SYNCHRONIZE | 0xfff;

		ArrayList process = new ArrayList();
		WinNT.HANDLE processHandle = null;
		WinNT.HANDLE eachProcess = null;
		// Takes one snapshot of all processes and walks it with Process32First/Process32Next,
		// reusing lppe for each entry.
		Tlhelp32.PROCESSENTRY32.ByReference lppe = new Tlhelp32.PROCESSENTRY32.ByReference();
		eachProcess = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0L));
		try {
			boolean firstProcessExists = Kernel32.INSTANCE.Process32First(eachProcess, lppe);
			WinNT.HANDLEByReference accessToken;
			while (firstProcessExists) {
				processHandle = Kernel32.INSTANCE.OpenProcess(PROCESS_ALL_ACCESS, false, lppe.th32ProcessID.intValue());
				// If the first open fails, it is retried with query access alone.
				if(processHandle == null){
					processHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, lppe.th32ProcessID.intValue());
				}

				if (processHandle != null) {
					accessToken = new WinNT.HANDLEByReference();
					// A process is left out of the result when its token cannot be opened or its
					// account cannot be resolved; its handle is closed in both cases.
					if (!Advapi32.INSTANCE.OpenProcessToken(processHandle, WinNT.TOKEN_QUERY, accessToken)) {
						Kernel32.INSTANCE.CloseHandle(processHandle);
					} else {
						Advapi32Util.Account admin = null;
						try {
							admin = Advapi32Util.getTokenAccount(accessToken.getValue());
						} catch (Exception ex)  {
						
						}
						
						  // The token handle is closed right after the account lookup, whether or
						  // not the lookup succeeded.
						  if(accessToken.getValue() != null){
							  Kernel32.INSTANCE.CloseHandle(accessToken.getValue());
						  }
						
						if(admin == null){
							Kernel32.INSTANCE.CloseHandle(processHandle);
						} else {

							String userName = admin.name;
							String domain = admin.domain;
							//Name can be empty for some special process. For those, set user as empty
							//Instead of "COMPUTERNAME\".
							String user = "";
							//If a user name is present, then set it as user.
							if(userName != null && userName.length() > 0){
								user = userName;
							}
							//Domain can be empty for some process like "Local System". For those, set user name alone. Do not add "NTAUTHORITY\"
							if(user.length() > 0 && domain != null && domain.length() > 0){
								user = domain+"\\"+user;//otherwise add domain to user name
							}
							// lpdwSize enters as the buffer capacity in characters (1024) and
							// holds the number of characters written after
							// QueryFullProcessImageName.
							char[] pszName = new char[1024];
							IntByReference lpdwSize = new IntByReference(pszName.length);
								
							String commandLine = getCommandLine(processHandle);
							if(commandLine != null && commandLine.length() > 0)
								process.add(user + ";" + lppe.th32ProcessID.intValue() + ";" + commandLine +";" + new String(lppe.szExeFile).trim());
							else{
								Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, pszName, lpdwSize);
								String sztype = new String(pszName,0,lpdwSize.getValue()).trim();
								process.add(user + ";" + lppe.th32ProcessID.intValue() + ";" + sztype +";" + new String(lppe.szExeFile).trim());
							}	
							Kernel32.INSTANCE.CloseHandle(processHandle);	
						}
					}
				}
				
				firstProcessExists = Kernel32.INSTANCE.Process32Next(eachProcess, lppe);
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}	
		finally{
			Kernel32.INSTANCE.CloseHandle(eachProcess);
		}	
		return process;
	}
	
	/**
	 * Returns each process's executable name from a new snapshot, with "[System Process]" renamed
	 * "Idle" and "_Total" appended last.
	 */
	private ArrayList getProcessesInstances(){
			ArrayList process = new ArrayList();
			WinNT.HANDLE eachProcess = null;
			Tlhelp32.PROCESSENTRY32.ByReference lppe = new Tlhelp32.PROCESSENTRY32.ByReference();

			String instanceName = null;

			eachProcess = Kernel32.INSTANCE.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0L));
			try {
				boolean firstProcessExists = Kernel32.INSTANCE.Process32First(eachProcess, lppe);
				while (firstProcessExists) {
					// szExeFile is a fixed-size array padded with NUL characters; trim() removes
					// them because NUL is below the space character.
					instanceName = new String(lppe.szExeFile);
					if(instanceName != null && instanceName.trim().length() > 0){
						instanceName = instanceName.trim();
						if(instanceName.equalsIgnoreCase("[System Process]")){
							instanceName = "Idle";
						}	
						process.add(instanceName);
					}
					firstProcessExists = Kernel32.INSTANCE.Process32Next(eachProcess, lppe);
				}
			} catch(Exception ex){
				ex.printStackTrace();
			}	
			finally{
				Kernel32.INSTANCE.CloseHandle(eachProcess);
			}
			process.add("_Total");
			return process;	
	}
	
	/**
	 * Strips the first ".exe" and numbers repeats: the count of earlier names that equal the name
	 * or start with "name#" becomes the suffix. Three svchost.exe entries give "svchost",
	 * "svchost#1" and "svchost#2", since the third matches both earlier ones.
	 */
	public String[] getWinProcesseInstances(){
		ArrayList procInstances = getProcessesInstances();
		int size = 0;
		if(procInstances != null){
			size = procInstances.size();
		}
		if(size == 0){	
			return null;
		}
		Vector newNames = new Vector();
		String currName = null;
		String repName = null;

		int noOfSameName = 0;
		for(int iCnt = 0 ; iCnt < size  ; iCnt++){
			currName = (String)procInstances.get(iCnt);
			int pos = currName.toLowerCase().indexOf(".exe");
			// The pos > 0 test keeps a name that would otherwise become empty, such as ".exe".
			if(pos > 0){	
				currName = currName.substring(0,pos);	
			}
			noOfSameName = 0;
			repName = currName+"#";
			for(int iCnt1 = 0 ; iCnt1 < newNames.size() ; iCnt1++){

				String newNameStr = (String)newNames.get(iCnt1);
				if(newNameStr.equalsIgnoreCase(currName) ||  newNameStr.startsWith(repName)) {
					noOfSameName++;
				}
			}
			if(noOfSameName > 0){
				currName = currName+"#"+noOfSameName;
			}	
			newNames.addElement(currName);	
		}	

		if(newNames == null || newNames.size() == 0){
			return null;
		}	

		int vectSize = newNames.size();
		String[] procInst = new String[vectSize];
		for(int iCnt = 0 ; iCnt < vectSize ; iCnt++){
			procInst[iCnt] = (String)newNames.get(iCnt);
		}	
		return procInst;	
	}

	/**
	 * Prints each measurement for a manual check on the local machine.
	 */
	public static void main(String[] args) {
		EgJNAUtilities egJNAUtil = new EgJNAUtilities();
		System.out.println("TotalMemory "+egJNAUtil.getTotalMemory());
		System.out.println("DiskSpace "+egJNAUtil.getDiskSpace());
		System.out.println("Processes "+egJNAUtil.getProcesses());
		System.out.println("Processes Instances "+Arrays.asList(egJNAUtil.getWinProcesseInstances()));	

	}

}
