/*
 * Samples the "Max Input Delay" counter of the per-session user input delay object and returns one
 * "instance=value" line per session instance. getInstance supplies a single shared object, and
 * getUserSessionInputDelayData works entirely under the syncString lock. That method returns the
 * cached result when the last run was under ten seconds ago; otherwise it discovers instances,
 * reads the counter twice with a one-second pause, and stops the sampler. The result list holds
 * the lines first and an error list second. main picks the install directory from an argument or
 * environment variable, collects once and prints the lists.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class UserSessionInputDelay {

    /**
     * Serializes lazy creation in getInstance with each collection run, so the static cache fields
     * and instances are not written by two callers together.
     */
    public static String syncString = new String("UserSessionInputDelay");
    private static UserSessionInputDelay userSessionInputDelayObj = null;
    private static String object = "User Input Delay per Session";
    private static String [] counters = {"Max Input Delay" };
    private ArrayList outputList=   new ArrayList();
    private ArrayList outList =   new ArrayList();
    private ArrayList errList =   new ArrayList();
    private static String[] instances = null;
    private double[][] values = null;
    private EgPerfInstrumentation egPerfUtil = null;
    private static long lastRunTime = 0;
    private static long cachePeriod = 1000  * 10; // 10 second cache period.
    /**
     * Handed back unchanged within the cache window, so callers receive the same list object.
     */
    private static ArrayList lastResults = new  ArrayList();

    private UserSessionInputDelay()
    {

    }

    public static UserSessionInputDelay getInstance()
    {
        if (userSessionInputDelayObj == null)
        {
            synchronized(syncString)
            {
                if (userSessionInputDelayObj == null)
                {
                    userSessionInputDelayObj = new UserSessionInputDelay();
                }
            }
        }
        return userSessionInputDelayObj;
    }

    public ArrayList getUserSessionInputDelayData()
    {
        synchronized(syncString)
        {
            // With lastRunTime at 0 the first call collects; after a run at T, a call at T+3000 ms
            // is served from cache and one at T+11000 ms collects afresh.
            long timeDiff = System.currentTimeMillis() - lastRunTime;
            if ((timeDiff < cachePeriod) && 
                (lastResults != null)) {
                return lastResults;
            }
            outputList=   new ArrayList();
            outList =   new ArrayList();
            errList =   new ArrayList();
            outputList.add(outList);
            outputList.add(errList);
            // A discovery with no instances is also cached, so the object is not queried again for
            // ten seconds.
            instances = EgPerfInstrumentation.discoverInstances(object);
            if (instances ==null ||
                instances.length== 0)
            {
                lastResults = outputList;
                lastRunTime = System.currentTimeMillis();
                return outputList;
            }
            if (egPerfUtil == null)
            {
                egPerfUtil = new EgPerfInstrumentation();
            }
            values = egPerfUtil.getCounterValue(object, instances, counters);
            try
            {
                Thread.sleep(1000);
            }catch (Exception D)
            {
                // Do nothing, just sleep whole thread
            }
            // Only this second reading, made after the pause, is kept.
            values = egPerfUtil.getCounterValue(object, instances, counters);
            // The sampler is stopped and dropped after each run; the next uncached call builds a
            // new one.
            stopTest();
            if ((values == null) || (values.length==0))
            {
                stopTest();
                instances =null;
                lastResults = outputList;
                lastRunTime = System.currentTimeMillis();
                return outputList;
            }
            int instanceCount = instances.length;
            System.out.println(instanceCount);
            String line="";
            // values[i][0] is paired with instances[i], producing lines like "session=8.0".
            for (int i=0; i< instanceCount; i++)
            {
                line = instances[i] +"=" + values[i][0];
                outList.add(line);

            }
            outputList.set(0,outList);
            lastResults = outputList;
            lastRunTime = System.currentTimeMillis();
            return outputList;
        }
    }

    private void stopTest()
    {
        if (egPerfUtil !=null)
        {
            egPerfUtil.stop();
        }
        egPerfUtil = null;
    }


     public static void main(String[] args)
    {

        UserSessionInputDelay obj = getInstance();
        if (args.length==0)
        {
            try
            {
                String vmFolder = System.getenv("EGVMAGENT_INSTALL_DIR");
                if ((vmFolder != null) && (vmFolder.trim().length() > 0))
                {
                    EgInstallInfo.setInstallDir(vmFolder);
                }
            }catch (Exception D)
            {
                // Dot do anything, we will use default VM folder
            }
        } else
        {
            EgInstallInfo.setInstallDir(args[0]);
        }
        ArrayList data = obj.getUserSessionInputDelayData();
            
        System.out.println(data);
    }

}
