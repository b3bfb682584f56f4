/*
 * Reads the same eight counters for the TCPv4 and TCPv6 objects, each through its own
 * EgPerfInstrumentation reader kept between refreshes, and returns [result lines, empty error
 * list]. The two reads are independent: a failure on one stops and drops only its reader, and the
 * other's line is still added, so the list holds zero, one or two lines. Refreshes run under the
 * syncString lock, and the result is reused for 10 seconds.
 */
import java.util.ArrayList;

/**
 * In-process collector behind the "vmgtcptraffictest" key: the TCP PDH counters, one
 * "TCPv4=v1#v2#..." and one "TCPv6=v1#v2#..." line in the order of the counters below; an object
 * that cannot be read gives no line. Cached for 10 seconds.
 */
public class TCPTraffic {

	public static String syncString = new String("TCPTraffic");

	private static TCPTraffic tcpTrafficObj = null;
	private static String object1 = "TCPv4";
	private static String object2 = "TCPv6";
	/**
	 * Shared by both objects, so both lines carry their values in this same order.
	 */
	private static String[] counters = { "Segments Received/sec", "Segments Sent/sec", "Segments Retransmitted/sec",
			"Connections Established", "Connection Failures", "Connections Reset", "Connections Active", "Connections Passive" };

	private ArrayList outputList = new ArrayList();
	private ArrayList outList = new ArrayList();
	private ArrayList errList = new ArrayList();
	private double[] values1 = null;
	private double[] values2 = null;
	private EgPerfInstrumentation egPerfUtil1 = null;
	private EgPerfInstrumentation egPerfUtil2 = null;

	private static long lastRunTime = 0;
	private static long cachePeriod = 10 * 1000;
	private static ArrayList lastResults = new ArrayList();

	private TCPTraffic() {
	}

	public static TCPTraffic getInstance() {
		if (tcpTrafficObj == null) {
			synchronized (syncString) {
				if (tcpTrafficObj == null) {
					tcpTrafficObj = new TCPTraffic();
				}
			}
		}
		return tcpTrafficObj;
	}

	public ArrayList getTCPTrafficData() {
		synchronized (syncString) {
			if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
				return lastResults;
			}
			outputList = new ArrayList();
			outList = new ArrayList();
			errList = new ArrayList();
			outputList.add(outList);
			outputList.add(errList);

			if (egPerfUtil1 == null) {
				egPerfUtil1 = new EgPerfInstrumentation();
			}
			values1 = egPerfUtil1.getCounterValue(object1, counters);
			// Fewer values than counters counts as a failure; joinValues is passed counters.length
			// as the count of values to join.
			if (values1 != null && values1.length >= counters.length) {
				outList.add(object1 + "=" + EgPerfInstrumentation.joinValues(values1, counters.length));
			} else {
				// Dropping the reader makes the next refresh build a fresh one for TCPv4 only.
				stopTest1();
			}
			if (egPerfUtil2 == null) {
				egPerfUtil2 = new EgPerfInstrumentation();
			}
			values2 = egPerfUtil2.getCounterValue(object2, counters);
			if (values2 != null && values2.length >= counters.length) {
				outList.add(object2 + "=" + EgPerfInstrumentation.joinValues(values2, counters.length));
			} else {
				stopTest2();
			}
			outputList.set(0, outList);
			lastResults = outputList;
			lastRunTime = System.currentTimeMillis();
			return outputList;
		}
	}

	private void stopTest1() {
		if (egPerfUtil1 != null) {
			egPerfUtil1.stop();
		}
		egPerfUtil1 = null;
	}

	private void stopTest2() {
		if (egPerfUtil2 != null) {
			egPerfUtil2.stop();
		}
		egPerfUtil2 = null;
	}
}
