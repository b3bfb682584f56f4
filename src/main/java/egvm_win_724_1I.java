/*
 * Supplies the upgrade hooks for a Windows agent install, with every path built from the install
 * directory given to the constructor. Before a file is replaced, filePreProcessing stops running
 * helper executables and copies egvmagent.jar to egvmagent_old.jar and to a backup. After the new
 * jar is written, filePostProcessing merges selected entries of the old jar into it.
 * postInstallProcessing then copies the 32-bit or 64-bit lib and bin files, removes both
 * architecture folders, rewrites several batch scripts and runs scripts. All steps write to one
 * log file, which is rolled over at 1,000,000 bytes.
 */
import com.eg.EgInstallInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class egvm_win_724_1I implements UpgradeHelper {

	/**
	 * Log file path, built once in the constructor as installDir + "logs" + separator +
	 * "VmAutoUpgradelog.log".
	 */
	private String egAgentAutoUpgradeOut = null;
	public static final String fileSeparator = System.getProperty("file.separator");
	/**
	 * Joined directly to names such as "lib" and "logs", so it must end with a separator:
	 * "C:\\A\\" gives "C:\\A\\lib\\egvmagent.jar".
	 */
	private String egInstallDir = null;
	/**
	 * Picks the merge rule in updateEgAgentJar: true keeps only old entries ending in "_ex.class",
	 * false keeps old entries whose names the new jar lacks.
	 */
	private boolean isItAFullPackage = false;

	public egvm_win_724_1I(String installDir) {
		super();
		egInstallDir = installDir ;
		egAgentAutoUpgradeOut =  egInstallDir+"logs"+fileSeparator+"VmAutoUpgradelog.log";
	}

	public void preInstallProcessing() {
	}

	/**
	 * Only the base name of the relative path is compared, so "lib\\XdPing.exe" and "XdPing.exe"
	 * are handled the same way.
	 */
	public void filePreProcessing(String filename) {
		String sFile = (new File(egInstallDir + filename)).getName();
		if(          sFile.equals("BrowserUtil.exe")
					|| sFile.equals("AppLaunch.exe")
					|| sFile.equals("CtxDirectorDynData.exe")
					|| sFile.equals("CtxDirectorStaData.exe")
					|| sFile.equals("InSessionHelper.exe")
					|| sFile.equals("ProcessStarter.exe")
					|| sFile.equals("AppPid.exe")
					|| sFile.equals("XdPing.exe")
					){
			// Stops every running instance of the helper and closes its file handles through
			// getPid, taskkill and handle.exe.
			killProcesses(sFile);
		}
		// Both copies must exist before the new jar overwrites egvmagent.jar, because
		// updateEgAgentJar reads egvmagent_old.jar afterwards and returns false if it is missing.
		if(sFile.equals("egvmagent.jar")){
			saveExistingAgentJar();
			saveExistingAgentJarVersion();
		}
	}

	/**
	 * Runs after the new egvmagent.jar is in place, so the merge reads the new jar as
	 * egvmagent.jar and the previous one as egvmagent_old.jar.
	 */
	public void filePostProcessing(String filename) {
		String sFile = (new File(egInstallDir + filename)).getName();
		if(sFile.equals("egvmagent.jar")) {
			updateEgAgentJar();
		}
	}

	/**
	 * Copies egvmagent.jar byte by byte into egvmagent_jar_eGVmAgent_backup and returns true on
	 * success; a failure is only printed to the console and gives false.
	 */
	private boolean saveExistingAgentJarVersion() {
			String agentJarPath = egInstallDir+"lib"+fileSeparator+"egvmagent.jar";
			String backupPath = egInstallDir+"lib"+fileSeparator+"egvmagent_jar_eGVmAgent_backup";

			FileInputStream filein = null;
			FileOutputStream       fileout = null;
			String str = null;
			int lengthBytesRead = 0;
			try{
				filein = new FileInputStream(agentJarPath);
				File file = new File(backupPath);
				try{
					if(file.exists()){
						file.delete();
					}
				} catch(Exception e){
					System.out.println(e.toString());
				}
				fileout = new FileOutputStream(backupPath);
				int data;
				// read() returns -1 only at end of file, so every byte is copied, one unbuffered
				// call per byte.
				while( (data=filein.read()) != -1){
					fileout.write(data);
				}
				fileout.close();
				filein.close();
				return true;
			}catch(Exception e){
				e.printStackTrace();
				try{
					if(fileout != null)
						fileout.close();
					if(filein != null)
						filein.close();
				}catch(Exception exp){
				}
			}
			return false;
	}
	/**
	 * Same copy as the backup, but into egvmagent_old.jar, the file the merge depends on; a
	 * failure here is written to the upgrade log.
	 */
	private boolean saveExistingAgentJar() {
			String agentJarPath = egInstallDir+"lib"+fileSeparator+"egvmagent.jar";
			String oldJarPath = egInstallDir+"lib"+fileSeparator+"egvmagent_old.jar";

			FileInputStream filein = null;
			FileOutputStream       fileout = null;
			String str = null;
			int lengthBytesRead = 0;
			try{
				filein = new FileInputStream(agentJarPath);
				File file = new File(oldJarPath);
				try{
					if(file.exists()){
						file.delete();
					}
				} catch(Exception e){
					System.out.println(e.toString());
				}
				fileout = new FileOutputStream(oldJarPath);
				int data;
				while( (data=filein.read()) != -1){
					fileout.write(data);
				}
				fileout.close();
				filein.close();
				return true;
			}catch(Exception e){
				e.printStackTrace();
				try{
					if(fileout != null)
						fileout.close();
					if(filein != null)
						filein.close();
				}catch(Exception exp){
				}
				this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:saveExistingAgentJar()","      Could not rename the existing egvmagent.jar");
				this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:saveExistingAgentJar()","All IC tests will be lost ");
			}
			return false;
}

	/**
	 * Builds egvmagent_tmp.jar from the new jar's manifest, then the chosen old entries, then
	 * every entry of the new jar, and copies it over egvmagent.jar. Example with the flag false:
	 * old {a.class, b.class} and new {a.class, c.class} give tmp {b.class, a.class, c.class}.
	 * Returns false when egvmagent_old.jar is missing or any step throws.
	 */
	private boolean updateEgAgentJar() {
			try{
				File tmpFile = null;
				tmpFile = new File(egInstallDir+"lib"+fileSeparator+"egvmagent_tmp.jar");
				// Only ensures the file exists; the FileOutputStream opened on it later truncates
				// any earlier content.
				if (!tmpFile.exists())
					tmpFile.createNewFile();

				File oldJar = null;
				oldJar = new File(egInstallDir+"lib"+fileSeparator+"egvmagent_old.jar");
				if (!oldJar.exists()) {
					this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:updateEgAgentJar()","  egvmagent_old.jar does not exist");
					return false;
				}

				JarInputStream jarInput
					= new JarInputStream(new FileInputStream(egInstallDir+"lib"+
fileSeparator+
"egvmagent.jar"));
				// collect the entry names of the new egvmagent.jar
				Hashtable newAgentJarClsNames = new Hashtable();
				JarEntry entry = null;
				// JarInputStream reads the manifest itself and does not return it as an entry, so
				// the names here are the jar's other entries.
				while ( (entry = jarInput.getNextJarEntry()) != null) {
					String thisName = entry.getName();
					newAgentJarClsNames.put( thisName, thisName);
					// to the next entry
					jarInput.closeEntry();
				}
				// The manifest goes to the JarOutputStream constructor, which writes it first; an
				// empty Manifest is used when the new jar has none.
				Manifest newJarManifest = jarInput.getManifest() != null ? jarInput.getManifest() : new Manifest();
				jarInput.close();

				jarInput
					= new JarInputStream(new FileInputStream(egInstallDir+"lib"+
fileSeparator+
"egvmagent_old.jar"));


				JarOutputStream jarOutput
					= new JarOutputStream(new FileOutputStream(egInstallDir+"lib"+
fileSeparator+
"egvmagent_tmp.jar"), newJarManifest);
				// copy the entries of the old jar that the new jar does not have
				while ( (entry = jarInput.getNextJarEntry()) != null) {
					String qualifiedName = entry.getName();
					// With the flag false, only names missing from the new jar are copied, so no
					// name is written twice. With the flag true, an "_ex.class" name present in
					// both jars would be written twice, JarOutputStream rejects the duplicate with
					// a ZipException, and the method returns false.
					if ( (isItAFullPackage && qualifiedName.endsWith("_ex.class"))
						|| (!isItAFullPackage &&
						(newAgentJarClsNames.get(qualifiedName) == null)
						)
					){
						jarOutput.putNextEntry(new JarEntry(qualifiedName));

						// copy the bytes of the entry
						byte[] buf = new byte[1024];
						int len = 0;
						// On a JarInputStream, read returns -1 at the end of the current entry, so
						// this copies exactly one entry in 1024-byte chunks.
						while( (len = jarInput.read(buf, 0, buf.length)) != -1 ) {
							jarOutput.write(buf, 0, len);
						}
						jarInput.closeEntry();
						jarOutput.closeEntry();
					}
				}
				jarInput.close();

				File egAgentJar = new File(egInstallDir+"lib"+fileSeparator+"egvmagent.jar");
				jarInput
					= new JarInputStream(new FileInputStream(egInstallDir+"lib"+
fileSeparator+
"egvmagent.jar"));
			// Every entry of the new jar is appended after the kept old ones, so new classes
			// replace old ones of the same name.
			while ( (entry = jarInput.getNextJarEntry()) != null) {
					String qualifiedName = entry.getName();
				jarOutput.putNextEntry(new JarEntry(qualifiedName));

						// copy the bytes of the entry
						byte[] buf = new byte[1024];
						int len = 0;
						while( (len = jarInput.read(buf, 0, buf.length)) != -1 ) {
							jarOutput.write(buf, 0, len);
						}
						jarInput.closeEntry();
						jarOutput.closeEntry();
				}
				jarInput.close();

				//close and flush the opened (modified) file
				jarOutput.close();

				// The log line shows whether the delete succeeded, as true or false.
				this.writeToAgentAutoUpgradeLog("","","deleting egvmagent_old.jar file....." +oldJar.delete());

					FileInputStream filein = null;
					FileOutputStream       fileout = null;
					String str = null;
					int lengthBytesRead = 0;
					try{
						// The old egvmagent.jar is deleted first, then the temp jar is copied onto
						// it byte by byte; the temp file is removed only after the copy succeeds.
						filein  = new FileInputStream(tmpFile.toString());
						File file = new File(egAgentJar.toString());
						try{
							if(file.exists()){
								file.delete();
							}
						} catch(Exception e){
							System.out.println(e.toString());
						}

						fileout = new FileOutputStream(egAgentJar);
						int data;
						// read the input file and write to the out.
						while( (data=filein.read()) != -1){
							fileout.write(data);
						}
						fileout.close();
						filein.close();
						if(tmpFile.exists())
							tmpFile.delete();
					    return true;
					}catch(Exception e){
						e.printStackTrace();
						try{
							if(fileout != null)
								fileout.close();
							if(filein != null)
								filein.close();
						}catch(Exception exp){
						}
						// On failure the temp jar is left in lib, so the log names it for a manual
						// copy.
						this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:updateEgAgentJar()","Could not rename existing "+tmpFile);
						this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:updateEgAgentJar()","Please manually update the file "+tmpFile);
						return false;
					}
			} catch(InterruptedIOException iioe){
				this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:updateEgAgentJar()",iioe.toString());
				return false;
			} catch(FileNotFoundException fnfe){
				this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:updateEgAgentJar()",fnfe.toString());
				return false;
			} catch(IOException ioe){
				this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:updateEgAgentJar()",ioe.toString());
				return false;
			} catch (Exception e){
				this.writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:updateEgAgentJar()",e.toString());
				return false;
			}

	}


	/**
	 * Appends one line, "level prefixmessage", to the log file; ("ERROR", "x()", "msg") gives
	 * "ERROR x()msg". Once the file reaches 1,000,000 bytes it is passed to
	 * EgInstallInfo.fileRename with ".1" added to its name before writing. If the file cannot be
	 * opened, the message is dropped after a stderr note.
	 */
	private synchronized void writeToAgentAutoUpgradeLog(String level , String prefix, String message) {

		PrintWriter outfile = null;
		File file = new File(egAgentAutoUpgradeOut);
		//if file size greater than 1 MB rename to file_name.1 and open a new log file.
		if (file.exists() && file.length() >= 1000000)
			EgInstallInfo.fileRename(egAgentAutoUpgradeOut, egAgentAutoUpgradeOut +".1");

		try {
			outfile = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		} catch (Exception e) {
			System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
			return;
		}
		// prefix and message are joined with no separator between them.
		outfile.println(new String(level
			 + " " + prefix
			 + message));
		outfile.close();
	}

	/**
	 * Runtime.exec splits the string on whitespace; the call waits for the process to exit without
	 * reading its output and logs any non-zero exit value.
	 */
	private void executeCommand(String command) {
		try{
			Process execProcess = Runtime.getRuntime().exec(command);
			execProcess.waitFor();
			if(execProcess.exitValue() != 0){
				writeToAgentAutoUpgradeLog("", "", "Unable to execute the command "+command);
				return;
			}
		}catch(IOException ioe){
			writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:executeCommand()",ioe.toString());
			return;
		}catch (InterruptedException ie){
			writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:executeCommand()",ie.toString());
			return;
		}catch(Exception e){
			writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:executeCommand()", e.toString());
			return;
		}
	}

	/**
	 * Starts the command and returns at once, without waiting; only a failure to launch is logged.
	 */
	private void executeCommand1(String command) {
		try{
			Process execProcess = Runtime.getRuntime().exec(command);
		}catch(Exception e){
			writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:executeCommand()", e.toString());
		}
	}

	public void postInstallProcessing() {
		String os = getOSInfo();
		String sourceDir = "";
		String Line = "";
		writeToAgentAutoUpgradeLog("INFO", "OS is ", os);
		// getOSInfo returns only "64bit" or "32bit"; the matching lib and bin subfolders are
		// copied up one level, overwriting files with the same names.
		if(os != null && os.equalsIgnoreCase("64bit")){
			sourceDir = egInstallDir + fileSeparator + "lib" + fileSeparator + "64bit";
			this.copyFiles(sourceDir, egInstallDir + fileSeparator + "lib" );
			sourceDir = egInstallDir + fileSeparator + "bin" + fileSeparator + "64bit";
			this.copyFiles(sourceDir, egInstallDir + fileSeparator + "bin" );
		} else {
				sourceDir = egInstallDir + fileSeparator + "lib" + fileSeparator + "32bit";
				this.copyFiles(sourceDir, egInstallDir + fileSeparator + "lib" );
				sourceDir = egInstallDir + fileSeparator + "bin" + fileSeparator + "32bit";
				this.copyFiles(sourceDir, egInstallDir + fileSeparator + "bin" );
		}
		// Both architecture folders are deleted after the copy, so only the chosen set remains in
		// lib and bin.
		String dirPath = egInstallDir + fileSeparator + "lib" + fileSeparator + "64bit";
		File fileN = new File(dirPath);
		if (fileN.exists())
		    deleteDir(fileN);
		dirPath = egInstallDir + fileSeparator + "bin" + fileSeparator + "64bit";
		fileN = new File(dirPath);
		if (fileN.exists())
		    deleteDir(fileN);
		dirPath = egInstallDir + fileSeparator + "lib" + fileSeparator + "32bit";
		fileN = new File(dirPath);
		if (fileN.exists())
		    deleteDir(fileN);
		dirPath = egInstallDir + fileSeparator + "bin" + fileSeparator + "32bit";
		fileN = new File(dirPath);
		if (fileN.exists())
		    deleteDir(fileN);
		ArrayList arraylist = null;
		// Replaces the first "C:\\eGVmAgent" on each line with the install dir minus a trailing
		// backslash: with installDir "D:\\A\\", "x C:\\eGVmAgent\\lib" becomes "x D:\\A\\lib".
		String filePath = egInstallDir+"/lib/VmAgentPermission.bat";
		File f = new File(filePath);
		if(f.exists()){
			arraylist = readFile(filePath);
			ArrayList newArrayList = new ArrayList();
			if(arraylist != null && arraylist.size()>0) {
				String installDir = egInstallDir;
				if (egInstallDir != null && egInstallDir.endsWith("\\"))
					installDir = egInstallDir.substring(0,egInstallDir.length()-1);
				for(int i=0;i<arraylist.size();i++) {
					Line = (String)arraylist.get(i);
					if (Line != null && Line.length()>0) {
						if(Line.indexOf("C:\\eGVmAgent")>-1)
							Line = Line.substring(0,Line.indexOf("C:\\eGVmAgent")) + installDir + Line.substring(Line.indexOf("C:\\eGVmAgent")+"C:\\eGVmAgent".length());
						newArrayList.add(Line);
					}
				}
			}
			writeToAgentAutoUpgradeLog("", "writeToAgentAutoUpgradeLog", newArrayList.toString());
			// The rewritten script is run through cmd.exe and its standard output is logged; store
			// writes nothing when the list is empty.
			store(egInstallDir+"/lib/VmAgentPermission.bat",newArrayList);
			writeToAgentAutoUpgradeLog("Upgrade", "egvm_win_719_6I :postInstallProcessing()", (getCommandOutputLines("cmd.exe /c "+egInstallDir+"/lib/VmAgentPermission.bat")).toString());
		} else{
			writeToAgentAutoUpgradeLog("", "writeToAgentAutoUpgradeLog","VmAgentPermission.bat does not exists");
		}
		File fVm = new File(egInstallDir+"VMAgent_Manifest.xml");
		File f1 = new File(egInstallDir+"lib\\vm-jsn_old.exe");
		// When vm-jsn_old.exe cannot be deleted, icacls turns off inherited permissions on it and
		// grants read and execute to the given SID.
		if(f1.exists()){
			if( !f1.delete()) {
				executeCommand_debugFile("cmd.exe /c icacls "+egInstallDir+"lib\\vm-jsn_old.exe /inheritance:d");
				executeCommand_debugFile("cmd.exe /c icacls "+egInstallDir+"lib\\vm-jsn_old.exe /grant:r \"*S-1-5-11\":(RX)");
			}
		}
		// The script edits run before egvmagent.jar is copied to egvmagentmon.jar, and that copy
		// comes after the merge in filePostProcessing, so the monitor jar matches the merged jar.
		createVmAgentMon();
		updateClassPathRunAgent();
		executeCommand("cmd.exe /c copy /y "+egInstallDir+"lib"+fileSeparator+"egvmagent.jar "+egInstallDir+"lib"+fileSeparator+"egvmagentmon.jar");


		writeToAgentAutoUpgradeLog("Upgrade", "===> UpdateVersion.vbs==="+">", (getCommandOutputLines("cscript "+egInstallDir+"/lib/UpdateVersion.vbs")).toString());
		// The helper's own class file is removed last, after all other steps have run.
		File helperClass = new File(egInstallDir + "egvm_win_724_1I.class");
		if(helperClass.exists()) {
				helperClass.delete();
		}
		writeToAgentAutoUpgradeLog("", "", "Deleted helper class egvm_win_724_1I.class");

	}
	/**
	 * Runs only when firewallconf.bat exists and firewallconfDelete.bat does not. The port is the
	 * word after "TCP " on the last matching line, or 60001 if no line matches. Example: "netsh
	 * firewall add portopening TCP 7077 agent" writes "netsh firewall delete portopening TCP
	 * 7077". Errors are ignored.
	 */
	public void updatefirewallconf() {
		try{
			File file = new File(egInstallDir + "\\lib\\firewallconf.bat");
			File fileDel = new File(egInstallDir + "\\lib\\firewallconfDelete.bat");
			String Line = null;
			if(file.exists() && !fileDel.exists()){
				ArrayList arraylist = readFile(egInstallDir + "\\lib\\firewallconf.bat");
				ArrayList newArrayList = new ArrayList();
				String port = "60001";
				String subnet = "all";
				if(arraylist != null && arraylist.size() > 0) {
					for(int i=0;i<arraylist.size();i++) {
						Line = (String)arraylist.get(i);
						if(Line != null && Line.indexOf("TCP ") > -1) {
							port = Line.substring(Line.indexOf("TCP ")+"TCP ".length());
							if(port.indexOf(" ")>-1){
								port = port.substring(0,port.indexOf(" "));
							}
							subnet = port + " " + "all";
						}
					}
				}
				newArrayList.add("netsh firewall delete portopening TCP " +port);
				store(egInstallDir+"\\lib\\firewallconfDelete.bat", newArrayList);
			}
		}catch(Exception se){
		}
	}

	/**
	 * Returns null when the file is missing, an empty list when reading fails, and otherwise the
	 * non-empty lines in order, decoded with the platform default charset.
	 */
	public ArrayList readFile(String fileName){
		String line = "";
		ArrayList a = new ArrayList();
		try{
		  File f = new File(fileName);
			if(!f.exists()) return null;
			InputStreamReader fin = new InputStreamReader(new FileInputStream(fileName));
			BufferedReader reader = new BufferedReader(fin);
			for(line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.equals("") || line.length() <= 0)
					continue;
				a.add(line);
			}
			if(reader != null)
				reader.close();
			if(fin != null)
				fin.close();
		}catch(Exception exp){
				exp.printStackTrace();
				return new ArrayList();
		}
		return a;
	}

	/**
	 * Overwrites the file as UTF-8 with the platform line separator after each line. A null or
	 * empty list returns false and leaves the file untouched.
	 */
	public boolean store(String fileName, ArrayList a){
		try{
			if(a == null || a.size() == 0){
				return false;
			}
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileName),"UTF-8");
			BufferedWriter writer = new BufferedWriter(out);
			for(int i=0; i<a.size(); i++){
				String line = (String)a.get(i);
				writer.write(line, 0, line.length());
				writer.newLine();
			}
			if(writer != null)
				writer.close();
		}catch(IOException ioex){
			ioex.printStackTrace();
			return false;
		}catch(Exception exp){
				exp.printStackTrace();
				return false;
		}
		return true;
	}
	/**
	 * Copies a folder tree recursively and returns true when the source is missing or empty, since
	 * listFiles then gives null or nothing. An existing target whose name contains "vm-jsn" is
	 * kept; every other file is overwritten. A failure on one file is logged and the loop goes on.
	 */
	public boolean copyFiles(String sourceFile, String targetFile) {
		try {
			File sourceFileDir = new File(sourceFile);
			File[] files = (sourceFileDir).listFiles();
			if(files == null || files.length <= 0 ) return true;
			for(int i=0;i<files.length;i++) {
				writeToAgentAutoUpgradeLog("", "", "--------------------");
				if(files[i].isDirectory()){
					createDirIfNeeded(targetFile+fileSeparator+files[i].getName());
					copyFiles(sourceFile+fileSeparator+files[i].getName(), targetFile+fileSeparator+files[i].getName());
				}else{
					try {
						File targetFileObj = new File(targetFile+fileSeparator+files[i].getName());
						writeToAgentAutoUpgradeLog("", "", targetFile+fileSeparator+files[i].getName());
						if((files[i].getName()).indexOf("vm-jsn") > -1  && targetFileObj.exists()){
						}else{
							if(!targetFileObj.exists()){
								targetFileObj.createNewFile();
							}
							BufferedOutputStream out = new BufferedOutputStream(   new FileOutputStream(targetFileObj));
							BufferedInputStream in = new BufferedInputStream( new FileInputStream(sourceFile+fileSeparator+files[i].getName()));
							// Transfer bytes from in to out
							byte[] buf = new byte[1024];
							int len = 0;
							while((len = in.read(buf, 0, buf.length)) != -1 ) {
								out.write(buf, 0, len);
							}
							out.flush();
							out.close();
							in.close();
							writeToAgentAutoUpgradeLog("", "", targetFile+fileSeparator+files[i].getName() + " has been copied");
						}
					}catch(Exception e){
						writeToAgentAutoUpgradeLog("Error", "", e.getMessage());
					}
				}
			}
		} catch(Exception e){
			writeToAgentAutoUpgradeLog("Error", "", e.getMessage());
			 return false;
		}
		return true;
	}

	/**
	 * Runs the bundled JRE's "java -version", which prints to the error stream, and returns
	 * "64bit" if a line starts with "Java HotSpot" or "OpenJDK" and contains "64-Bit". For
	 * example, "OpenJDK 64-Bit Server VM" gives "64bit". Any other output or an exception gives
	 * "32bit".
	 */
	public String getOSInfo() {
		Runtime rt = null;
		Process proc = null;
		BufferedReader procOut = null;
		String os = "32bit";
		try {
			rt = Runtime.getRuntime();
			proc = rt.exec("cmd.exe /c " + egInstallDir + "/jre/bin/java -version");
			procOut =  new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			String line = null;
			while((line = procOut.readLine()) != null)
			{
				if((line.startsWith("Java HotSpot") && (line.indexOf("64-Bit") > -1)) || (line.startsWith("OpenJDK") && (line.indexOf("64-Bit") > -1)))
				{
					os = "64bit";
					break;
				}
			}
		} catch(Exception ioe) {
			os = "32bit";
		} finally {
			try {
				if(procOut != null)
					procOut.close();
				if(proc != null)
					proc = null;
				if(rt != null)
					rt = null;
			}catch(Exception exp) {
			}
		}
		return os;
	}

	/**
	 * Returns true when the path already exists, even as a file, or when mkdirs creates it.
	 */
	public boolean createDirIfNeeded(String dir) {
		File this_dir = new File(dir);
		if(!this_dir.exists()) {
			return(this_dir.mkdirs());
		} else {
			return true;
		}
	}
	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted, leaving the rest in
	 * place; a plain file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	/**
	 * Reading the output to its end before waitFor keeps the child from blocking on a full output
	 * pipe.
	 */
	private void executeCommand_debugFile(String command) {
		try{
			writeToAgentAutoUpgradeLog("", "", "command __________" + command);
			Process process = Runtime.getRuntime().exec(command);
			DataInputStream din = new DataInputStream(process.getInputStream());
			String s = "";
			// The output is read to the end, then the exit value is waited for.
			for(String line = din.readLine(); line != null; line = din.readLine())
			{
			}
			if(process.waitFor() != 0){
				writeToAgentAutoUpgradeLog("", "", "Unable to execute the command "+command);
				return;
			}
		}catch(IOException ioe){
			writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:executeCommand()",ioe.toString());
			return;
		}catch(Exception e){
			writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:executeCommand()", e.toString());
			return;
		}
	}

	/**
	* Adds "-XX:+SuppressFatalErrorMessage" to the lines of eGVmAgentMon.bat that
	* contain " -XX:ErrorFile=NUL" but do not have 'SuppressFatalErrorMessage' yet.
	*/
	public void createVmAgentMon() {
		// Example: "java -Xmx64m -XX:ErrorFile=NUL" becomes "java -Xmx64m
		// -XX:+SuppressFatalErrorMessage  -XX:ErrorFile=NUL", with two spaces because the rest of
		// the line starts with one. The file is rewritten whenever it exists, even when no line
		// changed, and exceptions are ignored.
		try{
			File file = new File(egInstallDir + "\\lib\\eGVmAgentMon.bat");
			ArrayList monArray = null;
			if(file.exists()){
				monArray = new ArrayList();
				ArrayList arraylist = readFile(egInstallDir + "\\lib\\eGVmAgentMon.bat");
				String Line = null;
				if(arraylist != null && arraylist.size() > 0) {
					for(int i=0;i<arraylist.size();i++) {
						Line = (String)arraylist.get(i);
						if(Line != null && Line.indexOf(" -XX:ErrorFile=NUL") > -1 && Line.indexOf("-XX:+SuppressFatalErrorMessage") == -1) {
							String tmpStr = Line.substring(0,Line.indexOf(" -XX:ErrorFile=NUL"));
							tmpStr += " -XX:+SuppressFatalErrorMessage ";
							tmpStr += Line.substring(Line.indexOf(" -XX:ErrorFile=NUL"));
							Line = tmpStr;
						}
						monArray.add(Line);
					}
				}
					store(egInstallDir + "\\lib\\eGVmAgentMon.bat", monArray);
			}
		} catch(Exception e){
		}
	}
	/**
	* Adds commons-net.jar to the classpath in RunVmAgent.bat and -Dhttp.keepAlive=false
	* before -Djava.class.path where missing. The file is rewritten only when the classpath was changed.
	*/
	public void updateClassPathRunAgent(){
		// Set to 1 when a classpath line is changed; this alone decides whether the file is saved.
		int count = 0;
		try{
			File file = new File(egInstallDir + "\\lib\\RunVmAgent.bat");
			ArrayList runArray = new ArrayList();
			if(file.exists()){
				ArrayList arraylist = readFile(egInstallDir + "\\lib\\RunVmAgent.bat");
				String Line = null;
				if(arraylist != null && arraylist.size() > 0) {
					for(int i=0;i<arraylist.size();i++) {
						Line = (String)arraylist.get(i);
						if(Line != null && Line.indexOf(" classpath=") > -1
							&& Line.indexOf(egInstallDir + "lib"+"\\commons-net.jar") == -1
						) {
							// Inserts the jar right after installDir + "lib\\eg_util.jar;". With
							// installDir "D:\\A\\", "classpath=D:\\A\\lib\\eg_util.jar;x.jar"
							// becomes
							// "classpath=D:\\A\\lib\\eg_util.jar;D:\\A\\lib\\commons-net.jar;x.jar".
							Line = Line.substring(0,Line.indexOf(egInstallDir + "lib"+"\\eg_util.jar;") + (egInstallDir + "lib"+"\\eg_util.jar;").length())
									+ egInstallDir + "lib"+"\\commons-net.jar;" + Line.substring(Line.indexOf(egInstallDir + "lib"+"\\eg_util.jar;") + (egInstallDir + "lib"+"\\eg_util.jar;").length());
							count = 1;
						}
						if(Line != null && Line.indexOf(" -Djava.class.path") > -1 && Line.indexOf("-Dhttp.keepAlive=false") == -1){
							String tmpStr = Line.substring(0,Line.indexOf(" -Djava.class.path"));
							tmpStr += " -Dhttp.keepAlive=false ";
							tmpStr += Line.substring(Line.indexOf(" -Djava.class.path"));
							Line = tmpStr;
						}
						runArray.add(Line);
					}
				}
				if (count != 0)
					store(egInstallDir + "\\lib\\RunVmAgent.bat", runArray);
			}
		} catch(Exception e){
			writeToAgentAutoUpgradeLog("ERROR","egvm_win_724_1I:updateClassPathRunAgent()", e.toString());
		}
	}

	/**
	 * Collects the command's standard output lines until the stream closes, without reading stderr
	 * or waiting for the exit code. It never returns null; on an IOException it logs and returns
	 * the lines read so far.
	 */
	public ArrayList getCommandOutputLines(String command) {
		Process proc = null;
		ArrayList returnValue = new ArrayList();
		Runtime rt = null;
		BufferedReader bufInput = null;
		try {
			rt = Runtime.getRuntime();
			writeToAgentAutoUpgradeLog("","", "to execute the command " + command );
			proc = rt.exec(command);
			bufInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

			String Line = null;
			while ((Line = bufInput.readLine()) != null){
				returnValue.add(Line);
			}
			bufInput.close();
		} catch(IOException ioe){
			writeToAgentAutoUpgradeLog("ERROR","ega_win2008_714_1I:executeCommand()",ioe.toString());
			return returnValue;
		}
		return returnValue;
	}


	/**
	 * Runs AppPid.vbs under EgInstallInfo.getInstallDir() and keeps lines that contain the process
	 * name, ignoring case. The PID is the text after the last '~' and is kept only if it parses as
	 * a long. Example: "C:\\X\\APPLAUNCH.EXE~1234" gives "1234". Lines without '~', or with it
	 * first, are skipped.
	 */
	public ArrayList getPid(String AppProcess){
		String tmpPid = "";
		AppProcess = AppProcess.toUpperCase();
		ArrayList al = getCommandOutputLines("cscript "+ EgInstallInfo.getInstallDir() + "/lib/AppPid.vbs none");
		writeToAgentAutoUpgradeLog("Upgrade" , "getPid() ===> Return pidVal ===>" , al.toString());
		if (al == null)
			return null;
		int lastPos = 0;
		int cnt = al.size();
		ArrayList returnElements = new ArrayList();
		long l;
		for(int i = 0; i < cnt; i++){
			String str = (String)al.get(i);
			if (str == null)
				continue;
			str = str.trim().toUpperCase();
			if (str.indexOf(AppProcess) < 0)
				continue;

			lastPos = str.lastIndexOf('~');
			if (lastPos <= 0)
				continue;
			try
				{
					tmpPid = str.substring(lastPos + 1);
					tmpPid.trim();
					l = Long.parseLong(tmpPid);
					returnElements.add(tmpPid);
				} catch(Exception e)	{
				}
		}
		writeToAgentAutoUpgradeLog("Upgrade" , "getPid() ===> Return pidVal ===>" , returnElements.toString());
		return returnElements;

	}

	/**
	 * taskkill /F /T force-ends each PID together with its child processes; empty entries are
	 * skipped and errors ignored.
	 */
	public void killProcessesIds(ArrayList al)	{
		if (al == null || al.size() < 1)
			return;
		String str = "";
		writeToAgentAutoUpgradeLog("Upgrade", "killProcesses() Going to kill ",
				al.toString());
		String command = null;
		for (int i = 0; i < al.size(); i++) {
			str =  (String)al.get(i);
			if (str == null || str.length() == 0)
				continue;

			command = "cmd.exe /c taskkill.exe /F /T /pid " + str;
			try {
				getCommandOutputLines(command);
			} catch (Exception ioe)	{
			}
		}
		writeToAgentAutoUpgradeLog("Upgrade", "killProcesses() PROCESS KILLED",
				"");
		return;
	}
	
	/**
	 * Runs "handle.exe -c <handle> -y -p <pid>" from the install dir for every PID and handle
	 * pair, so n PIDs and m handles give n×m runs.
	 */
	public void killProcessesHandles(ArrayList al, ArrayList handles)	{
		if (al == null || al.size() < 1)
			return;
		if (handles == null || handles.size() < 1)
			return;
		String str = "";
		String handle = "";
		writeToAgentAutoUpgradeLog("Upgrade", "killProcessesHandles() Going to kill ",
				al.toString());
		writeToAgentAutoUpgradeLog("Upgrade", "killProcessesHandles() Going to kill ",
				handles.toString());
		String command = null;

		for (int i = 0; i < al.size(); i++) {
			str =  (String)al.get(i);
			if (str == null || str.length() == 0) {
				continue;
			}
			for (int j = 0; j < handles.size(); j++) {
				handle =  (String)handles.get(j);
				command = "cmd.exe /c  "+ egInstallDir +"handle.exe -c "+handle+" -y -p " +str;
				try {
				getCommandOutputLines(command);
				} catch (Exception ioe)	{
				}
			}
		}
		writeToAgentAutoUpgradeLog("Upgrade", "killProcesses() PROCESS KILLED",
				"");
		return;
	}
	
	/**
	 * PIDs are killed first; the handles are then looked up by the app name and closed for those
	 * same PIDs.
	 */
	public void killProcesses(String appName) {
		ArrayList al = getPid(appName);
		killProcessesIds(al);
		ArrayList handles = getHandlesPid(appName);
		if (handles != null && handles.size() > 0) {
			killProcessesHandles(al,handles);
		}
		return;
	}
	
	/**
	 * Runs "handle.exe -p appName" and keeps the uppercased lines that contain "FILE". It returns
	 * the text before each line's first ':': "1A4: File (RW-) C:\\x" gives "1A4".
	 */
	public ArrayList getHandlesPid(String appName){
		String tmpPid = "";
		ArrayList al = getCommandOutputLines(egInstallDir + "handle.exe -p "+appName);
		writeToAgentAutoUpgradeLog("Upgrade" , "getPid() ===> Return pidVal ===>" , al.toString());
		if (al == null)
			return null;
		int lastPos = 0;
		int cnt = al.size();
		ArrayList returnElements = new ArrayList();
		long l;
		for(int i = 0; i < cnt; i++){
			String str = (String)al.get(i);
			if (str == null)
				continue;
			str = str.trim().toUpperCase();
			if (str.indexOf("FILE") < 0)
				continue;

			lastPos = str.indexOf(':');
			if (lastPos <= 0)
				continue;
			try
				{
					tmpPid = str.substring(0, lastPos);
					tmpPid.trim();
					returnElements.add(tmpPid);
				} catch(Exception e)	{
				}
		}
		writeToAgentAutoUpgradeLog("Upgrade" , "getPid() ===> Return pidVal ===>" , returnElements.toString());
		return returnElements;

	}


}
