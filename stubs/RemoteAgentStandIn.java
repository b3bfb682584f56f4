import com.eg.EgCrypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the eG remote agent that the VM agent reports to, for trying both modes on
 * loopback.
 *   push <port>: listens on the loopback address and, per connection, reads what
 *     EgInsideViewPushHelper.sendOutputs writes (encrypted header, VM description, table of
 *     outputs), prints it and answers one String.
 *   pull <host> <port> <command>: sends one command String to a PULL-mode agent
 *     (EgInsideViewWorker) and prints the [stdout lines, stderr lines] it answers.
 *
 * Usage: java -cp <classes>:egvmagent.jar RemoteAgentStandIn push <port>
 *        java -cp <classes>:egvmagent.jar RemoteAgentStandIn pull <host> <port> <command>
 */
public class RemoteAgentStandIn {

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("push")) {
			push(Integer.parseInt(args[1]));
		} else if (args.length == 4 && args[0].equals("pull")) {
			System.exit(pull(args[1], Integer.parseInt(args[2]), args[3]) ? 0 : 1);
		} else {
			System.err.println("usage: RemoteAgentStandIn push <port>");
			System.err.println("       RemoteAgentStandIn pull <host> <port> <command>");
			System.exit(2);
		}
	}

	private static void push(int port) throws Exception {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println(new Date() + " remote agent stand-in listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket socket = server.accept();
			try {
				socket.setSoTimeout(90000);
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				String header = (String) in.readObject();
				String vm = (String) in.readObject();
				Hashtable outputs = (Hashtable) in.readObject();
				System.out.println(new Date() + " push from " + socket.getRemoteSocketAddress());
				System.out.println("header : " + EgCrypt.decrypt(header));
				System.out.println("vm     : " + vm);
				System.out.println("outputs: " + outputs.size() + " keys");
				for (Enumeration keys = outputs.keys(); keys.hasMoreElements();) {
					Object key = keys.nextElement();
					System.out.println("[" + key + "]");
					printResult(outputs.get(key));
				}
				ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				out.writeObject("OK");
				out.flush();
			} catch (Exception e) {
				System.out.println(new Date() + " push failed: " + e);
			}
			socket.close();
		}
	}

	private static boolean pull(String host, int port, String command) throws Exception {
		Socket socket = new Socket(host, port);
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.writeObject(command);
		out.flush();
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
		Object answer = in.readObject();
		socket.close();
		System.out.println("[" + command + "]");
		return printResult(answer);
	}

	// A result is [stdout lines, stderr lines]; a timed-out command's is an empty list.
	private static boolean printResult(Object value) {
		if (!(value instanceof List) || (((List) value).size() != 2 && ((List) value).size() != 0)) {
			System.out.println("  unexpected value: " + value);
			return false;
		}
		List result = (List) value;
		String[] names = { "stdout", "stderr" };
		for (int i = 0; i < result.size(); i++) {
			if (!(result.get(i) instanceof List)) {
				System.out.println("  " + names[i] + ": unexpected value: " + result.get(i));
				continue;
			}
			List lines = (List) result.get(i);
			System.out.println("  " + names[i] + " (" + lines.size() + " lines)");
			for (int j = 0; j < lines.size(); j++) {
				System.out.println("    " + lines.get(j));
			}
		}
		if (result.size() == 0) {
			System.out.println("  (empty list)");
		}
		return true;
	}
}
