/*
 * Timer task that compares the file's last-modified time with the value it saw last. On any
 * difference, it stores the new value and calls the listener's listenedEvent with null.
 */
package com.renbetix.util.system.io;

import com.renbetix.util.IListener;

import java.io.File;
import java.util.TimerTask;

/**
 * FileMonitorTask: timer task that tells its listener when the monitored
 * file's last-modified time has changed.
 */
public class FileMonitorTask extends TimerTask {
    private File                                     m_fileMonitor        = null;
    private long                                     m_millsLastModified  = 0;
    private IListener                                m_pListener          = null;


    public FileMonitorTask(Object objListener, File fileMonitored) {
        try {
            // If the cast fails, the file is never stored, so every run throws inside its own
            // catch and no event fires.
            m_pListener = (IListener)objListener;
            m_fileMonitor = fileMonitored;
            m_millsLastModified = m_fileMonitor.lastModified();
        }
        catch (Exception e) {
        }
    }

    @Override
    public void run() {
        try {
            // File.lastModified returns 0 for a missing file, so deleting or creating the file
            // also counts as a change.
            if (m_millsLastModified != m_fileMonitor.lastModified()) {
                m_millsLastModified = m_fileMonitor.lastModified();
                if (m_pListener != null) {
                    m_pListener.listenedEvent(null);
                }
            }
        }
        catch (Exception e) {
        }
    }
}
