import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TermUserLogOnTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** GPOs without an ID or a name are skipped and leave no empty "~$~" pair. */
	@Test
	public void gpoListSkipsIncompleteGpos()
	{
		String gpo = "&lt;GPO ID=\"{A}\"&gt;&lt;Name&gt;Default&lt;/Name&gt;&lt;/GPO&gt;"
				+ "&lt;GPO&gt;&lt;Name&gt;NoId&lt;/Name&gt;&lt;/GPO&gt;"
				+ "&lt;GPO ID=\"{C}\"&gt;&lt;Name&gt;Sales&lt;/Name&gt;&lt;/GPO&gt;"
				+ "&lt;GPO ID=\"{D}\"&gt;&lt;/GPO&gt;";
		String event = "<Event><System><EventID>5312</EventID><EventRecordID>7</EventRecordID>"
				+ "<TimeCreated SystemTime='2019-10-10T09:04:59.235Z'/></System>"
				+ "<EventData><Data Name='GPOInfoList'>" + gpo + "</Data></EventData></Event>";
		ArrayList out = new TermUserLogOn().getParsedGPLogOutput(new ArrayList(Arrays.asList(new String[] { event })));
		String line = (String) out.get(0);
		assertEquals("{A}~#~Default~$~{C}~#~Sales", line.substring(line.lastIndexOf("~!~") + 3));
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
		TermUserLogOn t = new TermUserLogOn();
		t.listContents(root, "bob", root.getAbsolutePath());
		assertEquals(1, t.addProfDir.size());
		assertEquals((root.getAbsolutePath() + "/Documents/sub/a.txt#0").toLowerCase(), t.addProfDir.get(0));
	}
}
