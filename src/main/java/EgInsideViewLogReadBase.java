import com.egurkha.util.LogFileReader;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the Horizon logon values from the end of the Horizon Logon Monitor log
 * (%ProgramData%\VMware\VMware Logon Monitor\Logs\vmlm.txt): at most readLen bytes from the end
 * of the file, keeping the logon summary lines ("[LogonMonitor::LogSummary...] name: value") as
 * they are, oldest first.
 */
public class EgInsideViewLogReadBase
{
	private static final String SUMMARY_TAG = "[LogonMonitor::LogSummary";

	private long readLen = 0;
	File logFile = null;

	public EgInsideViewLogReadBase(long readLen)
	{
		this.readLen = readLen;
		String programData = System.getenv("ProgramData");
		if (programData == null || programData.trim().length() == 0)
		{
			programData = "C:\\ProgramData";
		}
		logFile = new File(programData, "VMware\\VMware Logon Monitor\\Logs\\vmlm.txt");
	}

	/**
	 * [summary lines, []], or an empty list when the log is missing, unreadable or has no summary
	 * in the part read.
	 */
	public ArrayList getUserLogOnValues()
	{
		ArrayList outputList = new ArrayList();
		ArrayList outList = new ArrayList();
		try
		{
			if (!logFile.isFile())
			{
				return outputList;
			}
			long start = Math.max(0, logFile.length() - readLen);
			// One byte before the window tells whether the window starts at a line start.
			ArrayList lines = new LogFileReader(logFile.getPath(), Math.max(0, start - 1), "UTF-8").readAllLines();
			// From inside the file, line 0 is the part line (or "") before the window's first line.
			for (int i = (start > 0 ? 1 : 0); i < lines.size(); i++)
			{
				String line = (String) lines.get(i);
				if (line.indexOf(SUMMARY_TAG) >= 0)
				{
					outList.add(line.trim());
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("[EgInsideViewLogReadBase] reading " + logFile + " failed: " + ex);
			return outputList;
		}
		if (outList.size() > 0)
		{
			outputList.add(outList);
			outputList.add(new ArrayList());
		}
		return outputList;
	}
}
