/*
 * Runs one command on its own thread, started by the constructor, so callers can poll isDone and
 * then read getOutput. Names containing .vbs run under cscript from installHome/bin; other .exe
 * names, except one excluded by name, run directly from installHome/bin; everything else goes
 * through cmd.exe /c.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

public class EgInsideViewPushThread extends Thread
{
	private String cmd = "";
	private String installHome = "";
	private ArrayList outList = null;
	
	/**
	 * Volatile, so a thread that sees it true also sees outList. It is set even when the command
	 * throws, in which case outList stays null.
	 */
	private volatile boolean _isDone = false;
	private boolean _isThreadStarted = false;
	
	public long startTime = System.currentTimeMillis();
	
	public EgInsideViewPushThread(String installHome,String cmd) 
	{
		this.installHome = installHome;
		this.cmd = cmd;
		start();		
	}
	
	public void run()
	{
		_isThreadStarted = true;
		startTime = System.currentTimeMillis();
		try
		{
			String prefix = "cmd.exe /c ";
			String fullCommand = "";
			// indexOf(...) > 0 needs the extension after the first character, so a command
			// starting with '.vbs' falls through to cmd.exe.
			if(cmd.indexOf(".vbs") > 0)
				fullCommand = "cscript.exe  /nologo " + installHome + "/bin/"+cmd;
			else if(cmd.indexOf(".exe") > 0 && cmd.indexOf("nvidia-smi.exe") <= 0)
				fullCommand = installHome + "/bin/"+cmd;
			else
				fullCommand = prefix + cmd;
			
			EgUtilities utilities = EgUtilities.createInstance();	
			
	        outList = utilities.getExecOutputLines( fullCommand);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		_isDone = true;
	}
		
	public boolean isDone()
	{
		return _isDone;
	}
	
	public boolean isThreadStarted()
	{
		return _isThreadStarted;
	}
	
	public String getCommand()
	{
		return cmd;
	}
	
	public ArrayList getOutput()
	{
		return outList;
	}
	
	public static void main(String a[]) {
		new 	EgInsideViewPushThread(a[0],a[1]);
	}	
}
