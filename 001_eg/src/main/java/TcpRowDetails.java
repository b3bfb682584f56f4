import java.util.ArrayList;

/**
 * TCP connections of this machine. Minimal first version.
 */
public class TcpRowDetails
{
	public static ArrayList getTcpConnections()
	{
		return new ArrayList();
	}
}
