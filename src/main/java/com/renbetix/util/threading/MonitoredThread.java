package com.renbetix.util.threading;

/**
 * <p>
 * A MonitoredThread is for use with thread management mechanisms, to provide
 * a thread that can be monitored externally 
 * using <code>getThreadLogicPoint()</code> and <code>setThreadLogicPoint(String)</code>.   
 * </p>
 */
public class MonitoredThread 
	extends Thread
	implements IThreadMonitor
{
    /**
     * Every thread reports "Running" until setThreadLogicPoint is called. A null passed to the
     * setter is stored as is.
     */
    protected String		  m_strThreadLogicPoint = "Running";


    /**
     * Creates a new MonitoredThread object.
     */
    public MonitoredThread () 		   {super();}
    /**
     * Each constructor passes its arguments straight to the matching Thread constructor and adds
     * no state.
     */
    public MonitoredThread (Runnable r)                                      {super(r);}
    public MonitoredThread (Runnable r, String s)                            {super(r, s);}
    public MonitoredThread (String s)                                        {super(s);}
    public MonitoredThread (ThreadGroup tg, Runnable r)            {super(tg, r);}
    public MonitoredThread (ThreadGroup tg, Runnable r, String s)  {super(tg, r, s);}
    public MonitoredThread (ThreadGroup tg, String s)              {super(tg, s);}
    
    /**
     * Returns the thread's logic point (ie: "Running", "Listening to port", etc.) 
     * @return String of latest logic location.
     */
    public String getThreadLogicPoint (){return m_strThreadLogicPoint;}


    /**
     * Sets the thread's logic point (ie: "Running", "Listening to port", etc.)
     * @param str current code flow location label.
     */
    public void setThreadLogicPoint (String str) {m_strThreadLogicPoint = str;}
}
