/*
 * Treats a moniker as an archive file name followed by an entry name and gives streams to read or
 * write that single entry. Reading opens the archive with ZipFile and returns the entry's stream.
 * Writing rebuilds the archive without the entry and leaves a new entry open on the returned
 * stream, so dispose must be called after writing to close the entry and finish the archive.
 * Static helpers zip the top-level files of a directory, and main drives that from the command
 * line.
 */
package com.renbetix.util.system.io;

import com.renbetix.util.IDispose;
import com.renbetix.util.IILACallback;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.moniker.Moniker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipMonikerImpl implements IMoniker,IDispose
{
  protected String m_strMoniker  = null;
  protected String m_strFileName = null;
  protected String m_strEntryName= null;
  
  /**
   * Archive writer and its open entry from the last getMonikerOutputStream call; dispose closes
   * them.
   */
  protected JarEntry        m_je = null;
  protected JarOutputStream m_jo = null;
  
  /**
   * Entry and stream from the last getMonikerInputStream call, reset to null at its start.
   */
  protected ZipEntry   m_ze = null;
  protected InputStream m_zi = null;
  
  public ZipMonikerImpl(String strMoniker)
  {
    try
    {
      StringBuffer sbRemainder = new StringBuffer();
      
      m_strMoniker = strMoniker;
      
      // The first item is the archive path and the second is the entry name. With one indicator
      // the whole remainder becomes the entry name, and with none the entry name is empty.
      m_strFileName = __getMonikerItem(m_strMoniker,sbRemainder);
      m_strEntryName = __getMonikerItem(sbRemainder.toString(),sbRemainder);
    }
    catch (Exception e)
    {
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::Exception: "+e.toString());
    }
  }
  
  /**
   * Returns the trimmed text before the first item indicator and puts the text after it into
   * sbRemainder, which is cleared first. Without an indicator the string comes back whole and
   * untrimmed. Null input or an exception gives null.
   */
  protected String __getMonikerItem(String strMoniker,StringBuffer sbRemainder)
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
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getMonikerItem Exception:"+e.toString());
    }
    
    return strRet;
  }
  
  /**
   * Rewrites the archive so that strEntry can be written anew. If the archive exists, it is copied
   * to "<name>.temp", recreated with every other entry, and then the new entry is opened. The
   * returned stream is positioned inside that entry. The caller writes the data, and dispose
   * closes the entry and the archive. The temp file is left on disk. On failure null is returned.
   */
  protected JarOutputStream __getOutputStream(String strFileName,String strEntry)
  {
    String strTempFileName = null;
    
    try
    {
      File fileJar = new File(strFileName);
      
      if ((fileJar != null) && (fileJar.exists()))
      {
        strTempFileName           = strFileName+".temp";
        File   deleteFile         = new File(strTempFileName);
        
        // Any existing temp file is removed first, so the copy starts from nothing.
        if (deleteFile.exists()) deleteFile.delete();
        
        // If the copy reports failure, the archive is not opened for writing here and the existing
        // archive is left as it is.
        if (FileUtil.copyFile(strTempFileName,strFileName))
        {
          // Opening FileOutputStream truncates the archive, which is why the copy must succeed
          // first. From here on the temp file is the only full copy.
          m_jo = new JarOutputStream(new FileOutputStream(strFileName));
          
          if (m_jo != null)
          {
            FileInputStream fin = new FileInputStream(strTempFileName);
            
            if (fin != null)
            {
              int count = 0;
              byte[] databuff = new byte[2048];
              ZipEntry ze = null;
              // Reads the temp copy entry by entry; each read returns -1 at the end of the current
              // entry, not of the archive.
              ZipInputStream zi = new ZipInputStream(fin);
              
              // copy every existing entry except the one being rewritten
              do
              {
                ze = zi.getNextEntry();
                
                if (ze != null)
                {
                  try
                  {
                    String strName = ze.getName();
                    
                    // Exact, case-sensitive name match. Only the entry being rewritten is dropped,
                    // so every other entry keeps its original order.
                    if (strEntry.compareTo(strName) != 0)
                    {
                      JarEntry je = null;
                      // Only the name and comment carry over, and every copied entry is
                      // recompressed with DEFLATED.
                      je = new JarEntry(strName);
                      
                      if (je != null)
                      {
                        je.setComment(ze.getComment());
                        je.setMethod(ZipEntry.DEFLATED);
                        
                        m_jo.putNextEntry(je);
                        
                        while ((count = zi.read(databuff,0,2048)) != -1)
                        {
                          m_jo.write(databuff,0,count);
                        }
                        
                        m_jo.closeEntry();
                      }
                    }
                  }
                  finally
                  {
                    // closeEntry runs in finally, so the reader moves past the entry even when it
                    // is skipped or its copy throws.
                    zi.closeEntry();
                  }
                }
              }
              while (ze != null);
              
              zi.close();
            }
            
            if (m_jo != null)
            {
              // The new entry goes last, after all copied entries, and is left open for the
              // caller's writes.
              m_je = new JarEntry(strEntry);
              m_je.setMethod(ZipEntry.DEFLATED);
              // The comment records the entry name and the local time of the write, in
              // Date.toLocaleString form.
              m_je.setComment(strEntry+" for "+new Date().toLocaleString());
              
              m_jo.putNextEntry(m_je);
            }
          }
        }
      }
      else
      {
        // No archive exists yet, so a fresh one holding just the new entry is created.
        m_jo = new JarOutputStream(new FileOutputStream(strFileName));
        
        if (m_jo != null)
        {
          m_je = new JarEntry(strEntry);
          m_je.setMethod(ZipEntry.DEFLATED);
          m_je.setComment(strEntry+" for "+new Date().toLocaleString());
          
          m_jo.putNextEntry(m_je);
        }
      }
    }
    catch (Exception e)
    {
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getOutputStream Exception:"+e.toString());
      
      // A failed rewrite returns null, and an archive whose entries were being copied is put back
      // from the temp copy.
      if (m_jo != null)
      {
        try
        {
          m_jo.close();
        }
        catch (Exception e2)
        {
        }
        
        if ((strTempFileName != null) && (new File(strFileName).delete())) FileUtil.copyFile(strFileName,strTempFileName);
        m_jo = null;
      }
    }
    
    return m_jo;
  }
  
  protected InputStream __getInputStream(String strFileName,String strEntry)
  {
    try
    {
      // Reset first so that a failure returns null rather than the previous stream.
      m_ze = null;
      m_zi = null;
      
      // The ZipFile is not closed here, because the returned entry stream reads through it. A null
      // entry name skips reading and returns null.
      ZipFile zf = new ZipFile(strFileName);
      
      if ((zf != null) && (strEntry != null))
      {
        m_ze = zf.getEntry(strEntry);
        // A missing entry makes getEntry return null, and getInputStream then throws, which the
        // catch turns into a null result.
        m_zi = zf.getInputStream(m_ze);
      }
    }
    catch (Exception e)
    {
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getInputStream Exception:"+e.toString());
    }
    
    return m_zi;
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
    // Returns null on failure; otherwise the caller writes the entry's data and then calls
    // dispose.
    return __getOutputStream(m_strFileName,m_strEntryName);
  }
  
  /**
   * Finishes a write by closing the open entry and then the archive, which writes the archive's
   * central directory. Errors are swallowed, so a failed close is not reported.
   */
  public void dispose()
  {
    try
    {
      if (m_jo != null)
      {
        m_jo.closeEntry();
        m_jo.close();
      }
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Adds one DEFLATED entry named strName that holds all of inData, read in chunks of up to 2048
   * bytes. With bFeedBack a dot is printed per chunk, plus one more with a newline at the end. For
   * example, 5000 bytes read in full chunks of 2048, 2048 and 904 print three dots plus the final
   * one. Neither stream is closed here, errors are swallowed and the result is always false.
   */
  public static boolean writeZipEntryToStream(String strName,InputStream inData,JarOutputStream outZip,boolean bFeedBack)
  {
    try
    {
      byte[] databuff = new byte[2048];
      int count = 0;
      JarEntry je = null;
      
      je = new JarEntry(strName);
      
      if (je != null)
      {
        je.setMethod(ZipEntry.DEFLATED);
        outZip.putNextEntry(je);
        
        while ((count = inData.read(databuff,0,2048)) != -1)
        {
          if (bFeedBack) System.out.print(".");
          
          outZip.write(databuff,0,count);
        }
        
        if (bFeedBack) System.out.println(".");
        
        outZip.closeEntry();
      }
    }
    catch (Exception e)
    {
    }
    
    return false;
  }
  
  public static void main(String[] args)
  {
    // One argument zips that directory into archive.zip. Two arguments with "-d" second also allow
    // deleting the originals, and two with any other second argument do nothing. Any other count
    // prints a blank line.
    if (args.length == 1)
    {
      ZipDirectory(args[0]);
    }
    else if (args.length == 2)
    {
      if (args[1].compareTo("-d") == 0)
      {
        ZipDirectory(args[0],true);
      }
    }
    else
    {
      System.out.println();
    }
  }
  
  public static int ZipDirectory(String strDirectoryPath)
  {
    // Uses the archive name "archive.zip", keeps the originals and prints progress.
    return ZipDirectory(strDirectoryPath,"archive.zip",false,null);
  }
  
  public static int ZipDirectory(String strDirectoryPath,boolean bDeleteOriginal)
  {
    return ZipDirectory(strDirectoryPath,"archive.zip",bDeleteOriginal,null);
  }
  
  /**
   * Zips the top-level files in the directory into strArchive inside that same directory. Always
   * returns 0.
   */
  public static int ZipDirectory(String strDirectoryPath,String strArchive,boolean bDeleteOriginal,IILACallback pCallback)
  {
    // Dots and per-file messages go to standard out only when there is no callback; with a
    // callback, it is given each file name instead.
    boolean bFeedback = true;
    
    if (strDirectoryPath == null) return 0;
    
    JarOutputStream zOut = null;
    
    try
    {
      // The archive is created inside the directory being zipped.
      String strFileName  = strDirectoryPath+File.separator+strArchive;
      
      File   dir = new File(strDirectoryPath);
      
      if ((dir != null) && (dir.isDirectory()))
      {
        if (pCallback != null) bFeedback = false;
        
        File zipFile = new File(strFileName);
        
        if (zipFile != null)
        {
          // The listing is taken before the archive is created, so the archive's name appears in
          // it only if a file of that name already existed.
          String[] entries = dir.list();
          
          if (entries != null)
          {
            // FileOutputStream replaces any earlier archive of the same name.
            zOut = new JarOutputStream(new FileOutputStream(zipFile));
            
            if (zOut != null)
            {
              String strFullPathName = null;
              int    nMax            = entries.length;
              
              for (int nIndex = 0; nIndex < nMax; nIndex++)
              {
                // Skipping the archive's own name keeps it from being added to itself; subdirectories
                // are not zipped.
                if ((entries[nIndex].compareTo(strArchive) != 0) && (new File(dir,entries[nIndex]).isFile()))
                {
                  if (pCallback == null) System.out.println("Zipping file "+entries[nIndex]+" in "+strDirectoryPath);
                  
                  strFullPathName = strDirectoryPath+File.separator+entries[nIndex];
                  
                  FileInputStream fIn = new FileInputStream(strFullPathName);
                  
                  if (fIn != null)
                  {
                    writeZipEntryToStream(entries[nIndex],fIn,zOut,bFeedback);
                    
                    // The callback runs after the entry is written and before the source file is
                    // closed.
                    if (pCallback != null) pCallback.processCallbackRequest(entries[nIndex]);
                    
                    fIn.close();
                  }
                }
              }
              
              zOut.flush();
              zOut.close();
            }
            
            // Deletion needs both this flag and a nonzero "com.ila.compressor.delete.original"
            // setting, which is read per entry with a default of 0, so by default nothing is
            // deleted. It runs only after the archive is closed, and an exception while zipping
            // jumps to the catch and skips it.
            if (bDeleteOriginal)
            {
              for (int nDelete = 0; nDelete < entries.length; nDelete++)
              {
                if (entries[nDelete].compareTo(strArchive) != 0)
                {
                  try
                  {
                    File fDelete = new File(strDirectoryPath+File.separator+entries[nDelete]);
                    
                    if ((fDelete != null) && (JVMEnvironmentHelper.getDefaultAEDIBSettingLong("com.ila.compressor.delete.original",0) != 0))
                    {
                      fDelete.delete();
                    }
                  }
                  catch (Exception e)
                  {
                  }
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) JVMEnvironmentHelper.DbgOut("ZipMonikerImpl::__getOutputStream Exception:"+e.toString());
      
      // The archive is closed with the entries written so far.
      try
      {
        if (zOut != null) zOut.close();
      }
      catch (Exception e2)
      {
      }
    }
    
    return 0;
  }
}
