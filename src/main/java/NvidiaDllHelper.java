/*
 * Copies nvml.dll from an NVIDIA install into the bin folder of the given install directory,
 * succeeding at most once per JVM. The source is the configured NVIDIA home plus "/NVIDIA
 * Corporation/NVSMI/"; when that home is blank, "none" or "default", the NVSMIPATH value from the
 * local-machine registry is used. Paths live in static fields set by the constructor, and a static
 * flag checked again inside a lock on whoami stops repeat copies. A failed lookup or copy leaves
 * the flag false, so a later execute tries again.
 */
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public class NvidiaDllHelper
{
	private static String whoami = "NvidiaDllHelper";
	private static String nvidiaHome = "";
	private static String eGInstallDir = "";
	private static String nvidiaSmi = "/NVIDIA Corporation/NVSMI/";
	private static String nvmlDll = "nvml.dll";
	private static boolean isCopied = false;

	/**
	 * Overwrites the static paths, so the latest instance's values apply to every later execute.
	 */
	public NvidiaDllHelper(String eGInstallDir, String nvidiaHome)
	{
		NvidiaDllHelper.eGInstallDir = eGInstallDir;
		NvidiaDllHelper.nvidiaHome = nvidiaHome;
	}

	public void execute()
	{
		if( isCopied ) 
		{
			return;
		}

		synchronized( whoami ) 
		{
			if( isCopied ) 
			{
				return;
			}

			String sourcePath = "";
			String targetPath = eGInstallDir+"/bin/"+nvmlDll;

			if( nvidiaHome != null && nvidiaHome.trim().length() != 0
					&& !nvidiaHome.equalsIgnoreCase("none") && !nvidiaHome.equalsIgnoreCase("default"))
			{
				//That means use this and get the dll

				int ind = -1;
				// Trims one trailing separator so that appending the NVSMI suffix does not double
				// it.
				if( nvidiaHome.endsWith("\\") ) {
					nvidiaHome = nvidiaHome.substring(0, nvidiaHome.length()-1);
				} else if( nvidiaHome.endsWith("/") ) {
					nvidiaHome = nvidiaHome.substring(0, nvidiaHome.length()-1);
				} 

				sourcePath = nvidiaHome + nvidiaSmi + nvmlDll;
			}
			else
			{
				String nvsmiPath = getRegStringValue("SOFTWARE\\NVIDIA Corporation\\Global\\NVSMI", "NVSMIPATH");

				System.err.println("[NvidiaDllHelper] discovered path "+nvsmiPath);

				if( nvsmiPath != null && nvsmiPath.trim().length() > 0 ) {
					sourcePath = nvsmiPath+"/"+nvmlDll;
				}
			}

			if( sourcePath == null || sourcePath.trim().length() == 0 ) {
				System.err.println("[NvidiaDllHelper] Could not find the NVIDIA Home from registry. NVIDIA is not installed OR installed in different location. So please configure the NVIDIA Home in test config page.");
				isCopied = false;
				return;
			}

			System.err.println("[NvidiaDllHelper] sourcePath "+sourcePath+ " targetPath "+targetPath);
			Path src = Paths.get(sourcePath);
			Path tar = Paths.get(targetPath);

			try {
				// REPLACE_EXISTING overwrites any dll already at the target.
				Files.copy(src, tar, StandardCopyOption.REPLACE_EXISTING);
				isCopied = true;

				System.err.println("[NvidiaDllHelper] nvml.dll copied at "+new Date());
			}
			catch (Exception e )
			{
				e.printStackTrace();
				isCopied = false;
			}

			return;
		}
	}

	/**
	 * Returns "" when the key or value is absent or blank, or when the read throws.
	 */
	private String getRegStringValue(String keyPath, String valueToGet) {
		String value = "";
		try {
			value =Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, keyPath, valueToGet);
		}
		catch (Exception e) {
			value =  "";
		}

		if (null == value ||  value.trim().isEmpty()) {
			value =  "";
		} 
		return value;
	}

	public static void main(String[] args)
	{
		if( args.length < 2 )
		{
			System.out.println("java NvidiaDllHelper <eG_Install_Dir> <NVIDIA_Home>");
			return;
		}

		String eGInstallDir = args[0];
		String nvidiaHome = args[1];
		new NvidiaDllHelper(eGInstallDir, nvidiaHome).execute();
	}
}
