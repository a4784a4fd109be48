/*
 * Runs a daemon thread that first calls initEvent on the registered handlers, then calls each
 * handler's intervalEvent once per interval until stopped, and finally calls uninitEvent on each.
 * Handlers sit in a synchronized map keyed by their id. Each handler gets a ResourceMonitorContext
 * whose data calls send keys starting with "_" to a static map shared by every monitor in the JVM,
 * and all other keys to this monitor's own map. The static startMonitor methods build a monitor
 * and start its thread. stopMonitor only sets a flag that the thread checks between sleeps, and
 * getResourceValue reads the shared static map.
 */
package com.renbetix.util.monitoring;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ResourceMonitor
{
  protected String title; 
  protected Thread monitorThread = null;
  /**
   * Callers write this flag and the monitor thread reads it, so volatile makes the change visible
   * without locking.
   */
  protected volatile boolean stop = false;
  protected int intervalSeconds = 60;
  /**
   * A handler whose id matches an existing key replaces the earlier handler.
   */
  protected Map<String,ResourceMonitorEventHandler> handlers = Collections.synchronizedMap(new HashMap<String,ResourceMonitorEventHandler>());
  protected Map<String,Object> sharedCtxData = Collections.synchronizedMap(new HashMap<String,Object>());
  /**
   * Static, so values that one monitor's handlers store under "_" keys can be read by every other
   * monitor's handlers and by getResourceValue.
   */
  protected final static Map<String,Object> globalCtxData = Collections.synchronizedMap(new HashMap<String,Object>());
   
  public interface ResourceMonitorEventHandler
  {
    /**
     * Identify the handler.
     * @return
     */
    public abstract String getHandlerId();
    
    /**
     * Notification of event.
     */
    public abstract void intervalEvent(ResourceMonitorContext ctx);
    
    /**
     * Notification of monitor thread error.
     */
    public abstract void errorEvent(Exception e);
    
    /**
     * Notify enrollment with Monitor.
     */
    public abstract void initEvent(ResourceMonitorContext ctx);
    
    /**
     * Notification un-enrollment from Monitor
     */
    public abstract void uninitEvent();
    
  }
  
  public interface ResourceMonitorContext
  {
    public int getInterval();
    
    public Object getContextData(String key);
    
    public void setContextData(String key, Object value);
  }   
    
  /**
   * Only fills the handler map: null handlers and handlers reporting a null id are skipped, and no
   * thread is started here.
   */
  private ResourceMonitor(String title, int intervalSeconds, ResourceMonitorEventHandler[] handlers) 
  {
    System.out.println("ResourceMonitor::ResourceMonitor("+title+","+intervalSeconds+")");
    this.title = title;
    this.intervalSeconds = intervalSeconds;
    if(handlers != null)
    {
      for(ResourceMonitorEventHandler handler : handlers)
      {
        if((handler != null) && (handler.getHandlerId() != null))
        {
          this.handlers.put(handler.getHandlerId(), handler);
        }
      }
    }
  }
  
  /**
   * Add a handler to the monitor engine.
   * @param handler - the handler to enroll.
   */
  public void addHandler(ResourceMonitorEventHandler handler)
  {
    if((handler != null) && (handler.getHandlerId() != null))
    {
      handlers.put(handler.getHandlerId(), handler);
      // If the thread already exists, the new handler is initialised at once, on the caller's
      // thread, with its own context object; otherwise it is initialised with the others when the
      // thread starts.
      if(monitorThread != null)
      {
        System.out.println("ResourceMonitor::initHandlers("+handler.getHandlerId()+")");
        handler.initEvent(new ResourceMonitorContext()
        {
          @Override
          public int getInterval()
          {
            return ResourceMonitor.this.intervalSeconds;
          }

          @Override
          public Object getContextData(String key)
          {
            Object retObj = null;
            if(key != null)
            {
              // A key beginning with an underscore, such as "_heap", goes to the static map; any
              // other key goes to this monitor's map, and a null key yields null.
              if(key.startsWith("_"))
              {
                retObj = ResourceMonitor.globalCtxData.get(key);
              }
              else
              {
                retObj = ResourceMonitor.this.sharedCtxData.get(key);
              }
            }
            return retObj;
          }
          
          @Override
          public void setContextData(String key, Object value)
          {
            // A null key is ignored, while a null value is stored as given.
            if(key != null)
            {
              if(key.startsWith("_"))
              {
                ResourceMonitor.globalCtxData.put(key, value);
              }
              else
              {
                ResourceMonitor.this.sharedCtxData.put(key, value);                
              }
            }
            return;
          }
        });
      }
    }
  }
  
  
  public void startMonitor()
  {
    // The thread reference is never cleared, so once a thread has been created, even one that has
    // stopped, this call starts nothing.
    if(this.monitorThread == null)
    {
      startMonitorThread(this.intervalSeconds);
    }
  }
  
  public void stopMonitor()
  {
    // The thread sees the flag only after its current sleep ends, so up to intervalSeconds can
    // pass before uninitEvent runs.
    stop = true;
  }
  
  public void stopMonitor(long maxWait)
  {
    stop = true;
    if(this.monitorThread != null)
    {
      if(this.monitorThread.isAlive())
      {
        try
        {
          // Waits at most maxWait milliseconds, where 0 waits until the thread ends as with
          // Thread.join, and returns whether or not the thread has finished.
          this.monitorThread.join(maxWait);
        }
        catch(InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }    
  }

  
  protected Thread startMonitorThread(int delay) 
  {
    // This one context object is shared by all handlers for initEvent and every intervalEvent on
    // this thread, and keys are routed the same way as in addHandler.
    final ResourceMonitorContext ctx = new ResourceMonitorContext()
    {
      @Override
      public int getInterval()
      {
        return ResourceMonitor.this.intervalSeconds;
      }

      @Override
      public Object getContextData(String key)
      {
        Object retObj = null;
        if(key != null)
        {
          if(key.startsWith("_"))
          {
            retObj = ResourceMonitor.globalCtxData.get(key);
          }
          else
          {
            retObj = ResourceMonitor.this.sharedCtxData.get(key);
          }
        }
        return retObj;
      }
      
      @Override
      public void setContextData(String key, Object value)
      {
        if(key != null)
        {
          if(key.startsWith("_"))
          {
            ResourceMonitor.globalCtxData.put(key, value);
          }
          else
          {
            ResourceMonitor.this.sharedCtxData.put(key, value);
          }
        }
        return;
      }
    };
    monitorThread = new Thread()
    {
      public void run()
      {
        // Converts seconds to milliseconds, so 60 becomes 60000.
        long interval = ResourceMonitor.this.intervalSeconds * 1000;
        // Handlers are initialised once, on the monitor thread, before the first interval.
        ResourceMonitor.this.initHandlers(ctx);
        do
        {
          try
          {
            System.out.println("ResourceMonitor::Interval("+ResourceMonitor.this.title+")");
            // On the first pass this skips the handlers if stop was set before the thread began;
            // later passes reach here only after the loop condition has found stop false.
            if(ResourceMonitor.this.stop == false)
            {
              ResourceMonitor.this.runHandlers(interval, ctx);
              Thread.sleep(interval);
            }
          }
          catch(Exception e)
          {
            // Any exception reaching this point ends the loop, such as an interrupt during sleep
            // or an exception thrown by a handler's errorEvent, and uninitHandlers still runs
            // afterwards.
            ResourceMonitor.this.stop = true;
          }
        } while(ResourceMonitor.this.stop == false);
        ResourceMonitor.this.uninitHandlers(ctx);
      }
    };
    // A daemon thread does not keep the JVM running, so the monitor ends with the last non-daemon
    // thread, possibly without uninitEvent.
    monitorThread.setDaemon(true);
    monitorThread.start();
    return monitorThread;
  }
  
  protected void initHandlers(ResourceMonitorContext ctx)
  {
    // Iterating the values view of a synchronized map requires holding the map's lock, which also
    // makes addHandler wait until this pass finishes.
    synchronized(this.handlers)
    {
      Collection<ResourceMonitorEventHandler> values = this.handlers.values();
      if((values != null) && (values.size() > 0))
      {
        for(ResourceMonitorEventHandler handler : values)
        {
          try
          {
            System.out.println("ResourceMonitor::initHandlers("+handler.getHandlerId()+")");
            handler.initEvent(ctx);
          }
          catch(Exception e)
          {
            // A failing initEvent is printed, and the remaining handlers are still initialised.
            e.printStackTrace();
          }
        }
      }      
    }
  }
  
  protected void uninitHandlers(ResourceMonitorContext ctx)
  {
    synchronized(this.handlers)
    {
      Collection<ResourceMonitorEventHandler> values = this.handlers.values();
      if((values != null) && (values.size() > 0))
      {
        for(ResourceMonitorEventHandler handler : values)
        {
          try
          {
            // Exceptions from uninitEvent are printed, so every handler still gets its call.
            handler.uninitEvent();
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }      
    }
  }
  
  protected void runHandlers(long interval, ResourceMonitorContext ctx) 
  {
    synchronized(this.handlers)
    {
      Collection<ResourceMonitorEventHandler> values = this.handlers.values();
      if((values != null) && (values.size() > 0))
      {
        for(ResourceMonitorEventHandler handler : values)
        {
          if(handler != null)
          {
            try
            {
              // An exception from intervalEvent goes to the same handler's errorEvent; an
              // exception thrown by errorEvent is not caught here and stops the monitor thread.
              handler.intervalEvent(ctx);
            }
            catch(Exception e)
            {
              handler.errorEvent(e);
            }
          }
        }
      }      
    }    
  }
  
  
  /**
   * Start a new VM Resource Monitor
   * @param title - the monitor title.
   * @param intervalSeconds - the poll interval for the monitor in seconds
   * @param handlers - the variable list of handlers for the monitor engine.   
   * @return
   * @throws IllegalArgumentException
   * @throws Exception
   */
  public static ResourceMonitor startMonitor(String title, int intervalSeconds, ResourceMonitorEventHandler... handlers) throws IllegalArgumentException, Exception
  {
    ResourceMonitor retMonitor = null;
    // Intervals below one second are rejected before any monitor or thread is created.
    if(intervalSeconds < 1)
    {
      throw new IllegalArgumentException();
    }
    try
    {
      if(title == null)
      {
        // A null title becomes "unnamed", which appears in each interval log line.
        title = "unnamed";
      }
      retMonitor = new ResourceMonitor(title, intervalSeconds, handlers);                  
      if(retMonitor != null)
      {
        retMonitor.startMonitorThread(intervalSeconds);
      }
    }
    catch(Exception e)
    {
      throw e;
    }
    return retMonitor;
  }

  /**
   * Start a new VM Resource Monitor
   * @param intervalSeconds - the poll interval for the monitor in seconds
   * @param handlers - the variable list of handlers for the monitor engine.
   * @return
   * @throws IllegalArgumentException
   * @throws Exception
   */
  public static ResourceMonitor startMonitor(int intervalSeconds, ResourceMonitorEventHandler... handlers) throws IllegalArgumentException, Exception
  {
    return startMonitor(null, intervalSeconds, handlers);
  }

  /**
   * Start a new VM Resource Monitor with a one hour poll interval.
   * @param handlers - the variable list of handlers for the monitor engine.
   * @return
   * @throws IllegalArgumentException
   * @throws Exception
   */
  public static ResourceMonitor startMonitor(ResourceMonitorEventHandler... handlers) throws IllegalArgumentException, Exception
  {    
    // 3600 seconds is one hour.
    return startMonitor(3600, handlers);
  }

  public static Object getResourceValue(String key) throws IllegalArgumentException, Exception
  {
      // Only the static map is read, so only values stored under "_" keys are visible here, and
      // any other key returns null.
      return globalCtxData.get(key);
  }
}
