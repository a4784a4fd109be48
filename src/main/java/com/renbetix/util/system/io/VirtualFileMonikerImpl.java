/*
 * Maps a moniker onto a file under a configured root directory and opens that file for reading or
 * writing. The constructor reads the root from an instance property, defaulting to "/home". It
 * appends the moniker's first item directly and keeps the result only if its canonical form stays
 * inside the root. The stream methods open that file afresh on each call and remember the last
 * stream in a field. dispose does nothing, so callers close what they get.
 */
package com.renbetix.util.system.io;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VirtualFileMonikerImpl implements IMoniker,IDispose
{
  private String m_strMoniker  = null;
  private String m_strFileName = null;
  private String m_strEntryName= null;
  
  /**
   * Last streams opened; each call to a stream method replaces the matching field, and dispose
   * leaves them open.
   */
  private OutputStream m_out = null;
  private InputStream  m_in = null;
  
  /**
   * Root of all paths. The moniker item is appended without a separator, so the item needs to
   * start with one.
   */
  protected String m_strBaseDir = null;
 
  public VirtualFileMonikerImpl(String strMoniker)
  {
    try
    {
      try
      {
        // A failure reading the property is ignored and falls through to the default below.
        m_strBaseDir = JVMEnvironmentHelper.getEnvInstanceProperty("ila.virtual.directory.root");
      }
      catch (Exception e) 
      {
      }
      
      if (m_strBaseDir == null) m_strBaseDir = "/home";
      
      StringBuffer sbRemainder = new StringBuffer();
      
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::ctor:"+strMoniker);
      m_strMoniker = strMoniker;
      
      // With root "/home", item "/docs/a.txt" gives "/home/docs/a.txt" and is kept. Item "x" gives
      // "/homex", which lies outside the root and leaves the file name null.
      m_strFileName = __getPathWithinBase(m_strBaseDir + __getMonikerItem(m_strMoniker,sbRemainder));
    }
    catch (Exception e)
    {
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::Exception: "+e.toString());
    }
  }
  
  /**
   * Canonicalizes both root and candidate and returns the candidate unchanged if it equals the
   * root or lies below it, else null. For example, "/home/../etc" resolves to "/etc" and is
   * rejected. Comparing against the root plus a separator keeps "/homex" from matching "/home".
   * getCanonicalPath can throw IOException, which the constructor's catch absorbs, leaving the
   * file name null.
   */
  private String __getPathWithinBase(String strPath) throws IOException
  {
    String strBase     = new File(m_strBaseDir).getCanonicalPath();
    String strResolved = new File(strPath).getCanonicalPath();
    String strPrefix   = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
    
    if (strResolved.equals(strBase) || strResolved.startsWith(strPrefix)) return strPath;
    
    if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::path outside of root: "+strPath);
    return null;
  }
  
  /**
   * Returns the trimmed text before the first item indicator and puts the rest after it into the
   * cleared buffer. Without an indicator it returns the whole string untrimmed. Null input or an
   * exception gives null.
   */
  private String __getMonikerItem(String strMoniker,StringBuffer sbRemainder)
  {
    String strRet = null;
    
    try
    {
      if (strMoniker != null)
      {
        if (sbRemainder != null) sbRemainder.setLength(0);
        
        int cIndex = strMoniker.indexOf(Moniker.CONST_ITEM_INDICATOR);
        
        if (cIndex > -1)
        {
          strRet = strMoniker.substring(0,cIndex);
          if (strRet != null) strRet = strRet.trim();
          if (sbRemainder != null)
          {
            sbRemainder.append(strMoniker.substring(cIndex+1));
          }
        }
        else strRet = strMoniker;
      }
    }
    catch (Exception e)
    {
      strRet = null;
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::__getMonikerItem Exception:"+e.toString());
    }
    
    return strRet;
  }
  
  private OutputStream __getOutputStream(String strFileName,String strEntry)
  {
    try
    {
      // A null m_strFileName makes this throw, and the failure gives null.
      m_out = new FileOutputStream(strFileName);
    }
    catch (Exception e)
    {
      m_out = null;
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::__getOutputStream Exception:"+e.toString());
    }
    
    return m_out;
  }
  
  private InputStream __getInputStream(String strFileName,String strEntry)
  {
    try
    {
      // On failure m_in is null, not an earlier stream.
      m_in = new FileInputStream(strFileName);
    }
    catch (Exception e)
    {
      m_in = null;
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("VirtualFileMonikerImpl::__getInputStream Exception:"+e.toString());
    }
    
    return m_in;
  }
  
  public String getMoniker()
  {
    return m_strMoniker;
  }
  
  public void setMoniker(String strMoniker)
  {
    m_strMoniker = strMoniker;
  }
  
  public InputStream getMonikerInputStream()
  {
    return __getInputStream(m_strFileName,m_strEntryName);
  }
  
  public OutputStream getMonikerOutputStream()
  {
    return __getOutputStream(m_strFileName,m_strEntryName);
  }
  
  public void dispose()
  {
  }
}
