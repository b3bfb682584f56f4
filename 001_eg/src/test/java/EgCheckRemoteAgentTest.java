import static org.junit.Assert.*;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class EgCheckRemoteAgentTest {

	/** A local manager: reads the four discovery objects, answers with the remote agent's details. */
	private static HttpServer startManager(final ArrayList received) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					received.add(ex.getRequestURI().toString());
					ObjectInputStream in = new ObjectInputStream(ex.getRequestBody());
					for (int i = 0; i < 4; i++) {
						received.add(in.readObject());
					}
					// the gzip form: ConnectionThread reads a plain object reply only if it is
					// already buffered with the headers
					ArrayList reply = new ArrayList();
					reply.add("RemoteAgentIP:127.0.0.1");
					reply.add("RemoteAgentHostName:ragent");
					reply.add("RemoteAgentPort:60011");
					reply.add("ComponnetName:vm_comp");
					ex.getResponseHeaders().add("Content-Encoding", "gzip");
					ex.sendResponseHeaders(200, 0);
					ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(ex.getResponseBody()));
					out.writeObject(reply);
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

	@Test
	public void discoveryThroughConnectionThreadSetsTheRemoteAgent() throws Exception {
		ArrayList received = new ArrayList();
		HttpServer server = startManager(received);
		try {
			EgCheckRemoteAgent agent = new EgCheckRemoteAgent(System.getProperty("java.io.tmpdir"));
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
			setup.setProperty("url", "http://eg-manager.invalid:7077");
			setup.setProperty("ProxySet", "true");
			setup.setProperty("proxyHost", "127.0.0.1");
			setup.setProperty("proxyPort", "" + proxy.getAddress().getPort());
			agent.getManagerDetails(setup);
			// the manager's name is never resolved: the request goes to the proxy
			assertTrue(agent.connectAndGetRemoteAgentIP());
			assertEquals("http://eg-manager.invalid:7077/com.eg.vCloudDiscoveryServlet", received.get(0));
		} finally {
			proxy.stop(0);
		}
	}
}
