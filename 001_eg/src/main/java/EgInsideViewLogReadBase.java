import java.io.File;
import java.io.RandomAccessFile;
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
		RandomAccessFile file = null;
		try
		{
			if (!logFile.isFile())
			{
				return outputList;
			}
			file = new RandomAccessFile(logFile, "r");
			long length = file.length();
			long start = Math.max(0, length - readLen);
			// One byte before the window tells whether the window starts at a line start.
			long from = Math.max(0, start - 1);
			byte data[] = new byte[(int) (length - from)];
			file.seek(from);
			file.readFully(data);
			String text = new String(data, "UTF-8");
			String lines[] = text.split("\r?\n");
			// From inside the file, lines[0] is the part line (or "") before the window's first line.
			for (int i = (start > 0 ? 1 : 0); i < lines.length; i++)
			{
				if (lines[i].indexOf(SUMMARY_TAG) >= 0)
				{
					outList.add(lines[i].trim());
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("[EgInsideViewLogReadBase] reading " + logFile + " failed: " + ex);
			return outputList;
		}
		finally
		{
			try
			{
				if (file != null)
					file.close();
			}
			catch (Exception ignore)
			{
			}
		}
		if (outList.size() > 0)
		{
			outputList.add(outList);
			outputList.add(new ArrayList());
		}
		return outputList;
	}
}
