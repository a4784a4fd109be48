package com.renbetix.util.threading;

/**
 * <p>
 * Interface to represent the methods required by MonitoredThread for 
 * thread monitoring capabilities.
 * </p>
 *  
 *
 * @see MonitoredThread
 */
public interface IThreadMonitor
{
    /**
     * Returns the thread's logic point (ie: "Running", "Listening to port", etc.) 
     * @return String of latest logic location.
     */
    public abstract String getThreadLogicPoint ();

    /**
     * Sets the thread's logic point (ie: "Running", "Listening to port", etc.)
     * @param str current code flow location label.
     */
    public abstract void setThreadLogicPoint (String str);
}
