import com.sun.jna.platform.win32.COM.WbemcliUtil;

/**
 * Runs WMI queries in a given namespace. Minimal first version.
 */
public class WmiQueryHandler
{
	public WmiQueryHandler()
	{
	}

	public <T extends Enum<T>> WbemcliUtil.WmiResult<T> queryWMI(String namespace, WbemcliUtil.WmiQuery<T> query)
	{
		return null;
	}

	public static <T extends Enum<T>> String getString(WbemcliUtil.WmiResult<T> result, T property, int index)
	{
		return "";
	}

	public static <T extends Enum<T>> int getInt(WbemcliUtil.WmiResult<T> result, T property, int index)
	{
		return 0;
	}

	public static <T extends Enum<T>> boolean getBoolean(WbemcliUtil.WmiResult<T> result, T property, int index)
	{
		return false;
	}
}
