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

}
