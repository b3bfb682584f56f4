import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

/**
 * pdh.dll binding for the formatted counter read, which jna-platform's Pdh does not declare.
 */
public interface CustomPdh extends StdCallLibrary
{
	CustomPdh INSTANCE = Native.load("Pdh", CustomPdh.class);

	int PdhGetFormattedCounterValue(Pointer hCounter, int dwFormat, WinDef.DWORDByReference lpdwType, Pointer pValue);

	/** PDH_FMT_COUNTERVALUE: a status word followed by the value union. */
	@Structure.FieldOrder({ "CStatus", "Value" })
	public static class PDH_FMT_COUNTERVALUE extends Structure
	{
		public int CStatus;
		public FMT_VALUE Value;

		public PDH_FMT_COUNTERVALUE()
		{
			super();
			Value.setType(double.class);
		}
	}

	public static class FMT_VALUE extends Union
	{
		public double doubleValue;
	}
}
