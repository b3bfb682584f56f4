import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the eG manager, for trying the agent's PUSH mode on loopback. It answers the two
 * POSTs EgCheckRemoteAgent makes through com.eg.ConnectionThread:
 * /com.eg.vCloudDiscoveryServlet (names the remote agent given on the command line for the VM)
 * and /com.eg.download (serves a File= path from the given folder after a first status line).
 * HTTP only, bound to the loopback address.
 *
 * Usage: java -cp <classes> EgManagerStandIn <port> <folder> <remoteAgentIp> <remoteAgentPort> <componentName>
 */
public class EgManagerStandIn {

	private static File folder;
	private static String remoteAgentIp;
	private static String remoteAgentPort;
	private static String componentName;

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: EgManagerStandIn <port> <folder> <remoteAgentIp> <remoteAgentPort> <componentName>");
			System.exit(2);
		}
		folder = new File(args[1]).getCanonicalFile();
		remoteAgentIp = args[2];
		remoteAgentPort = args[3];
		componentName = args[4];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/com.eg.vCloudDiscoveryServlet", EgManagerStandIn::discovery);
		server.createContext("/com.eg.download", EgManagerStandIn::download);
		server.start();
		System.out.println(new Date() + " manager stand-in on " + server.getAddress() + ", serving " + folder);
	}

	// Body: ArrayList of IPs (or null), nick name (or null), OS, host name, each a serialized object.
	private static void discovery(HttpExchange ex) {
		try {
			ObjectInputStream in = new ObjectInputStream(ex.getRequestBody());
			ArrayList ips = (ArrayList) in.readObject();
			String nick = (String) in.readObject();
			String os = (String) in.readObject();
			String host = (String) in.readObject();
			System.out.println(new Date() + " discovery: ips=" + ips + " nick=" + nick + " os=" + os + " host=" + host);
			ArrayList answer = new ArrayList();
			answer.add("RemoteAgentIP:" + remoteAgentIp);
			answer.add("RemoteAgentPort:" + remoteAgentPort);
			answer.add("ComponnetName:" + componentName);
			answer.add("VMName:" + host);
			// The gzip form: one ArrayList.
			reply(ex, 200, gzipped(answer), true);
		} catch (Exception e) {
			System.out.println(new Date() + " discovery failed: " + e);
			reply(ex, 400, new byte[0], false);
		}
	}

	// Body: text lines "Ip=~#ip1^ip2^..^host", "File=<path>", and the MD5 token of "egurkha:"+ip1.
	private static void download(HttpExchange ex) {
		try {
			String query = ex.getRequestURI().getRawQuery();
			BufferedReader in = new BufferedReader(new InputStreamReader(ex.getRequestBody(), "UTF-8"));
			String ipLine = in.readLine();
			String fileLine = in.readLine();
			String token = in.readLine();
			System.out.println(new Date() + " download: " + query + " " + ipLine + " " + fileLine + " token=" + token);
			String firstIp = null;
			if (ipLine != null && ipLine.startsWith("Ip=~#")) {
				firstIp = ipLine.substring(5).split("\\^")[0];
			}
			if (firstIp == null || token == null || !token.equals(digest(firstIp))) {
				System.out.println("  wrong token -> 403");
				reply(ex, 403, new byte[0], false);
				return;
			}
			File file = null;
			if (fileLine != null && fileLine.startsWith("File=")) {
				file = new File(folder, fileLine.substring(5)).getCanonicalFile();
			}
			if (file == null || !file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
				System.out.println("  not found -> 404");
				reply(ex, 404, new byte[0], false);
				return;
			}
			ArrayList lines = new ArrayList();
			lines.add("OK");
			BufferedReader fr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			for (String line = fr.readLine(); line != null; line = fr.readLine()) {
				lines.add(line);
			}
			fr.close();
			boolean gzip = query != null && ("&" + query + "&").contains("&gzip=true&");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = 0; !gzip && i < lines.size(); i++) {
				bytes.write((lines.get(i) + "\n").getBytes("UTF-8"));
			}
			System.out.println("  200, " + (lines.size() - 1) + " lines of " + file + (gzip ? " (gzip)" : ""));
			reply(ex, 200, gzip ? gzipped(lines) : bytes.toByteArray(), gzip);
		} catch (Exception e) {
			System.out.println(new Date() + " download failed: " + e);
			reply(ex, 400, new byte[0], false);
		}
	}

	// The same token EgCheckRemoteAgent.generateMD builds: each MD5 byte in signed decimal, then "**".
	private static String digest(String ip) throws Exception {
		byte[] md = MessageDigest.getInstance("MD5").digest(("egurkha:" + ip).getBytes());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < md.length; i++) {
			sb.append(md[i] + "**");
		}
		return sb.toString();
	}

	// The gzip answer ConnectionThread reads: one serialized ArrayList, gzipped.
	private static byte[] gzipped(ArrayList list) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
		out.writeObject(list);
		out.close();
		return bytes.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, byte[] body, boolean gzip) {
		try {
			if (gzip) {
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		} catch (Exception e) {
			System.out.println(new Date() + " reply failed: " + e);
		}
		ex.close();
	}
}
