/*
 * Runs one WMI query against the Citrix HDX namespace through WmiQueryHandler and turns each
 * returned row into a text line. The result is a two-element list: the lines first, then any
 * exception text. Both locking and refresh use the monitor of syncString. The finished list is
 * kept in static fields, so every call within the cache period returns that same list object,
 * failed runs included.
 */
import com.sun.jna.platform.win32.COM.WbemcliUtil;

import java.util.ArrayList;

/**
 * Singleton that reads the frame rate of each ICA/HDX session from the Thinwire virtual channel
 * (Root\Citrix\HDX, Citrix_VirtualChannel_Thinwire_Enum): one "sessionId;sessionKey;framesPerSecond"
 * line per session. Cached for 10 seconds.
 */
public class CitrixFrames {

	/**
	 * new String gives a distinct object, so no other code that locks on the interned literal
	 * "CitrixFrames" shares this monitor.
	 */
	public static String syncString = new String("CitrixFrames");
	private static CitrixFrames citrixFramesObj = null;

	/**
	 * WbemcliUtil.WmiQuery uses these constant names as the WMI property names, so they must match
	 * the class's properties exactly.
	 */
	private enum Citrix_VirtualChannel_Thinwire_Enum {
		SessionID, SessionKey, Component_Fps
	}

	private final WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Thinwire_Enum> thinwireEnumQuery = new WbemcliUtil.WmiQuery<Citrix_VirtualChannel_Thinwire_Enum>(
			"Citrix_VirtualChannel_Thinwire_Enum", Citrix_VirtualChannel_Thinwire_Enum.class);

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	/**
	 * lastRunTime starts at 0, so the first call always queries, even though this list is
	 * non-null.
	 */
	private static ArrayList lastResults = new ArrayList();

	private CitrixFrames() {
	}

	public static CitrixFrames getInstance() {
		if (citrixFramesObj == null) {
			synchronized (syncString) {
				if (citrixFramesObj == null)
					citrixFramesObj = new CitrixFrames();
			}
		}
		return citrixFramesObj;
	}

	public ArrayList getCitrixFramesData() {
		synchronized (syncString) {
			// Example: a refresh that ends at t=1000 and a call at t=9000 give 8000 < 10000, so
			// the cached list is returned as it is, not a copy.
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			// New lists on each refresh leave any list handed out earlier unchanged.
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			try {
				WmiQueryHandler wmiQueryHandler = new WmiQueryHandler();
				WbemcliUtil.WmiResult<Citrix_VirtualChannel_Thinwire_Enum> result = wmiQueryHandler
						.queryWMI("Root\\Citrix\\HDX", thinwireEnumQuery);
				int resultCount = 0;
				// A null result counts as zero rows, which yields an empty output list and no
				// error.
				if (result != null) {
					resultCount = result.getResultCount();
				}
				for (int i = 0; i < resultCount; i++) {
					int sessionId = WmiQueryHandler.getInt(result, Citrix_VirtualChannel_Thinwire_Enum.SessionID, i);
					String key = WmiQueryHandler.getString(result, Citrix_VirtualChannel_Thinwire_Enum.SessionKey, i);
					int fps = WmiQueryHandler.getInt(result, Citrix_VirtualChannel_Thinwire_Enum.Component_Fps, i);
					// Session 2 with key K at 24 frames per second becomes "2;K;24".
					outList.add(sessionId + ";" + key + ";" + fps);
				}
			} catch (Exception e) {
				// Rows read before the failure stay in the output list.
				errList.add(e.toString());
			}
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}
}
