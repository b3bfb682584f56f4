/*
 * Serves GPU adapter detail lines from one shared instance and caches each result for 15 seconds.
 * getGPUData holds the syncString lock throughout. When the cache has expired it builds a
 * two-element list: the first element holds the trimmed, non-blank lines from
 * GPUAdapters.getGpuAdapterDetails and the second is a separate list. Otherwise it returns the
 * cached list object. The cache fields are static, so all callers share one result.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class GPUAdapterInfo {

    public static String syncString = new String("GPUAdapterInfo");
    private static GPUAdapterInfo gpuAdaptersObj = null;
    private ArrayList outputList = new ArrayList();
    private ArrayList outList = new ArrayList();
    private ArrayList errList = new ArrayList();
    private static long lastRunTime = 0;
    private static long cachePeriod = 15000;
    private static ArrayList lastResults = new ArrayList();

    /**
     * Creates a new instance of GPUAdapterInfo
     */
    private GPUAdapterInfo() {
    }

    /**
     * Lazily creates the single instance, rechecking under the same lock that getGPUData uses.
     */
    public static GPUAdapterInfo getInstance() {
        if (gpuAdaptersObj == null) {
            synchronized (syncString) {
                if (gpuAdaptersObj == null) {
                    gpuAdaptersObj = new GPUAdapterInfo();
                }
            }
        }
        return gpuAdaptersObj;
    }

    public ArrayList getGPUData(String installPath) {
        synchronized (syncString) {
            long currentTime = System.currentTimeMillis();
            long timeGap = currentTime - lastRunTime;
            // lastRunTime starts at 0, so the first call always refreshes. A call 10000 ms after a
            // refresh returns the same lastResults object, and one at 15000 ms or later rebuilds
            // it. installPath only matters on a refresh.
            if (timeGap >= cachePeriod || lastResults == null) {
                outputList = new ArrayList();
                outList = new ArrayList();
                errList = new ArrayList();
                outputList.add(outList);
                outputList.add(errList);

                GPUAdapters obj = new GPUAdapters(installPath);
                ArrayList driverList = obj.getGpuAdapterDetails();
                if (driverList == null) {
                    driverList = new ArrayList();
                }
                for (int i = 0; i < driverList.size(); i++) {
                    String line = (String) driverList.get(i);
                    if (line == null || line.trim().length() == 0) {
                        continue;
                    }
                    line = line.trim();
                    outList.add(line);
                }
                outputList.set(0, outList);
                lastResults = outputList;
                lastRunTime = System.currentTimeMillis();

            } else {
                if (lastResults != null) {
                    return lastResults;
                }
            }
            return outputList;
        }
    }

    /**
     * Takes the install directory from the first argument or, if there is none, from the
     * EGVMAGENT_INSTALL_DIR environment variable. With neither, an empty path is passed to
     * getGPUData.
     */
    public static void main(String s[]) {
        String dir = "";
        GPUAdapterInfo obj = getInstance();
        if (s.length == 0) {
            try {
                dir = System.getenv("EGVMAGENT_INSTALL_DIR");
                if (dir != null && dir.trim().length() > 0) {
                    EgInstallInfo.setInstallDir(dir);
                }
            } catch (Exception ex) {

            }
        } else {
            EgInstallInfo.setInstallDir(s[0]);
            dir = s[0];
        }

        ArrayList list = obj.getGPUData(dir);
        System.out.println(list);
    }
}
