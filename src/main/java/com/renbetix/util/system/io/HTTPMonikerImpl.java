package com.renbetix.util.system.io;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class HTTPMonikerImpl implements IMoniker,IDispose
{
  /**
   * Raw moniker as given. setMoniker changes only this, not the URL parsed from it in the
   * constructor, so it does not redirect later reads.
   */
  private String m_strMoniker  = null;
  private String m_strURLName  = null;
  private String m_strEntryName= null;
  
  /**
   * Set by each __getInputStream call and overwritten by the next; m_inURL is the one that dispose
   * clears.
   */
  protected URL           m_urlLocation   = null;
  protected URLConnection m_urlConnection = null;
  protected InputStream   m_inURL         = null;
  
  /**
   * Prepended to the first moniker item, so that item holds host and path without a scheme.
   */
  private final String    CONST_HTTP_PROTOCOL_MARKER = "http://";
  
  public HTTPMonikerImpl(String strMoniker)
  {
    // Any exception is swallowed, leaving the fields set before it in place and the rest null.
    try
    {
      StringBuffer sbRemainder = new StringBuffer();
      
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::ctor:"+strMoniker);
      m_strMoniker = strMoniker;
      
      m_strURLName = CONST_HTTP_PROTOCOL_MARKER + __getMonikerItem(m_strMoniker,sbRemainder);
      // sbRemainder.toString() is evaluated before the helper clears the buffer, so one buffer can
      // serve as both input and output. With two indicators this returns the text between them,
      // with one it returns the whole remainder, and with none the remainder is empty and so is
      // the entry name.
      m_strEntryName = __getMonikerItem(sbRemainder.toString(),sbRemainder);
      
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::m_strURLName:"+m_strURLName);
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Returns the trimmed text before the first item indicator and puts the text from one character
   * past it into sbRemainder, which is cleared first. Without an indicator the whole string is
   * returned untrimmed and the remainder stays empty. A null input returns null and leaves the
   * buffer untouched, and any exception also returns null.
   */
  private String __getMonikerItem(String strMoniker,StringBuffer sbRemainder)
  {
    String strRet = null;
    
    try
    {
      if (strMoniker != null)
      {
        if (sbRemainder != null) sbRemainder.setLength(0);
        
        if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getMonikerItem strMoniker:["+strMoniker+"]");
        int cIndex = strMoniker.indexOf(Moniker.CONST_ITEM_INDICATOR);
        
        if (cIndex > -1)
        {
          strRet = strMoniker.substring(0,cIndex);
          if (strRet != null) strRet = strRet.trim();
          if (sbRemainder != null)
          {
            sbRemainder.append(strMoniker.substring(cIndex+1));
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getMonikerItem sbRemainder:["+sbRemainder.toString()+"]");
          }
        }
        else strRet = strMoniker;
      }
    }
    catch (Exception e)
    {
      strRet = null;
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getMonikerItem Exception:"+e.toString());
    }
    
    return strRet;
  }
  
  /**
   * Returns the response stream, or null if parsing, connecting or reading fails. The stream is
   * kept in m_inURL until dispose. Each call replaces the previously kept stream.
   */
  private InputStream __getInputStream(String strFileName)
  {
    try
    {
      // Cleared first so that a failure anywhere below returns null, not a stream from an earlier
      // call.
      m_inURL = null;
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getInputStream::strFileName:"+strFileName);
      
      m_urlLocation = new URL(strFileName);
      if (m_urlLocation != null)
      {
        if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getInputStream::m_urlLocation:check...");
        
        m_urlConnection = m_urlLocation.openConnection();
        if (m_urlConnection != null)
        {
          if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getInputStream::m_urlLocation:m_urlConnection...");
          
          // Input is enabled before connect, because URLConnection settings must be made before
          // the connection is opened.
          m_urlConnection.setDoInput(true);
          m_urlConnection.connect();
          
          // Content type and length are read here only to feed the debug output.
          if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getInputStream::m_urlLocation:m_urlConnection:getContentType:"+m_urlConnection.getContentType());
          if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getInputStream::m_urlLocation:m_urlConnection:getContentLength:"+m_urlConnection.getContentLength());
          
          // For an HTTP error response, such as 404, getInputStream throws, and the catch turns
          // that into a null return.
          m_inURL = m_urlConnection.getInputStream();
        }
      }
    }
    catch (Exception e)
    {
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("HTTPMonikerImpl::__getInputStream Exception:"+e.toString());
    }
    
    return m_inURL;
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
    // Each call opens a new connection to the URL fixed at construction.
    return __getInputStream(m_strURLName);
  }
  
  public OutputStream getMonikerOutputStream()
  {
    // Always null, because this moniker only reads.
    return null;
  }
  
  public void dispose()
  {
    // The caller owns the returned stream and closes it, as with the other monikers.
    m_inURL = null;
  }
  
  public static void main(String[] args)
  {
    try
    {
      System.out.println("HTTPMonikerImpl::main::enter");
      
      JVMEnvironmentHelper.setBuildEnvironment(true);
      // Sends debug output to standard out; the trace lines appear only when
      // RUNTIME_OPTIMIZATION_LEVEL is above 5.
      JVMEnvironmentHelper.setDbgOutWriter(new PrintWriter(System.out));
      
      if (args.length > 0)
      {
        System.out.println("HTTPMonikerImpl::main::parse: "+args[0]);
        // The shared parser picks the implementation, so the returned moniker need not be this
        // class.
        IMoniker pMon = Moniker.parseMoniker(args[0]);
        
        if (pMon != null)
        {
          // A null stream makes the InputStreamReader constructor throw, and the outer catch
          // reports it.
          BufferedReader br = new BufferedReader(new InputStreamReader(pMon.getMonikerInputStream()));
          
          if (br != null)
          {
            char[] charBuffer = new char[4096];
            int cRead = 0;
            
            // Reads up to 4096 characters at a time and prints each chunk until read returns -1 at
            // end of stream.
            while ((cRead = br.read(charBuffer)) != -1)
            {
              System.out.print(new String(charBuffer,0,cRead));
            }
            
            br.close();
          }
          
          // Lets the moniker release the stream it keeps; the reader has closed it.
          if (pMon instanceof IDispose)
          {
            System.out.println("HTTPMonikerImpl::main::Moniker disposable...");
            ((IDispose)pMon).dispose();
          }
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("HTTPMonikerImpl::main Exception: "+e.toString());
    }
  }
}
