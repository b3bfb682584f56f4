import java.util.ArrayList;

/**
 * Horizon logon values read from the end of the logon log. Minimal first version.
 */
public class EgInsideViewLogReadBase
{
	private long readLen = 0;

	public EgInsideViewLogReadBase(long readLen)
	{
		this.readLen = readLen;
	}

	public ArrayList getUserLogOnValues()
	{
		return new ArrayList();
	}
}
