/*
 * Samples the "Max Input Delay" counter of the per-process user input delay object and returns one
 * "instance=value" line per instance. getInstance hands out one shared object, and
 * getUserProcessInputDelayData does all its work under the syncString lock. That method serves the
 * last result for up to ten seconds; otherwise it discovers instances, reads the counter twice one
 * second apart, and stops the sampler. The result is a two-element list: the lines first, then an
 * error list. main sets the install directory from its first argument or an environment variable,
 * runs one collection and prints it.
 */
import com.eg.EgInstallInfo;

import java.util.ArrayList;

public class UserProcessInputDelay {

    /**
     * Lock that serializes lazy creation in getInstance with each collection run, so static state
     * such as instances, lastResults and lastRunTime is not updated by two callers at once.
     */
    public static String syncString = new String("UserProcessInputDelay");
    private static UserProcessInputDelay userProcessInputDelayObj = null;
    private static String object = "User Input Delay per Process";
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
     * Returned as-is to every caller inside the cache window, so callers share the same list
     * object.
     */
    private static ArrayList lastResults = new  ArrayList();

    private UserProcessInputDelay()
    {

    }

    public static UserProcessInputDelay getInstance()
    {
        if (userProcessInputDelayObj == null)
        {
            synchronized(syncString)
            {
                if (userProcessInputDelayObj == null)
                {
                    userProcessInputDelayObj = new UserProcessInputDelay();
                }
            }
        }
        return userProcessInputDelayObj;
    }

    public ArrayList getUserProcessInputDelayData()
    {
        synchronized(syncString)
        {
            // lastRunTime starts at 0, so the first call always collects; after a run at time T, a
            // call at T+4000 ms returns the cached list and one at T+12000 ms collects again.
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
            // An empty discovery is cached too, so the object is not re-queried for ten seconds.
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
            // Only this second read, taken after the one-second pause, is kept in values.
            values = egPerfUtil.getCounterValue(object, instances, counters);
            // The sampler is stopped and cleared each run, so the next uncached call creates a
            // fresh one.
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
            // Row i of values is paired with instances[i], giving lines such as "name=12.0" from
            // the double's default text.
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

        UserProcessInputDelay obj = getInstance();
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
        ArrayList data = obj.getUserProcessInputDelayData();
        
        System.out.println(data);
    }

}
