/*
 * Samples Windows performance counters from the Memory, Server and Cache objects and returns them
 * as one '#'-separated line. A single shared instance holds three EgPerfInstrumentation readers.
 * Each reader is created when first needed and is stopped and dropped when a read comes back
 * short, so the next call builds a fresh one. getWinMemoryData runs under the syncString lock and
 * returns the previous result until cachePeriod milliseconds have passed. main sets the install
 * directory from an argument or an environment variable and then runs one collection.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class WinMemory {

    /**
     * A new String object rather than the interned literal, so code elsewhere that synchronizes on
     * the literal "WinMemory" cannot share this lock; it guards instance creation and every
     * collection.
     */
    public static String syncString = new String("WinMemory");

    // Constant - START
    private static WinMemory winMemoryObj = null;
    private static String object1 = "Memory";
    /**
     * Read by index in getWinMemoryData: index 7 is the committed-bytes percentage that gets
     * clamped, and a result with fewer than nine entries aborts the collection.
     */
    private static String[] counters1 = { "Free System Page Table Entries", "Page Reads/sec", "Page Writes/sec", "Pages Input/sec", "Pages Output/sec",
            "Pool Nonpaged Bytes", "Pool Paged Bytes", "% Committed Bytes In Use", "Page Faults/sec" };
    private static final String object2 = "Server";
    private static final String[] counters2 = { "Pool Nonpaged Failures", "Pool Paged Failures" };
    private static final String object3 = "Cache";
    private static final String[] counters3 = { "Copy Read Hits %", "Copy Reads/sec" };
    // Constant - END

    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();

    private double[] values1 = null;
    private double[] values2 = null;
    private double[] values3 = null;

    private EgPerfInstrumentation egPerfUtil1 = null;
    private EgPerfInstrumentation egPerfUtil2 = null;
    private EgPerfInstrumentation egPerfUtil3 = null;

    /**
     * Static cache: lastRunTime is when the last collection finished and lastResults is its
     * output, reused while less than cachePeriod (10 000 ms) has passed.
     */
    private static long lastRunTime = 0;
    private static long cachePeriod = 10 * 1000;
    private static ArrayList lastResults = new ArrayList();

    private WinMemory() {
    }

    public static WinMemory getInstance() {
        if (winMemoryObj == null) {
            synchronized (syncString) {
                if (winMemoryObj == null) {
                    winMemoryObj = new WinMemory();
                }
            }
        }
        return winMemoryObj;
    }

    public ArrayList getWinMemoryData() {
        synchronized (syncString) {
            // For example, a call 4 000 ms after the previous one returns the same list object,
            // and a call 10 000 ms or more after it takes a new sample; lastRunTime starting at 0
            // makes the first call collect.
            if ((System.currentTimeMillis() - lastRunTime) < cachePeriod && lastResults != null) {
                return lastResults;
            }
            outputList = new ArrayList();
            outList = new ArrayList();
            errList = new ArrayList();
            outputList.add(outList);
            outputList.add(errList);

            // Memory data collection start
            if (egPerfUtil1 == null) {
                egPerfUtil1 = new EgPerfInstrumentation();
            }
            values1 = egPerfUtil1.getCounterValue(object1, counters1);
            // Without all nine Memory values no line is produced: the reader is stopped and the
            // empty result is cached like a normal one, so later calls wait out the cache period.
            if (values1 == null || values1.length < 9) {
                stopTest1();
                lastResults = outputList;
                lastRunTime = System.currentTimeMillis();
                return outputList;
            }
            if (values1[7] >= 100) {
                values1[7] = 100;
            }
            // -5 marks a Server or Cache counter that could not be read and goes into the output
            // line in place of its value.
            double poolNonpagedFailures = -5;
            double poolPagedFailures = -5;
            if (egPerfUtil2 == null) {
                egPerfUtil2 = new EgPerfInstrumentation();
            }
            values2 = egPerfUtil2.getCounterValue(object2, counters2);
            if (values2 != null && values2.length >= 2) {
                poolNonpagedFailures = values2[0];
                poolPagedFailures = values2[1];
            } else {
                stopTest2();
            }
            double copyReadHits = -5;
            double copyReads = -5;
            if (egPerfUtil3 == null) {
                egPerfUtil3 = new EgPerfInstrumentation();
            }
            values3 = egPerfUtil3.getCounterValue(object3, counters3);
            if (values3 != null && values3.length >= 2) {
                copyReadHits = values3[0];
                copyReads = values3[1];
                // Both cache counters at zero means no copy reads took place, which is reported as
                // a 100 % hit rate rather than 0.
                if (copyReadHits == 0 && copyReads == 0) {
                    copyReadHits = 100;
                }
                if (copyReadHits >= 100) {
                    copyReadHits = 100;
                }
            } else {
                stopTest3();
            }
            // Thirteen fields after "Memory=": the nine Memory counters in counters1 order, then
            // the two Server pool failure counts, then the hit rate and copy-read rate.
            String str = object1 + "=" + values1[0] + "#" + values1[1] + "#" + values1[2] + "#" + values1[3] + "#" + values1[4] + "#" + values1[5] + "#"
                    + values1[6] + "#" + values1[7] + "#" + values1[8] + "#" + poolNonpagedFailures + "#" + poolPagedFailures + "#" + copyReadHits + "#" + copyReads;

            outList.add(str);
            outputList.set(0, outList);
            lastResults = outputList;
            lastRunTime = System.currentTimeMillis();
            return outputList;
        }
    }

    /**
     * Nulling the reader after stopping it makes the next collection create a new
     * EgPerfInstrumentation for this counter object.
     */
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

    private void stopTest3() {
        if (egPerfUtil3 != null) {
            egPerfUtil3.stop();
        }
        egPerfUtil3 = null;
    }

    /**
     * An explicit first argument takes precedence over EGVMAGENT_INSTALL_DIR; a blank variable, or
     * one whose lookup throws, leaves the install directory unset and collection runs anyway.
     */
    public static void main(String[] args) {
        WinMemory tester = WinMemory.getInstance();
        if (args.length == 0) {
            try {
                String tmpDir = System.getenv("EGVMAGENT_INSTALL_DIR");
                if (tmpDir != null && tmpDir.trim().length() > 0) {
                    EgInstallInfo.setInstallDir(tmpDir);
                }
            } catch (Exception ignore) {
            }
        } else {
            EgInstallInfo.setInstallDir(args[0]);
        }
        ArrayList output = tester.getWinMemoryData();
        System.out.println(output);
    }

}
