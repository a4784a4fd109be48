/*
 * Reads and writes a plain file named by the part of a moniker before
 * Moniker.CONST_ITEM_INDICATOR. The constructor and setMoniker both derive m_strFileName through
 * __getMonikerItem. Each stream getter then opens a new FileInputStream or FileOutputStream on
 * that name and keeps the latest one in m_in or m_out. The text after the indicator is computed
 * but thrown away.
 */
package com.renbetix.util.system.io;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassMonikerImpl implements IMoniker, IDispose {

    private String            m_strMoniker         = null;
    private String            m_strFileName        = null;
    /**
     * Never assigned in this class, so it stays null; the stream helpers receive it but do not use
     * it.
     */
    private String            m_strEntryName       = null;
    private OutputStream      m_out                = null;
    private InputStream       m_in                 = null;


    public ClassMonikerImpl(String strMoniker) {
        try {
            StringBuffer sbRemainder = new StringBuffer();
            m_strMoniker = strMoniker;
            m_strFileName = __getMonikerItem(m_strMoniker, sbRemainder);
        }
        catch(Exception e) {
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("ClassMonikerImpl::Exception: "+ e.toString());
            }
        }
    }

    /**
     * Splits at the first indicator. With the indicator at index 6 of a 10-character moniker,
     * characters 0 to 5, trimmed, become the result and characters 7 to 9 go into sbRemainder.
     * Without an indicator, the whole moniker is returned untrimmed; a null moniker gives null and
     * leaves sbRemainder untouched.
     */
    private String __getMonikerItem(String strMoniker, StringBuffer sbRemainder) {
        String strRet = null;
        try {
            if (strMoniker != null) {
                if (sbRemainder != null) {
                    sbRemainder.setLength(0);
                }
                int cIndex = strMoniker.indexOf(Moniker.CONST_ITEM_INDICATOR);
                if (cIndex > -1) {
                    strRet = strMoniker.substring(0,cIndex);
                    if (strRet != null) {
                        strRet = strRet.trim();
                    }
                    if (sbRemainder != null) {
                        sbRemainder.append(strMoniker.substring(cIndex+1));
                    }
                }
                else {
                    strRet = strMoniker;
                }
            }
        }
        catch(Exception e) {
            strRet = null;
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("ClassMonikerImpl::__getMonikerItem Exception:"+ e.toString());
            }
        }
        return strRet;
    }

    /**
     * Each call opens a new stream, which FileOutputStream creates or truncates, and overwrites
     * m_out. A failure, including a null file name, gives null.
     */
    private OutputStream __getOutputStream(String strFileName, String strEntry) {
        try {
            m_out = new FileOutputStream(strFileName);
        }
        catch (Exception e) {
            m_out = null;
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("ClassMonikerImpl::__getOutputStream Exception:"+ e.toString());
            }
        }
        return m_out;
    }

    /**
     * Each call opens a new stream and replaces m_in; a missing file or a null name gives null.
     */
    private InputStream __getInputStream(String strFileName, String strEntry) {
        try {
            m_in = new FileInputStream(strFileName);
        }
        catch (Exception e) {
            m_in = null;
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("ClassMonikerImpl::__getInputStream Exception:"+ e.toString());
            }
        }
        return m_in;
    }


    @Override
    public String getMoniker() {
        return m_strMoniker;
    }

    @Override
    public void setMoniker(String strMoniker) {
        m_strMoniker = strMoniker;
        // Uses a throwaway buffer, so only the file name part is kept.
        m_strFileName = __getMonikerItem(m_strMoniker, new StringBuffer());
    }

    @Override
    public InputStream getMonikerInputStream() {
        return __getInputStream(m_strFileName,m_strEntryName);
    }

    @Override
    public OutputStream getMonikerOutputStream() {
        return __getOutputStream(m_strFileName,m_strEntryName);
    }

    /**
     * Closes nothing, so callers must close the streams they were given.
     */
    @Override
    public void dispose() {
    }
}
