/*
 * Builds small jars in a temporary install directory, runs EgCheckVmAgent.main with -dir set to
 * it, and checks the result on disk. With the egvm_win_724_1I helper class present, the staged
 * upgrade/lib/egvmagent.jar is expected to be merged into lib/egvmagent.jar: staged entries
 * replace old ones, old-only entries stay, and the manifest version becomes the new one. The old
 * jar is expected to be backed up, the helper and upgrade directory deleted, and both logs
 * written. Without the helper, everything stays in place and error_log says nothing to do.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Applies a staged egvmagent.jar upgrade as EgCheckVmAgent does, through EgCheckUpgradeThread and
 * the egvm_win_724_1I helper.
 */
public class EgCheckUpgradeThreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void writeJar(File file, String version, String[] names, String[] contents) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Implementation-Version is the manifest value the merged jar is later checked against.
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		file.getParentFile().mkdirs();
		// JarOutputStream writes the given manifest as the first entry, META-INF/MANIFEST.MF.
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new JarEntry(names[i]));
			out.write(contents[i].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
	}

	private static String entry(JarFile jar, String name) throws Exception {
		InputStream in = jar.getInputStream(jar.getEntry(name));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Copies until read returns -1, and the entry's bytes are then compared as UTF-8 text.
		for (int len; (len = in.read(buf)) != -1;)
			out.write(buf, 0, len);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void appliesStagedJarThroughHelper() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "logs").mkdirs();
		File agentJar = new File(dir, "lib/egvmagent.jar");
		writeJar(agentJar, "7.2.3", new String[] { "Probe.class", "OldOnly.class" }, new String[] { "old probe", "old only" });
		// The old jar's bytes are kept so the backup can be compared byte for byte.
		byte[] oldJar = Files.readAllBytes(agentJar.toPath());
		writeJar(new File(dir, "upgrade/lib/egvmagent.jar"), "7.2.4", new String[] { "Probe.class" }, new String[] { "new probe" });
		File helper = new File(dir, "egvm_win_724_1I.class");
		Files.copy(getClass().getClassLoader().getResourceAsStream("egvm_win_724_1I.class"), helper.toPath());

		EgCheckVmAgent.main(new String[] { "-dir", dir.getPath() });

		JarFile merged = new JarFile(agentJar);
		assertEquals("new probe", entry(merged, "Probe.class"));
		// OldOnly.class exists only in the old jar, so this shows the merge keeps entries the
		// staged jar lacks.
		assertEquals("old only", entry(merged, "OldOnly.class"));
		assertEquals("7.2.4", merged.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
		merged.close();
		assertArrayEquals(oldJar, Files.readAllBytes(new File(dir, "lib/egvmagent_jar_eGVmAgent_backup").toPath()));
		assertFalse(helper.exists());
		assertFalse(new File(dir, "upgrade").exists());
		String log = new String(Files.readAllBytes(new File(dir, "logs/error_log").toPath()), "UTF-8");
		assertTrue(log, log.contains("Replaced lib" + File.separator + "egvmagent.jar"));
		log = new String(Files.readAllBytes(new File(dir, "logs/VmAutoUpgradelog.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("Deleted helper class egvm_win_724_1I.class"));
	}

	@Test
	public void withoutHelperNothingIsTouched() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "logs").mkdirs();
		File staged = new File(dir, "upgrade/lib/egvmagent.jar");
		writeJar(staged, "7.2.4", new String[] { "Probe.class" }, new String[] { "new probe" });

		EgCheckVmAgent.main(new String[] { "-dir", dir.getPath() });

		assertTrue(staged.exists());
		// With no helper, no lib/egvmagent.jar may be created from the staged file.
		assertFalse(new File(dir, "lib/egvmagent.jar").exists());
		assertFalse(new File(dir, "logs/VmAutoUpgradelog.log").exists());
		String log = new String(Files.readAllBytes(new File(dir, "logs/error_log").toPath()), "UTF-8");
		assertTrue(log, log.contains("nothing to do"));
	}
}
