import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.COM.WbemcliUtil;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

/**
 * Runs a WbemcliUtil WMI query in the namespace it is given (e.g. Root\Citrix\HDX) on the
 * calling thread, with COM set up for that thread and a timeout, and reads result values as
 * String, int or boolean. Any failure gives a null result.
 */
public class WmiQueryHandler
{
	private static int wmiTimeout = 15000;
	private static boolean securityInitialized = false;

	public WmiQueryHandler()
	{
	}

	public <T extends Enum<T>> WbemcliUtil.WmiResult<T> queryWMI(String namespace, WbemcliUtil.WmiQuery<T> query)
	{
		boolean comInit = false;
		try
		{
			WinNT.HRESULT hr = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED);
			// S_OK and S_FALSE must be balanced by CoUninitialize; RPC_E_CHANGED_MODE means the
			// thread already has COM in the other model, which WMI also works with.
			comInit = COMUtils.SUCCEEDED(hr);
			if (!comInit && hr.intValue() != WinError.RPC_E_CHANGED_MODE)
			{
				return null;
			}
			initSecurity();
			WbemcliUtil.WmiQuery<T> nsQuery = new WbemcliUtil.WmiQuery<T>(namespace, query.getWmiClassName(), query.getPropertyEnum());
			return nsQuery.execute(wmiTimeout);
		}
		catch (Exception ex)
		{
			System.out.println("[WmiQueryHandler] query of " + namespace + " failed: " + ex);
			return null;
		}
		catch (LinkageError err)
		{
			System.out.println("[WmiQueryHandler] query of " + namespace + " failed: " + err);
			return null;
		}
		finally
		{
			if (comInit)
			{
				Ole32.INSTANCE.CoUninitialize();
			}
		}
	}

	/**
	 * Process-wide COM security, set once; RPC_E_TOO_LATE means the process already set it.
	 */
	private static synchronized void initSecurity()
	{
		if (securityInitialized)
		{
			return;
		}
		WinNT.HRESULT hr = Ole32.INSTANCE.CoInitializeSecurity(null, -1, null, null, Ole32.RPC_C_AUTHN_LEVEL_DEFAULT,
				Ole32.RPC_C_IMP_LEVEL_IMPERSONATE, null, Ole32.EOAC_NONE, null);
		if (COMUtils.SUCCEEDED(hr) || hr.intValue() == WinError.RPC_E_TOO_LATE)
		{
			securityInitialized = true;
		}
	}

	/**
	 * The value as text; "" when it is empty (VT_NULL/VT_EMPTY).
	 */
	public static <T extends Enum<T>> String getString(WbemcliUtil.WmiResult<T> result, T property, int index)
	{
		Object value = result.getValue(property, index);
		if (value == null)
		{
			return "";
		}
		return value.toString();
	}

	/**
	 * uint32/sint32 arrive as Integer, uint16 as Short, uint8 as Byte, uint64 as a numeric String
	 * and boolean as Boolean (true is 1); empty or unparsable values are 0.
	 */
	public static <T extends Enum<T>> int getInt(WbemcliUtil.WmiResult<T> result, T property, int index)
	{
		Object value = result.getValue(property, index);
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		if (value instanceof String)
		{
			try
			{
				return (int) Long.parseLong(((String) value).trim());
			}
			catch (NumberFormatException ex)
			{
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Boolean values as they are; an empty value is false.
	 */
	public static <T extends Enum<T>> boolean getBoolean(WbemcliUtil.WmiResult<T> result, T property, int index)
	{
		Object value = result.getValue(property, index);
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue();
		}
		return false;
	}
}
