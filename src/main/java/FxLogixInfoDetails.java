/*
 * Collects the profile-container registry settings, per-session profile state and local volume
 * usage of a Windows machine as a flat list of "Label=value" strings. getFxLogixInfo reads values
 * under HKEY_LOCAL_MACHINE through the two getReg helpers, which turn any missing or unreadable
 * value into an empty string. When profiles are enabled it then walks each subkey of the Sessions
 * key, and it finally appends the disk lines built by getLocalVolumes. Entries with several fields
 * join them with "#~#" so a consumer can split them. No state is kept between calls.
 */
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;

public class FxLogixInfoDetails {

    /**
     * Returns lines in a fixed order: five profile settings, the log directory, one "Session
     * Info=" line per session subkey (only when Enabled reads exactly "1" after trimming), then
     * any "Disk Info=" lines. If an exception escapes part way, its stack trace is printed and the
     * lines gathered so far are still returned.
     */
    public ArrayList getFxLogixInfo() {
        ArrayList pidList = new ArrayList();

        try {
            String mainKey = "SOFTWARE\\FSLogix\\Profiles";
            // Integer values come back as decimal text, so Enabled=1 gives "1". A missing value
            // gives "", and the line then reads "Profile Enabled=" with nothing after it.
            String enabled = getRegIntValue(mainKey, "Enabled");
            String ptype = getRegIntValue(mainKey, "ProfileType");
            String isDynamic = getRegIntValue(mainKey, "IsDynamic");
            String concUserSessions = getRegIntValue(mainKey, "ConcurrentUserSessions");
            String VHDLocations = getRegStringValue(mainKey, "VHDLocations");
            boolean isEnabled = false;
            if (enabled != null && enabled.trim().equalsIgnoreCase("1")) {
                isEnabled = true;
            }

            String d_enabled = "Profile Enabled=" + enabled;
            String d_ptype = "Profile Type=" + ptype;
            String d_isDynamic = "Is Dynamic=" + isDynamic;
            String d_concUserSessions = "Concurrent User Sessions=" + concUserSessions;
            String d_VHDLocations = "VHDLocations=" + VHDLocations;
            pidList.add(d_enabled);
            pidList.add(d_ptype);
            pidList.add(d_isDynamic);
            pidList.add(d_concUserSessions);
            pidList.add(d_VHDLocations);

            String FxLogixLogDir = getRegStringValue("SOFTWARE\\FSLogix\\Logging", "LogDir");
            String d_FxLogixLogDir = "Profile Log Directory=" + FxLogixLogDir;
            pidList.add(d_FxLogixLogDir);

            if (isEnabled) {
                String subKey = "SOFTWARE\\FSLogix\\Profiles\\Sessions";
                String[] sessionKeys = null;
                try {
                    // A missing Sessions key makes this throw. The catch leaves sessionKeys null,
                    // so sKeyLength stays 0 and the loop below runs zero times.
                    sessionKeys = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, subKey);
                } catch (Exception ex) {

                }
                int sKeyLength = 0;
                if (sessionKeys != null) {
                    sKeyLength = sessionKeys.length;
                }
                System.out.println("sKeyLength " + sKeyLength);

                for (int i = 0; i < sKeyLength; i++) {
                    String sKey = sessionKeys[i];
                    String fullPath = subKey + "\\" + sKey;
                    String WindowsSessionID = getRegIntValue(fullPath, "WindowsSessionID");
                    String Status = getRegIntValue(fullPath, "Status");
                    String Reason = getRegIntValue(fullPath, "Reason");
                    String LastProfileLoadTimeMS = getRegIntValue(fullPath, "LastProfileLoadTimeMS");
                    String Volume = getRegStringValue(fullPath, "Volume");
                    String ProfilePath = getRegStringValue(fullPath, "ProfilePath");
                    String VHDRootFilePath = getRegStringValue(fullPath, "VHDRootFilePath");
                    String ErrorCode = getRegIntValue(fullPath, "ErrorCode");
                    String Sessionid = sKey;

                    // Nine fields in fixed order, with the subkey name last. A missing value
                    // leaves an empty field between two separators, so the field count stays nine.
                    String d_profileInfo = "Session Info=" + WindowsSessionID + "#~#" + Status + "#~#" + Reason + "#~#" + LastProfileLoadTimeMS +
                            "#~#" + Volume + "#~#" + ProfilePath + "#~#" + VHDRootFilePath + "#~#" + ErrorCode + "#~#" + Sessionid;
                    pidList.add(d_profileInfo);
                }
            }

            ArrayList diskList = getLocalVolumes();
            if (diskList != null && diskList.size() > 0) {
                pidList.addAll(diskList);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pidList;
    }

    public String getLogFileDir() {
        String FxLogixLogDir = "";
        try {
            String logKey = "SOFTWARE\\FSLogix\\Logging";
            FxLogixLogDir = getRegStringValue(logKey, "LogDir");
        } catch (Exception ex) {

        }
        return FxLogixLogDir;
    }

    /**
     * Reads a string value from HKEY_LOCAL_MACHINE. Any failure, null or whitespace-only result
     * becomes "", so callers never receive null.
     */
    private String getRegStringValue(String skey, String vkey) {
        String vval = "";
        try {
            vval = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, skey, vkey);
        } catch (Exception ex) {
            vval = "";
        }
        if (vval == null || vval.trim().length() == 0) {
            vval = "";
        }
        return vval;
    }

    /**
     * Reads an integer value and renders it in decimal. Failure yields "" rather than "0", which
     * keeps an absent value distinguishable from a stored zero.
     */
    private String getRegIntValue(String skey, String vkey) {
        String vval = "";
        try {
            int ival = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, skey, vkey);
            vval = ival + "";
        } catch (Exception ex) {
            vval = "";

        }
        if (vval == null || vval.trim().length() == 0) {
            vval = "";
        }
        return vval;
    }

    /**
     * Enumerates every volume through FindFirstVolume and FindNextVolume. It emits "Disk
     * Info=path#~#totalMB#~#freeMB#~#usedMB#~#usedPercent" only for volumes that report a
     * non-empty file-system name. Exceptions are swallowed, and the lines collected so far are
     * returned.
     */
    private ArrayList getLocalVolumes() {
        ArrayList diskList = new ArrayList();
        try {
            int MAX_PATH = 255;
            double MB = 1024 * 1024;

            char[] volumeName = new char[MAX_PATH];
            WinNT.HANDLE vol = Kernel32.INSTANCE.FindFirstVolume(volumeName, MAX_PATH);
            if (vol == WinBase.INVALID_HANDLE_VALUE) {
                return diskList;
            }
            do {
                char[] nameBuffer = new char[MAX_PATH];
                char[] fsNameBuffer = new char[16];
                char[] pathNames = new char[MAX_PATH];
                IntByReference fileSystemFlags = new IntByReference();

                WinNT.LARGE_INTEGER lpFreeBytesAvailable = new WinNT.LARGE_INTEGER(0L);
                WinNT.LARGE_INTEGER lpTotalNumberOfBytes = new WinNT.LARGE_INTEGER(0L);
                WinNT.LARGE_INTEGER lpTotalNumberOfFreeBytes = new WinNT.LARGE_INTEGER(0L);

                // The buffer is NUL-padded. trim removes the trailing NULs because they sort below
                // the space character.
                String volume_name = new String(volumeName).trim();
                String vName = "";
                String fsName = "";

                String pathStr = "";
                Kernel32.INSTANCE.GetVolumeInformation(volume_name, nameBuffer, MAX_PATH, null, null, fileSystemFlags, fsNameBuffer, 16);
                int fsFlags = fileSystemFlags.getValue();

                // When the volume has no mount path the result is empty, and the volume name
                // itself is used as the path below.
                Kernel32.INSTANCE.GetVolumePathNamesForVolumeName(volume_name, pathNames, MAX_PATH, null);
                pathStr = new String(pathNames).trim();

                vName = new String(nameBuffer).trim();
                fsName = new String(fsNameBuffer).trim();
                if (pathStr == null || pathStr.trim().length() == 0) {
                    pathStr = volume_name;
                }
                if (fsName != null && fsName.trim().length() > 0) {

                    Kernel32.INSTANCE.GetDiskFreeSpaceEx(volume_name, lpFreeBytesAvailable, lpTotalNumberOfBytes, lpTotalNumberOfFreeBytes);

                    double totalBytes = lpTotalNumberOfBytes.getValue();
                    double totalFreeBytes = lpTotalNumberOfFreeBytes.getValue();
                    double used = 0;
                    double used_per = 0;
                    // This guard keeps used at 0 instead of negative if free space were ever
                    // reported above the total.
                    if (totalBytes >= totalFreeBytes) {
                        used = totalBytes - totalFreeBytes;
                    }

                    if (totalBytes > 0 && used > 0) {
                        // Example: a total of 1073741824 bytes (1024 MB) with 268435456 free (256
                        // MB) gives used 768 MB and used_per 75.0.
                        used_per = (used / totalBytes) * 100;
                    }
                    double total_MB = totalBytes / MB;
                    double used_MB = used / MB;
                    double free_MB = totalFreeBytes / MB;

                    // Clamps the percentage so it never exceeds 100.
                    if (used_per >= 100) {
                        used_per = 100;
                    }

                    String d_diskInfo = "Disk Info=" + pathStr + "#~#" + total_MB + "#~#" + free_MB + "#~#" + used_MB + "#~#" + used_per;
                    diskList.add(d_diskInfo);

                }
            } while (Kernel32.INSTANCE.FindNextVolume(vol, volumeName, MAX_PATH));
            // FindNextVolume returns false once no volumes remain, and the search handle is then
            // released.
            Kernel32.INSTANCE.FindVolumeClose(vol);
        } catch (Exception ex) {

        }
        return diskList;
    }

    /**
     * Manual run. Disk lines print twice, because getFxLogixInfo already includes them and
     * getLocalVolumes is then called again.
     */
    public static void main(String[] args) {
        FxLogixInfoDetails obj = new FxLogixInfoDetails();
        ArrayList ProfileList = obj.getFxLogixInfo();
        System.out.println("ProfileList " + ProfileList);
        ArrayList diskList = obj.getLocalVolumes();
        System.out.println("DiskList " + diskList);
    }
}
