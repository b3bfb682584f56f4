/*
 * Tests EgCheckRemoteAgent against a local HttpServer that answers as the eG manager. The agent
 * posts four serialized objects to /com.eg.vCloudDiscoveryServlet and reads back the remote
 * agent's IP, host name, port and component name as four String objects. The tests cover a direct
 * connection, a proxy taken from the manager setup properties, and the agent thread, which
 * downloads a cluster manager list from /com.eg.download. Results land in EgCheckRemoteAgent's
 * static fields, so all tests share that state.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.eg.EgCrypt;
import com.eg.EgInstallInfo;

public class EgCheckRemoteAgentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A local manager: reads the four discovery objects, answers with the remote agent's details. */
	private static HttpServer startManager(final ArrayList received) throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back with
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					received.add(ex.getRequestURI().toString());
					ObjectInputStream in = new ObjectInputStream(ex.getRequestBody());
					// received gets the request URI first and then the four objects, so
					// received.get(3) is the third object sent, which a test expects to be the
					// VM's OS.
					for (int i = 0; i < 4; i++) {
						received.add(in.readObject());
					}
					// the plain form, one String object each, its body sent a moment after the headers
					ex.sendResponseHeaders(200, 0);
					Thread.sleep(300);
					ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody());
					out.writeObject("RemoteAgentIP:127.0.0.1");
					out.writeObject("RemoteAgentHostName:ragent");
					out.writeObject("RemoteAgentPort:60011");
					out.writeObject("ComponnetName:vm_comp");
					out.close();
					ex.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
		return server;
	}

	private static void gzipReply(HttpExchange ex, ArrayList reply) throws Exception {
		// The single ArrayList is serialized through gzip. Closing out writes the gzip trailer
		// before the exchange is closed.
		ex.getResponseHeaders().add("Content-Encoding", "gzip");
		ex.sendResponseHeaders(200, 0);
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(ex.getResponseBody()));
		out.writeObject(reply);
		out.close();
		ex.close();
	}

	/** A readable setup file without a remote agent: the cluster's managers are downloaded, and the
	 *  secondary is asked since the primary is down. */
	@Test
	public void clusterManagersAreDownloadedAndTheSecondaryAsked() throws Exception {
		final ArrayList received = new ArrayList();
		HttpServer server = startManager(received);
		final String url = "url=http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/com.eg.download", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String proxy = "proxyHost=none\nproxyPort=none\nproxyUser=none\nproxyPassword=" + EgCrypt.encrypt("none");
					// The lines are OK followed by an INI body. PRIMARY lists mgr1 at port 1,
					// which the test treats as down, and SECONDARY lists mgr2 at this server's
					// url. Each entry carries proxy lines whose password is encrypted with
					// EgCrypt.
					gzipReply(ex, new ArrayList(Arrays.asList(("OK\n[PRIMARY]\nmgr1=1\n[mgr1]\nurl=http://127.0.0.1:1\n" + proxy
							+ "\n[SECONDARY]\nmgr2=1\n[mgr2]\n" + url + "\n" + proxy).split("\n"))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		File dir = tmp.getRoot();
		new File(dir, "lib").mkdirs();
		new File(dir, "logs").mkdirs();
		// The setup file names the manager but no remote agent, so the agent has to download the
		// manager list before discovery.
		Files.write(new File(dir, "lib/eg_managersetup.ini").toPath(), (url + "\nManagerIP=127.0.0.1\n").getBytes());
		EgInstallInfo.setInstallDir(dir.getPath());
		EgCheckRemoteAgent agent = new EgCheckRemoteAgent(dir.getPath());
		agent.setDaemon(true);
		agent.start();
		try {
			// Polls for up to 300 × 100 ms = 30 s until the discovery request arrives.
			for (int i = 0; i < 300 && !received.contains("/com.eg.vCloudDiscoveryServlet"); i++)
				Thread.sleep(100);
			assertTrue(new File(dir, "lib/eg_managers.ini").exists());
			assertTrue(received.contains("/com.eg.vCloudDiscoveryServlet"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void discoveryThroughConnectionThreadSetsTheRemoteAgent() throws Exception {
		ArrayList received = new ArrayList();
		HttpServer server = startManager(received);
		try {
			EgCheckRemoteAgent agent = new EgCheckRemoteAgent(System.getProperty("java.io.tmpdir"));
			// Setting urlString directly skips loading the setup file. vmName is null, and
			// discovery is still expected to succeed.
			agent.urlString = "http://127.0.0.1:" + server.getAddress().getPort();
			EgCheckRemoteAgent.vmOS = "Windows 10";
			EgCheckRemoteAgent.vmName = null;
			assertTrue(agent.connectAndGetRemoteAgentIP());
			assertEquals("/com.eg.vCloudDiscoveryServlet", received.get(0));
			assertEquals("Windows 10", received.get(3));
			assertEquals("127.0.0.1", EgCheckRemoteAgent.remoteAgentIpAddr);
			assertEquals("ragent", EgCheckRemoteAgent.remoteAgentHostName);
			assertEquals(60011, EgCheckRemoteAgent.remoteAgentPort);
			assertEquals("vm_comp", EgCheckRemoteAgent.componentName);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void proxyFromManagerSetupIsUsed() throws Exception {
		ArrayList received = new ArrayList();
		HttpServer proxy = startManager(received);
		try {
			EgCheckRemoteAgent agent = new EgCheckRemoteAgent(System.getProperty("java.io.tmpdir"));
			Properties setup = new Properties();
			// The .invalid top-level domain never resolves, so success is only possible if the
			// request went to the proxy.
			setup.setProperty("url", "http://eg-manager.invalid:7077");
			setup.setProperty("ProxySet", "true");
			setup.setProperty("proxyHost", "127.0.0.1");
			setup.setProperty("proxyPort", "" + proxy.getAddress().getPort());
			agent.getManagerDetails(setup);
			// the manager's name is never resolved: the request goes to the proxy
			assertTrue(agent.connectAndGetRemoteAgentIP());
			// Through a proxy the request line carries the absolute URL, so the recorded URI
			// includes the manager's host and port.
			assertEquals("http://eg-manager.invalid:7077/com.eg.vCloudDiscoveryServlet", received.get(0));
		} finally {
			proxy.stop(0);
		}
	}
}
