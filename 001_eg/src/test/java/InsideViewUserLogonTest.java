import static org.junit.Assert.assertEquals;

import java.io.File;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InsideViewUserLogonTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Off UTC: a Z stamp is UTC, a stamp without Z is local time. */
	@Test
	public void eventDates()
	{
		TimeZone old = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try
		{
			InsideViewUserLogon l = new InsideViewUserLogon("");
			assertEquals(Instant.parse("2015-10-03T10:30:29.105Z").toEpochMilli(), l.cvtDateToLong("2015-10-03T10:30:29.1052345Z"));
			assertEquals(Instant.parse("2015-10-03T05:00:29.105Z").toEpochMilli(), l.cvtDateToLong("2015-10-03 10:30:29.105"));
		}
		finally
		{
			TimeZone.setDefault(old);
		}
	}

	/** A sibling such as DocumentsOld or Music2 is not walked. */
	@Test
	public void profileWalkSkipsSiblings() throws Exception
	{
		File root = tmp.newFolder("bob");
		new File(root, "Documents/sub").mkdirs();
		new File(root, "Documents/sub/a.txt").createNewFile();
		new File(root, "DocumentsOld").mkdir();
		new File(root, "DocumentsOld/b.txt").createNewFile();
		new File(root, "Music2").mkdir();
		new File(root, "Music2/c.txt").createNewFile();
		InsideViewUserLogon l = new InsideViewUserLogon("");
		l.listContents(root, "bob", root.getAbsolutePath());
		assertEquals(1, l.addProfDir.size());
		assertEquals((root.getAbsolutePath() + "/Documents/sub/a.txt#0").toLowerCase(), l.addProfDir.get(0));
	}
}
