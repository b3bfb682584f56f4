import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.W32ServiceManager;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.Winsvc;

import java.util.ArrayList;

/**
 * In-process collector behind the "vmgwinservicetest" key: every Win32 service of the service
 * control manager, one "serviceName=STATE#START_TYPE#displayName" line each, with the state and
 * start type named as "sc" names them (start type from the service's "Start" registry value;
 * empty when it cannot be read). Cached for 10 seconds; a failed enumeration gives empty output.
 */
public class WindowsServices {

	public static String syncString = new String("WindowsServices");

	private static WindowsServices windowsServicesObj = null;
	// names of the SERVICE_* state values 1 to 7
	private static String[] states = { "", "STOPPED", "START_PENDING", "STOP_PENDING", "RUNNING", "CONTINUE_PENDING", "PAUSE_PENDING",
			"PAUSED" };
	// names of the SERVICE_*_START values 0 to 4
	private static String[] startTypes = { "BOOT_START", "SYSTEM_START", "AUTO_START", "DEMAND_START", "DISABLED" };
	private static String servicesKey = "SYSTEM\\CurrentControlSet\\Services\\";

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private WindowsServices() {
	}

	public static WindowsServices getInstance() {
		if (windowsServicesObj == null) {
			synchronized (syncString) {
				if (windowsServicesObj == null) {
					windowsServicesObj = new WindowsServices();
				}
			}
		}
		return windowsServicesObj;
	}

	public ArrayList getWindowsServicesData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			ArrayList outputList = new ArrayList();
			ArrayList outList = new ArrayList();
			ArrayList errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);
			W32ServiceManager serviceManager = null;
			try {
				serviceManager = new W32ServiceManager(Winsvc.SC_MANAGER_CONNECT | Winsvc.SC_MANAGER_ENUMERATE_SERVICE);
				Winsvc.ENUM_SERVICE_STATUS_PROCESS[] services = serviceManager.enumServicesStatusExProcess(WinNT.SERVICE_WIN32,
						Winsvc.SERVICE_STATE_ALL, null);
				for (int i = 0; i < services.length; i++) {
					int state = services[i].ServiceStatusProcess.dwCurrentState;
					String stateName = (state > 0 && state < states.length) ? states[state] : "" + state;
					outList.add(services[i].lpServiceName + "=" + stateName + "#" + getStartType(services[i].lpServiceName) + "#"
							+ services[i].lpDisplayName);
				}
			} catch (Exception ex) {
				System.out.println("[WindowsServices] services not read: " + ex);
			} finally {
				if (serviceManager != null) {
					try {
						serviceManager.close();
					} catch (Exception ignore) {
					}
				}
			}
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	private String getStartType(String serviceName) {
		try {
			int startType = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, servicesKey + serviceName, "Start");
			return (startType >= 0 && startType < startTypes.length) ? startTypes[startType] : "" + startType;
		} catch (Exception ex) {
			return "";
		}
	}
}
