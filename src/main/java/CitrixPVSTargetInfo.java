/*
 * Queries WMI in the Root\Citrix\PVS namespace for PVS_Target and PVS_VDisk objects and flattens
 * each result row into a semicolon-separated string. The two enums name the WMI properties each
 * query reads, and the JNA WmiQuery objects built from them are passed to WmiQueryHandler, whose
 * getInt and getString pull one property of one row. getPVSTarget returns target rows first, then
 * vDisk rows, in one list.
 */
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.util.ArrayList;

public class CitrixPVSTargetInfo {
	private enum PVS_Target {Key, Boot_Bytes_Read_MB, Boot_Bytes_Written_MB,Boot_Retry_Count, Boot_Time_In_Sec, Target_Software_Version};
	private enum PVS_VDisk {  Key, Boot_From, VDisk_Name, Write_Cache_Type, Write_Cache_Volume_Size,  Write_Cache_Volume_Drive_Letter};

	private final WbemcliUtil.WmiQuery<PVS_Target> PVSTargetQuery = new WbemcliUtil.WmiQuery<PVS_Target>("PVS_Target", PVS_Target.class);
	private final WbemcliUtil.WmiQuery<PVS_VDisk> PVSvDiskQuery = new WbemcliUtil.WmiQuery<PVS_VDisk>("PVS_VDisk", PVS_VDisk.class);
	private WmiQueryHandler wmiQueryHandler;

	public ArrayList getPVSTarget() {
		// A new handler is created per call and used by both queries.
		wmiQueryHandler = new WmiQueryHandler();
		String namespace = "Root\\Citrix\\PVS";
		ArrayList al = new ArrayList();
		// Each query has its own try block, so a failure in the target query still lets vDisk rows
		// be collected; failures are printed and yield fewer rows.
		try {
			WbemcliUtil.WmiResult<PVS_Target> results = wmiQueryHandler.queryWMI(namespace, PVSTargetQuery);
			if (results != null) {
				int count = results.getResultCount();
				for (int cnt = 0; cnt < count; ++cnt) {
					int key = WmiQueryHandler.getInt(results, PVS_Target.Key, cnt);
					int bootBytesRead = WmiQueryHandler.getInt(results, PVS_Target.Boot_Bytes_Read_MB, cnt);
					int bootBytesWritten = WmiQueryHandler.getInt(results, PVS_Target.Boot_Bytes_Written_MB, cnt);
					int bootRetryCount = WmiQueryHandler.getInt(results, PVS_Target.Boot_Retry_Count, cnt);
					int bootTimeInSec = WmiQueryHandler.getInt(results, PVS_Target.Boot_Time_In_Sec, cnt);
					String targetSoftVersion = WmiQueryHandler.getString(results, PVS_Target.Target_Software_Version, cnt);

					// Example: key 1, 120 MB read, 3 MB written, 0 retries and 45 s give
					// "PVSTarget;1;120;3;0;45;" followed by the version string.
					String str = "PVSTarget"+";"+key+";"+bootBytesRead+";"+bootBytesWritten+";"+bootRetryCount+";"+bootTimeInSec+";"+targetSoftVersion;
					al.add(str);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		/************vDisk Property*********************/
		try {
			WbemcliUtil.WmiResult<PVS_VDisk> results = wmiQueryHandler.queryWMI(namespace, PVSvDiskQuery);
			if (results != null) {
				int count = results.getResultCount();
				for (int  cnt = 0; cnt < count; ++cnt) {
					int key = WmiQueryHandler.getInt(results, PVS_VDisk.Key, cnt);
					String bootType = WmiQueryHandler.getString(results, PVS_VDisk.Boot_From, cnt);
					String vDiskName = WmiQueryHandler.getString(results, PVS_VDisk.VDisk_Name, cnt);
					String wCacheType = WmiQueryHandler.getString(results, PVS_VDisk.Write_Cache_Type, cnt);
					int wCacheVolumSize = WmiQueryHandler.getInt(results, PVS_VDisk.Write_Cache_Volume_Size, cnt);
					String wCacheVolumDriveLetter = WmiQueryHandler.getString(results, PVS_VDisk.Write_Cache_Volume_Drive_Letter, cnt);
					
					// vDisk rows start with "PVSvDisk" so consumers can tell the two kinds apart
					// in the shared list.
					String str = "PVSvDisk"+";"+key+";"+bootType+";"+vDiskName+";"+wCacheType+";"+wCacheVolumSize+";"+wCacheVolumDriveLetter;
					al.add(str);
				}
			}	
		} catch(Exception e) {
			e.printStackTrace();
		}
		return al;
	}
	
	
	public static void main(String[] args) {
		CitrixPVSTargetInfo citrixPVSTargetObj = new CitrixPVSTargetInfo();
		System.out.println("PVS Target " + citrixPVSTargetObj.getPVSTarget());
	}
}
