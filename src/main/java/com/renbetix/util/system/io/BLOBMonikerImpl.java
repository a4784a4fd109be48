/*
 * Implements the moniker and dispose interfaces over one fixed zip file, while its constructor
 * runs a separate JDBC BLOB write-and-read round trip. The moniker string is only stored and
 * returned. The stream methods ignore it and always use the same hard-coded path and the entry
 * "TempArchiveEntry". Reading back needs this order: getMonikerOutputStream, writing, dispose,
 * then getMonikerInputStream. The two private helpers split a string at
 * Moniker.CONST_PROTOCOL_INDICATOR.
 */
package com.renbetix.util.system.io;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BLOBMonikerImpl implements IMoniker, IDispose
{
    /**
     * Set only through setMoniker, because the constructor ignores its argument, so this stays
     * null until then.
     */
    private String    m_strMoniker = null;
    private String    m_strFileName = null;
    private String    m_strEntryName = null;
    private JarEntry  m_je = null;
    /**
     * The archive stream and open entry created by __getOutputStream, kept so dispose can close
     * them.
     */
    private JarOutputStream m_jo = null;
    private ZipEntry  m_ze = null;
    private InputStream m_zi = null;
    

    /**
     * Loads the JDBC driver and opens a local connection. It inserts a fixed row with a byte array
     * bound to the BLOB column, then reads OBJXML from the first row returned and prints it. Each
     * construction inserts another row. A driver-load failure is only printed, and execution
     * continues to getConnection.
     */
    public BLOBMonikerImpl(String strMoniker)
    {
        Connection c = null;
        
        try
        {        
            try
            {
                Class.forName("com.ibm.db2.jdbc.app.DB2Driver");                                 
            }
            catch (Exception e)
            {
                System.out.println("Exception:" + e.toString());
            }        

        c = DriverManager.getConnection("jdbc:db2:*local");

        Statement s = c.createStatement();

        // Write test      
        PreparedStatement ps = c.prepareStatement("INSERT INTO MTBLIB.BLOBTEST (ID,DESC,OBJXML) VALUES(?,?,?)");
        byte[] inByteArray = "<root><level /><level /><level /><level /><level /></root>".getBytes();
        
        ps.setString(1, "TEST2");
        ps.setString(2, "This is blob test#2");
        ps.setBytes(3, inByteArray);
        ps.executeUpdate();       
        
        // Read test
        ResultSet rs = s.executeQuery("SELECT OBJXML FROM MTBLIB.BLOBTEST");
                
        // The query has no filter or ordering, so this first row need not be the row just
        // inserted.
        rs.next();
        
        Blob blob = rs.getBlob(1);
         
        // JDBC Blob positions start at 1, so getBytes(1, length) reads the whole value, with the
        // length cast to int.
        System.out.println("BLOB:" + new String(blob.getBytes(1, (int)blob.length())).trim());
        
        } catch (Exception e)
        {
            System.out.println("Exception:" + e.toString());
        } finally
        {
            try
            {
                if (c != null) c.close();
            } catch (Exception e)
            {
            }
        }

        
    }

    /**
     * Returns the trimmed text before the first protocol indicator, or null when the input is null
     * or has no indicator.
     */
    private String __getMonikerProtocol(String strMoniker)
    {
        String strRet = null;

        try
        {
            if (strMoniker != null)
            {
                int cIndex = strMoniker.indexOf(Moniker.CONST_PROTOCOL_INDICATOR);
                if (cIndex != -1)
                {
                    strRet = strMoniker.substring(0, cIndex);
                    if (strRet != null)
                    {
                        strRet = strRet.trim();
                    }
                    if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
                        JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerProtocol strRet: " + strRet);
                }
            }
        } catch (Exception e)
        {
            strRet = null;
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
                JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerProtocol Exception:" + e.toString());
        }

        return strRet;
    }

    /**
     * Skips the indicator's full length and returns the trimmed text after it, or null when the
     * input is null or has no indicator.
     */
    private String __getMonikerItem(String strMoniker)
    {
        String strRet = null;

        try
        {
            if (strMoniker != null)
            {
                int cIndex = strMoniker.indexOf(Moniker.CONST_PROTOCOL_INDICATOR);
                if (cIndex != -1)
                {
                    cIndex += Moniker.CONST_PROTOCOL_INDICATOR.length();
                    strRet = strMoniker.substring(cIndex);
                    if (strRet != null)
                    {
                        strRet = strRet.trim();
                    }
                    if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
                        JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerProtocol strRet: " + strRet);
                }
            }
        } catch (Exception e)
        {
            strRet = null;
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)
                JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerProtocol Exception:" + e.toString());
        }

        return strRet;
    }

    /**
     * Creates or truncates the file and opens the single "TempArchiveEntry", so every write to the
     * returned stream goes into that entry. Failures are swallowed and the current m_jo is
     * returned.
     */
    private JarOutputStream __getOutputStream(String strFileName)
    {
        try
        {
            // use JarEntry to model ZipEntry
            m_jo = new JarOutputStream(new FileOutputStream(strFileName));
            if (m_jo != null)
            {
                System.out.println("Create JarOutputStream created...");

                m_je = new JarEntry("TempArchiveEntry");
                m_je.setComment("TempArchiveEntry for " + new Date().toLocaleString());

                m_jo.putNextEntry(m_je);
            }
        } catch (Exception e)
        {
        }

        return m_jo;
    }

    /**
     * Reads the entry back by the same name. ZipFile needs the central directory, which is written
     * only when the archive stream is closed, so dispose must run first. On failure the previous
     * m_zi is returned, which is null on first use.
     */
    private InputStream __getInputStream(String strFileName)
    {
        try
        {
            ZipFile zf = new ZipFile(strFileName);
            if (zf != null)
            {
                m_ze = zf.getEntry("TempArchiveEntry");
                m_zi = zf.getInputStream(m_ze);
            }
        } catch (Exception e)
        {
        }

        return m_zi;
    }

    @Override
    public String getMoniker()
    {
        return m_strMoniker;
    }

    @Override
    public void setMoniker(String strMoniker)
    {
        m_strMoniker = strMoniker;
    }

    @Override
    public InputStream getMonikerInputStream()
    {
        System.out.println("ZipMonikerImpl::getMonikerInputStream...");
        return __getInputStream("/ila/aedibtesting/archivetest.zip");
    }

    @Override
    public OutputStream getMonikerOutputStream()
    {
        System.out.println("ZipMonikerImpl::getMonikerOutputStream...");
        return __getOutputStream("/ila/aedibtesting/archivetest.zip");
    }

    /**
     * closeEntry completes the open entry, and close writes the central directory that
     * getMonikerInputStream needs.
     */
    @Override
    public void dispose()
    {
        try
        {
            if (m_jo != null)
            {
                m_jo.closeEntry();
                m_jo.close();
            }
        } catch (Exception e)
        {
        }
    }
}
