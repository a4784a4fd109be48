package com.renbetix.util.monitoring;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Date;
import java.util.Map;

/**
 * Prints heap usage, and optionally a map's size, on a daemon thread at a fixed interval. It has
 * no handlers.
 */
public class SystemResourceMonitor
{
  protected String title; 
  protected Thread monitorThread = null;
  protected volatile boolean stop = false;
  protected boolean runGCOnInterval = false;
  protected static SystemResourceMonitor globalMonitor = null;
  
  private SystemResourceMonitor()
  {
    this("Unnamed", false);
  }
  
  private SystemResourceMonitor(String title, boolean runGCOnInterval) 
  {
    this.title = title;
    this.runGCOnInterval = runGCOnInterval;
    stop = false;
  }
  
  public void stopMonitor()
  {
    // Only sets the flag. The thread ends after its current sleep.
    stop = true;
  }
  
  public Thread startMonitorThread(int delay) 
  {
    return startMonitorThread(delay, null, null); 
  }
  
  public Thread startMonitorThread(int delay, final String desc, final Map monitoredMap) 
  {
    final MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
    monitorThread = new Thread()
    {
      public void run()
      {
        String description = "";
        StringBuffer message = new StringBuffer();
        // Seconds to milliseconds; for example, 30 becomes 30000.
        long interval = delay * 1000;
        Runtime rt = null;
        if(runGCOnInterval)
        {
          rt = Runtime.getRuntime();
        }
        do
        {
          try
          {
            // With runGCOnInterval, a GC is requested first so the reading leans toward live data.
            if((rt != null) && (runGCOnInterval))
            {
              rt.gc();
            }
            message.setLength(0);
            if(desc != null)
            {
              description = desc;
            }
            long heap = bean.getHeapMemoryUsage().getUsed();
            if(monitoredMap != null)
            {
              message.append(" **** ");
              message.append(title);
              message.append(" VM Heap Monitor: ");
              message.append(description);
              message.append(" [Elements:");
              message.append(monitoredMap.size());
              message.append("] :");
              // Divides by 1,048,576, so 52,428,800 bytes prints as 50MB.
              message.append(Long.toString(heap / 1048576));
              message.append("MB");
            }
            else
            {
              message.append(" **** ");
              message.append(title);
              message.append(" VM Heap Monitor: ");
              message.append(Long.toString(heap / 1048576));
              message.append("MB");
            }
            message.append(" Time:");
            message.append(new Date().toLocaleString());
            message.append(" **** \n");
            System.out.println(message.toString());            
            Thread.sleep(interval);
          }
          catch(Exception e)
          {
            // Any exception, including an interrupt during sleep, ends the loop for good.
            stop = true;
          }
        } while(stop == false);
      }
    };
    monitorThread.setDaemon(true);
    monitorThread.start();
    return monitorThread;
  }
  
  /**
   * Start a new VM Resource Monitor
   * @param title - the monitor title.
   * @param intervalSeconds - the poll interval for the monitor in seconds
   * @param description - the description of the monitor.
   * @param monitoredMap - the map to monitor.
   * @param runGCOnInterval - set true to run GC before VM Memory inspection. Should ordinarily be false.  
   * @return
   * @throws IllegalArgumentException
   */
  public static SystemResourceMonitor startMonitor(String title, int intervalSeconds, final String description, final Map monitoredMap, boolean runGCOnInterval) throws IllegalArgumentException
  {
    SystemResourceMonitor retMonitor = null;
    if(intervalSeconds < 1)
    {
      throw new IllegalArgumentException();
    }
    try
    {
      if(title != null)
      {
        retMonitor = new SystemResourceMonitor(title, runGCOnInterval);
      }
      else
      {
        // With a null title the default constructor is used, and the runGCOnInterval argument is
        // applied after it.
        retMonitor = new SystemResourceMonitor();
        retMonitor.runGCOnInterval = runGCOnInterval;
      }
      if(retMonitor != null)
      {
        retMonitor.startMonitorThread(intervalSeconds, description, monitoredMap); 
      }
    }
    catch(Exception e)
    {
    }
    return retMonitor;
  }

  
  /**
   * Start a new VM Resource Monitor
   * @param intervalSeconds - the poll interval for the monitor in seconds
   * @param description - the description of the monitor.
   * @param monitoredMap - the map to monitor.
   * @return
   * @throws IllegalArgumentException
   */
  public static SystemResourceMonitor startMonitor(int intervalSeconds, final String description, final Map monitoredMap) throws IllegalArgumentException
  {
    return startMonitor(null, intervalSeconds, description, monitoredMap, false);    
  }

  
  /**
   * Start a new VM Resource Monitor
   * @param intervalSeconds - the poll interval for the monitor in seconds 
   * @return
   * @throws IllegalArgumentException
   */
  public static SystemResourceMonitor startMonitor(int intervalSeconds) throws IllegalArgumentException
  {    
    return startMonitor(intervalSeconds, null, null);
  }
}
