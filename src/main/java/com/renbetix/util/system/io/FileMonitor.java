package com.renbetix.util.system.io;

import com.renbetix.util.IListener;
import com.renbetix.util.JVMEnvironmentHelper;

import java.io.File;
import java.util.Observable;
import java.util.Timer;

/**
 * FileMonitor: polls a file and notifies its observers whenever the file's
 * last-modified time changes.
 */
public class FileMonitor extends Observable implements IListener {

    /**************************************************************************
     * Private Constants
     *  
     */
    private static final int CONST_DELAY_INVOCATION = 500;
    private static final int CONST_SIGNAL_INTERVAL  = 1000;

    /**************************************************************************
     * Private Members
     *  
     */
    private File             m_fileMonitored        = null;
    private Timer            m_timerMain            = null;

    /**************************************************************************
     * Constructor <java.io.File>
     * @param fileMonitored
     */
    public FileMonitor(File fileMonitored) {
        super();
        __Init(fileMonitored);
    }

    /**************************************************************************
     * Constructor <java.lang.String>
     * @param strPath
     */
    public FileMonitor(String strPath) {
        __Init(new File(strPath));
    }

    /**************************************************************************
     * __Init <java.io.File>
     * @param fileMonitored
     */
    public void __Init(File fileMonitored) {
        try {
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("FileMonitor Monitoring:<A href='./file.out?path="+fileMonitored.getPath()+"'>"+ fileMonitored.getPath() +"</A>");
            }
            m_fileMonitored = fileMonitored;
            // daemon timer, so it does not keep the JVM alive
            m_timerMain = new Timer(true);
            // first check after the initial delay, then once per interval
            m_timerMain.scheduleAtFixedRate(
                    new FileMonitorTask(this, fileMonitored),
                    CONST_DELAY_INVOCATION,
                    CONST_SIGNAL_INTERVAL);
        }
        catch(Exception e) {
        }
    }

    /**************************************************************************
     * listenedEvent <java.lang.Object>
     * @param objArgument
     */
    @Override
    public void listenedEvent(Object objArgument) {
        try {
            setChanged();
            notifyObservers();
        }
        catch(Exception e) {
        }
    }


}
