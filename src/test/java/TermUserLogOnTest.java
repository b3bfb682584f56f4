import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TermUserLogOnTest
{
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

	/** The events of one query each keep their own Data fields, and an empty Data element leaves
	 *  its field null instead of dropping the query's events. */
	@Test
	public void eachEventKeepsItsOwnDataFields()
	{
		String event = "<Event><System><EventID>5017</EventID><EventRecordID>%d</EventRecordID></System>"
				+ "<EventData><Data Name='ErrorCode'>%s</Data></EventData></Event>";
		ArrayList out = new TermUserLogOn().getParsedGPLogOutput(new ArrayList(Arrays.asList(new String[] {
				String.format(event, 1, "5"), String.format(event, 2, "") })));
		assertEquals(2, out.size());
		assertEquals("5", ((String) out.get(0)).split("~!~")[14]);
		assertEquals("null", ((String) out.get(1)).split("~!~")[14]);
	}
}
