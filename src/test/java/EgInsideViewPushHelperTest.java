/*
 * Drives EgInsideViewPushHelper against a plain ServerSocket that reads a push as three serialized
 * objects and writes one reply. The remote agent's address, port, component and VM name are set in
 * EgCheckRemoteAgent's static fields, and private scheduler state is reached by reflection, so the
 * tests share static state. The tests cover resending when the reply is not a String, the sorting,
 * next-run-time and tokenizing rules, building the schedule from bin, and one pass that runs due
 * commands and pushes their output.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eg.EgCrypt;

public class EgInsideViewPushHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerSocket remoteAgent() throws Exception {
		ServerSocket server = new ServerSocket(0);
		// The 60 s accept timeout stops a test from hanging if no push arrives.
		server.setSoTimeout(60000);
		EgCheckRemoteAgent.remoteAgentIpAddr = "127.0.0.1";
		EgCheckRemoteAgent.remoteAgentPort = server.getLocalPort();
		EgCheckRemoteAgent.componentName = "comp";
		EgCheckRemoteAgent.vmName = "vm1";
		return server;
	}

	/** Reads one push as the remote agent does and answers with reply. */
	private static Object[] receive(ServerSocket server, Object reply) throws Exception {
		Socket s = server.accept();
		ObjectInputStream in = new ObjectInputStream(s.getInputStream());
		// A push is the encrypted header, the machine information line, and the Hashtable of
		// command outputs.
		Object[] push = { in.readObject(), in.readObject(), in.readObject() };
		try {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(reply);
			out.flush();
		} catch (Exception e) {
			// the agent may close as soon as it sees a class in the reply
		}
		s.close();
		return push;
	}

	private File script(String name, String body) throws Exception {
		File f = new File(tmp.getRoot(), "bin/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes("UTF-8"));
		f.setExecutable(true);
		return f;
	}

	private static Field field(String name) throws Exception {
		Field f = EgInsideViewPushHelper.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void pushIsSentAgainWhenTheReplyIsNoString() throws Exception {
		final ServerSocket server = remoteAgent();
		final Hashtable table = new Hashtable();
		// Each command key maps to [stdout lines, stderr lines].
		table.put("ipconfig", new ArrayList(Arrays.asList(new ArrayList(Arrays.asList("line")), new ArrayList())));
		Thread pusher = new Thread() {
			public void run() {
				new EgInsideViewPushHelper(tmp.getRoot().getPath()).pushDataToRemoteAgent(table);
			}
		};
		pusher.start();
		// An Integer reply is expected to make the helper push again, and the second reply, "OK",
		// lets the pusher finish.
		Object[] first = receive(server, new Integer(1));
		Object[] second = receive(server, "OK");
		pusher.join(10000);
		// The header decrypts to "eGVmAgent:" + component + "^#~" + VM name.
		assertEquals("eGVmAgent:comp^#~vm1", EgCrypt.decrypt((String) first[0]));
		assertTrue(((String) first[1]).startsWith("Machine Name:vm1~!~IP Address:"));
		assertEquals(table, first[2]);
		assertEquals(table, second[2]);
		server.close();
	}

	@Test
	public void schedulerRules() {
		EgInsideViewPushHelper helper = new EgInsideViewPushHelper(tmp.getRoot().getPath());
		Hashtable due = new Hashtable();
		due.put("b", new Long(30));
		due.put("a", new Long(10));
		due.put("c", new Long(20));
		Map sorted = helper.sortTable(due);
		// Keys come back in ascending order of time: a 10, c 20, b 30.
		assertEquals("[a, c, b]", sorted.keySet().toString());

		long before = System.currentTimeMillis();
		// For 100000 the test accepts a next run between 70 s and 99 s from now.
		long next = helper.getNextRunTime(100000);
		assertTrue(next >= before + 70000 && next <= System.currentTimeMillis() + 99000);

		// A blank token between delimiters is kept as an empty entry, while empty input gives no
		// tokens at all.
		assertEquals("[ProtocolType=Console, , UserName=u]", helper.myTokenizer("ProtocolType=Console#*# #*#UserName=u", "#*#").toString());
		assertEquals(0, helper.myTokenizer("", "#*#").size());
	}

	@Test
	public void scheduleFromBinDropsCitrixToolsOffCitrixAndAppendsArguments() throws Exception {
		script("ts_users.exe", "");
		script("vmgicasessiontest.exe", "");
		script("vmgctxxcxaframe.vbs", "");
		script("nvml.dll", "");
		script("ipdetails.vbs", "");
		Method getFileList = EgInsideViewPushHelper.class.getDeclaredMethod("getFileList", String.class);
		getFileList.setAccessible(true);
		Hashtable schedule = (Hashtable) getFileList.invoke(new EgInsideViewPushHelper(tmp.getRoot().getPath()), tmp.getRoot().getPath());
		// no eg_osinfo.exe here, so the VM is not brokered by Citrix
		assertEquals("[ts_users.exe rdp]", schedule.keySet().toString());
	}

	@Test
	public void passRunsDueCommandsAndPushesTheirOutputs() throws Exception {
		String home = tmp.getRoot().getPath();
		script("vmgmytest.exe", "echo mine $1");
		script("processstarter.exe", "sleep 10");
		ServerSocket server = remoteAgent();
		Hashtable schedule = new Hashtable();
		// three commands that cannot start fill the three slots, so the fourth launch reaps them
		schedule.put("missing1.exe", new Long(1));
		schedule.put("missing2.exe", new Long(2));
		schedule.put("missing3.exe", new Long(3));
		schedule.put("usersessioninputdelay", new Long(4));
		schedule.put("vmgmytest.exe 7", new Long(5));
		// The key carries the full path, but the pushed key is expected to hold only
		// browserutil.exe.
		schedule.put("processstarter.exe " + home + "/bin/browserutil.exe", new Long(6));
		// With firstTime false, the pass is expected to work from the injected schedule instead of
		// scanning bin.
		field("firstTime").set(null, Boolean.FALSE);
		field("ht_commandsNextExectionTime").set(null, schedule);
		int timeOut = EgInsideViewPushHelper.commandTimeOut;
		// A 1000 ms timeout cuts off processstarter's sleep 10. It is static, so the finally block
		// restores it.
		EgInsideViewPushHelper.commandTimeOut = 1000;
		try {
			EgInsideViewPushHelper helper = new EgInsideViewPushHelper(home);
			helper.setDaemon(true);
			long start = System.currentTimeMillis();
			helper.start();
			Hashtable pushed = (Hashtable) receive(server, "OK")[2];

			assertEquals("[[mine 7], []]", pushed.get("vmgmytest.exe 7").toString());
			assertTrue(pushed.containsKey("usersessioninputdelay"));
			// The run that was cut off pushes an empty list.
			assertEquals(new ArrayList(), pushed.get("processstarter.exe browserutil.exe"));
			for (int i = 1; i <= 3; i++) {
				long next = ((Long) schedule.get("missing" + i + ".exe")).longValue();
				// Each command that could not start is pushed back at least an hour, while
				// vmgmytest.exe, which ran, is due sooner.
				assertTrue("missing" + i + " backs off an hour", next >= start + 60 * 60 * 1000);
			}
			assertTrue(((Long) schedule.get("vmgmytest.exe 7")).longValue() < start + 60 * 60 * 1000);
		} finally {
			EgInsideViewPushHelper.commandTimeOut = timeOut;
			server.close();
		}
	}
}
