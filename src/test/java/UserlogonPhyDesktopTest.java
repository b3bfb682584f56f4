import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Runs with the tests' wevtutil.exe (src/test/windows), whose Group Policy log holds a
 * running logon of "pending" and a finished one (8001) of "finished".
 */
public class UserlogonPhyDesktopTest
{
	private static boolean hasLogonEvents(ArrayList lines)
	{
		for (int i = 0; i < lines.size(); i++)
			if (((String) lines.get(i)).startsWith("vmgtermlogonevent~!~"))
				return true;
		return false;
	}

	/** A logon still running is asked again on the next pass; a finished one is not. */
	@Test
	public void onlyAFinishedLogonIsMarkedCollected()
	{
		UserlogonPhyDesktop desktop = new UserlogonPhyDesktop();
		assertTrue(hasLogonEvents(desktop.getAllMeasures("pending")));
		assertTrue(hasLogonEvents(desktop.getAllMeasures("pending")));
		assertTrue(hasLogonEvents(desktop.getAllMeasures("finished")));
		assertEquals(0, desktop.getAllMeasures("finished").size());
	}
}
