/*
 * Tests the PULL-mode worker over a loopback socket, and the server's start on a port that is
 * already taken. ask connects a client and hands the accepted socket to a worker rooted at the
 * temporary folder. It then sends one serialized command, reads one serialized answer and waits
 * for the worker to finish.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EgInsideViewWorkerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ArrayList ask(ServerSocket server, String request) throws Exception {
		// The client connects before accept is called; the pending connection waits in the server
		// socket's backlog, so accept returns at once on this thread.
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		EgInsideViewWorker worker = new EgInsideViewWorker(tmp.getRoot().getPath(), server.accept());
		ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
		out.writeObject(request);
		out.flush();
		Object answer = new ObjectInputStream(client.getInputStream()).readObject();
		client.close();
		// join waits at most ten seconds, and done must then be true, so a worker that hangs fails
		// the test instead of blocking it.
		worker.join(10000);
		assertTrue(worker.done);
		return (ArrayList) answer;
	}

	@Test
	public void answersCommandWithItsOutputLines() throws Exception {
		File exe = tmp.newFolder("bin").toPath().resolve("vmgmytest.exe").toFile();
		Files.write(exe.toPath(), "#!/bin/sh\necho mine $1\necho warn >&2\n".getBytes("UTF-8"));
		exe.setExecutable(true);
		ServerSocket server = new ServerSocket(0);
		try {
			// The padded request and the script's echo of $1 show that the command is trimmed and
			// gets x as its argument, and that stderr lines form the second list.
			assertEquals("[[mine x], [warn]]", ask(server, " vmgmytest.exe x ").toString());

			ArrayList missing = ask(server, "missing.exe");
			// An unknown program yields no stdout lines and exactly one stderr line.
			assertEquals(0, ((ArrayList) missing.get(0)).size());
			assertEquals(1, ((ArrayList) missing.get(1)).size());
		} finally {
			server.close();
		}
	}

	/** The agent's PULL server on a port that is taken says why it stopped in its error log. */
	@Test
	public void serverOnATakenPortLogsWhyItStopped() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "lib").mkdirs();
		new File(dir, "logs").mkdirs();
		ServerSocket taken = new ServerSocket(0);
		try {
			EgInsideViewServer.main(new String[] { "-HomeDir", dir.getPath(), "-ServerPort", "" + taken.getLocalPort() });
		} finally {
			taken.close();
		}
		String log = new String(Files.readAllBytes(new File(dir, "logs/error_log").toPath()), "UTF-8");
		assertTrue(log.contains("PULL server on port " + taken.getLocalPort() + " stopped"));
	}
}
