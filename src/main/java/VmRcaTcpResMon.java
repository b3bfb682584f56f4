/*
 * Lists current TCP connections as semicolon-separated rows of process name, PID, local and remote
 * IP and port, and latency. getTCPConnectionData first refreshes a PID-to-name table from the "ID
 * Process" counter of every Process instance through CPdh. It then reads raw rows from
 * TcpRowDetails, splits each into pid, local endpoint, remote endpoint and latency, and joins them
 * with the table. A row is dropped when its PID is empty or not in the table, or its latency is
 * negative or unparsable. A header row is put first only when some rows survive, and the PID table
 * persists across calls on the same object.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;
import java.util.Hashtable;

public class VmRcaTcpResMon {

    // Counter object data Path
    private final static String object = "Process";
    private final static String[] counters = {"ID Process"};
    private CPdh pdh = null;

    /**
     * Keys are PID text in the form "" + (long)value, e.g. "1234"; values are process names
     * without any "#n" suffix. Entries are only added or overwritten, never removed.
     */
    private Hashtable pidWithProcessNameHash= new Hashtable();


    /**
     * The counter object and counter are set once here; the query itself is initialized lazily in
     * setPidProcessMapping.
     */
    public VmRcaTcpResMon() {
        pdh = new CPdh();
        pdh.setObject(object);
        pdh.setCounters(counters);
    }

    public ArrayList getTCPConnectionData() {

        setPidProcessMapping();
        ArrayList tcpConnections = TcpRowDetails.getTcpConnections();
        if (tcpConnections == null) {
            tcpConnections = new ArrayList();
        }

        ArrayList tcpConArr = new ArrayList();
        for (int z = 0, zLen = tcpConnections.size();z < zLen;z++) {
            String line = (String)tcpConnections.get(z);
            if ((line == null) || (line.trim().length()==0)) {
                continue;
            }
            line = line.trim();
            // Expected row form is pid;local;remote;latency, e.g. "1234;a:50000;b:443;12.7";
            // fields beyond the fourth are ignored.
            ArrayList tokeinzedData = myTokenizer(line, ";");
            // We are expecting four fields in return.
            if ((tokeinzedData == null) || (tokeinzedData.size() < 4)) {
                continue;
            }
            String procId = (String)tokeinzedData.get(0);
            if ((procId == null) || (procId.trim().length()==0)) {
                continue;
            }
            procId = procId.trim();

            String latencyTimeStr =     (String)tokeinzedData.get(3);
            // getDoubleValue yields -5 for empty or unparsable text, so the check below drops such
            // rows; the cast truncates, so 12.7 becomes 12.
            long latencyTime = (long)getDoubleValue(latencyTimeStr);
            if (latencyTime < 0) {
                continue;
            }

            // The trimmed PID must match the table's key text exactly, so "0012" would not find
            // the entry stored under "12".
            String procName = (String)pidWithProcessNameHash.get(procId);
            if ((procName == null) || (procName.trim().length()==0)) {
                continue;
            }

            String localIpAddress = null;
            String localPort = null;

            String remoteIpAddress = null;
            String remotePort = null;


            String remoteEndPoint = (String)tokeinzedData.get(2);
            String localEndPoint = (String)tokeinzedData.get(1);

            localIpAddress = "";
            localPort = "";
            remoteIpAddress = "";
            remotePort = "";

            // Split is at the first colon; with no colon, or a colon at the start, IP and port
            // both stay empty, and with several colons everything after the first goes into the
            // port.
            int colonIndx = localEndPoint.indexOf(":");
            if (colonIndx > 0) {
                localIpAddress = localEndPoint.substring(0,colonIndx);
                localPort = localEndPoint.substring(colonIndx+1);
            }

            colonIndx = remoteEndPoint.indexOf(":");
            if (colonIndx > 0) {
                remoteIpAddress = remoteEndPoint.substring(0,colonIndx);
                remotePort = remoteEndPoint.substring(colonIndx+1);
            }

            String finalString = procName +";"  + procId + ";" +
                                                    localIpAddress + ";" + localPort + ";" +
                                                    remoteIpAddress + ";" + remotePort + ";" + latencyTime;

            tcpConArr.add(finalString);
        }

        // The header is added only when rows exist, so an empty list means no matching
        // connections.
        if (!tcpConArr.isEmpty()) {
            String header = "PROCESS NAME;PID;LOCAL IP ADDRESS;LOCAL PORT;REMOTE IP ADDRESS;REMOTE PORT;LATENCY (MS)";
            tcpConArr.add(0,header);
        }

        return tcpConArr;
    }



    private void setPidProcessMapping() {
         // Discover all nt instances.
        String[] instances = CPdh.discoverInstances(object);

        if (instances != null) {
        // Initialize the PDH library.
            if (!pdh.isValidPdhQueryHandle()) {
                pdh.InitializePdh();
            }

            // When counter paths are built for the instances, counters are added with sleep
            // enabled; otherwise sleep is turned off before reading.
            if (pdh.getCounterPathWithInstances(instances)) {
                pdh.setSleep(true);
                pdh.addCounters();
            } else {
                pdh.setSleep(false);
            }

            double[][] values = pdh.getCounterValuesForInstance();
            int count = instances.length;
            String tempString = "";
            for (int i=0; i< count; i++){

                tempString = instances[i];
                // Duplicate process instances carry a "#" suffix, e.g. "svchost#3", which is cut
                // to "svchost" so all copies map to the same name.
                int temp = tempString.indexOf("#");
                if(temp > -1) {
                    tempString = tempString.substring(0,temp);
                }

                // Negative readings are skipped, and the table keeps whatever it held for that
                // PID.
                if (values[i][0] < 0) {
                    continue;
                }
                String pid = "" + ((long)values[i][0]);
                pidWithProcessNameHash.put(pid,tempString);

            }
        } else {

            // With no instances discovered, the counter and query handles are closed and the table
            // is left unchanged.
            pdh.closeCounterHandles();
            pdh.closeQueryHandle();

        }
    }

    /**
     * Returns -5 as the sentinel for null, blank or non-numeric input, which callers treat as
     * invalid by checking for values below zero.
     */
    private double getDoubleValue(String number) {
        double doubleValue = -5;
        try {
            if ((number == null) || (number.trim().length() == 0)) {
                return doubleValue;
            }
            number = number.trim();
            doubleValue = Double.parseDouble(number);
        } catch (Exception D) {

            doubleValue =  -5;
        }
        return doubleValue;
    }


    /**
     * Splits on the whole delimiter string, trims each piece and keeps empty fields, so "a; ;b;"
     * gives ["a","","b",""]; null or empty input gives an empty list.
     */
    private ArrayList myTokenizer(String str,String delimeter){
        if ((str == null) || (str.length() == 0)) {
            return new ArrayList();
        }
        
        int position = 0;
        String word=null;
        ArrayList wordsArr = new ArrayList();

        int len = delimeter.length();
        position = str.indexOf(delimeter);
        while(position >= 0){
           word = str.substring(0,position);
           word = word.trim();
           wordsArr.add(word);
           str = str.substring(position + len);
           position = str.indexOf(delimeter);
        }
      word = str.trim();
      wordsArr.add(word);

      return wordsArr;
    }


    /**
     * The install directory comes from the first argument if given, otherwise from the environment
     * variable when it is set and non-blank.
     */
    public static void main(String[] args) {

        VmRcaTcpResMon obj = new VmRcaTcpResMon();

        if (args.length==0) {
            try {
                String egBaseDir = System.getenv("EGVMAGENT_INSTALL_DIR");
                if ((egBaseDir != null) && (egBaseDir.trim().length() > 0)) {
                    EgInstallInfo.setInstallDir(egBaseDir);
                }
            }catch (Exception D){
                // If not base dir found, use default
            }
        } else {
            EgInstallInfo.setInstallDir(args[0]);
        }

        ArrayList y = obj.getTCPConnectionData();


          System.out.println(y);



    }

}
