import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Applies an upgrade staged in <install dir>/upgrade/ through the egvm_win_*I.class helper that
 * lies at the install dir's root, with the eGVmAgent service stopped meanwhile. Its own lines go to
 * EgCheckVmAgent's error log; the helper writes its steps to logs/VmAutoUpgradelog.log.
 */
public class EgCheckUpgradeThread {
	private static String entity = "EgCheckUpgradeThread";
	private String eGInstallDir = "";
	private EgCheckVmAgent vmAgent = new EgCheckVmAgent();

	public EgCheckUpgradeThread(String installDir)
	{
		eGInstallDir = installDir;
	}

	public void checkUpgrade()
	{
		// The helper deletes its own class file when it is done, so a second run finds none.
		String helperName = null;
		File[] rootFiles = new File(eGInstallDir).listFiles();
		for(int i=0; rootFiles != null && i<rootFiles.length && helperName == null; i++){
			String name = rootFiles[i].getName();
			if(name.startsWith("egvm_win_") && name.endsWith("I.class") && rootFiles[i].isFile()){
				helperName = name.substring(0, name.length() - ".class".length());
			}
		}
		if(helperName == null){
			vmAgent.logToErrorFile("INFO", entity, "No upgrade helper in " + eGInstallDir + ", nothing to do");
			return;
		}

		UpgradeHelper helper = null;
		try
		{
			String dir = eGInstallDir.endsWith(File.separator) ? eGInstallDir : eGInstallDir + File.separator;
			URLClassLoader loader = new URLClassLoader(new URL[]{ new File(eGInstallDir).toURI().toURL() }, EgCheckUpgradeThread.class.getClassLoader());
			helper = (UpgradeHelper)loader.loadClass(helperName).getConstructor(new Class[]{ String.class }).newInstance(new Object[]{ dir });
		}
		catch(Throwable t)
		{
			vmAgent.logToErrorFile("ERROR", entity, "Cannot load upgrade helper " + helperName + ": " + t);
			return;
		}

		// Paths relative to the install dir, for example lib/egvmagent.jar.
		File upgradeDir = new File(eGInstallDir, "upgrade");
		ArrayList stagedFiles = new ArrayList();
		listStagedFiles(upgradeDir, "", stagedFiles);
		vmAgent.logToErrorFile("INFO", entity, "Upgrade helper " + helperName + ", staged files " + stagedFiles);

		runServiceCommand("stop");
		try
		{
			helper.preInstallProcessing();
			ArrayList copiedFiles = new ArrayList();
			for(int i=0; i<stagedFiles.size(); i++){
				String path = (String)stagedFiles.get(i);
				helper.filePreProcessing(path);
				if(copyFile(new File(upgradeDir, path), new File(eGInstallDir, path))){
					copiedFiles.add(path);
					vmAgent.logToErrorFile("INFO", entity, "Replaced " + path);
				}
				helper.filePostProcessing(path);
			}
			helper.postInstallProcessing();
			vmAgent.logToErrorFile("INFO", entity, "Upgrade by " + helperName + " applied");

			// Staged files that could not be copied stay for a manual fix.
			for(int i=0; i<copiedFiles.size(); i++){
				new File(upgradeDir, (String)copiedFiles.get(i)).delete();
			}
			deleteEmptyDirs(upgradeDir);
		}
		catch(Throwable t)
		{
			vmAgent.logToErrorFile("ERROR", entity, "Upgrade by " + helperName + " failed: " + t);
		}
		runServiceCommand("start");
	}

	private void listStagedFiles(File dir, String prefix, ArrayList paths)
	{
		File[] files = dir.listFiles();
		for(int i=0; files != null && i<files.length; i++){
			if(files[i].isDirectory()){
				listStagedFiles(files[i], prefix + files[i].getName() + File.separator, paths);
			}else{
				paths.add(prefix + files[i].getName());
			}
		}
	}

	private boolean copyFile(File source, File target)
	{
		FileInputStream in = null;
		FileOutputStream out = null;
		try
		{
			target.getParentFile().mkdirs();
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			byte[] buf = new byte[1024];
			int len = 0;
			while((len = in.read(buf, 0, buf.length)) != -1){
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			return true;
		}
		catch(Exception e)
		{
			vmAgent.logToErrorFile("ERROR", entity, "Cannot copy " + source + " to " + target + ": " + e);
			try{
				if(out != null)
					out.close();
				if(in != null)
					in.close();
			}catch(Exception exp){
			}
		}
		return false;
	}

	private void deleteEmptyDirs(File dir)
	{
		File[] files = dir.listFiles();
		for(int i=0; files != null && i<files.length; i++){
			if(files[i].isDirectory())
				deleteEmptyDirs(files[i]);
		}
		// Fails, and keeps the directory, while a file is left in it.
		dir.delete();
	}

	/**
	 * Runs "net stop" or "net start" on eGVmAgent as EgCheckVmAgent does; any stdout counts as
	 * success, otherwise stderr is logged as the reason.
	 */
	private void runServiceCommand(String action)
	{
		ArrayList execOutputLines = EgUtilities.createInstance().getExecOutputLines("cmd.exe /c net " + action + " eGVmAgent");
		if(execOutputLines == null || execOutputLines.size() < 2){
			vmAgent.logToErrorFile("ERROR", entity, "Failed to " + action + " eGVmAgent...");
			return;
		}
		ArrayList list = (ArrayList)execOutputLines.get(0);
		if(list.size() > 0){
			vmAgent.logToErrorFile("INFO", entity, "net " + action + " eGVmAgent: " + list);
		}else{
			vmAgent.logToErrorFile("ERROR", entity, "eGVmAgent Failed to " + action + ",Reason is " + execOutputLines.get(1));
		}
	}
}
