/*
 * Static helpers that copy files and streams in fixed-size chunks, read a whole stream into a
 * String or byte array, open streams for a moniker through Moniker.parseMoniker, and write or read
 * a prefixed UTF-8 string. Every method that returns a value reports failure as false or null
 * instead of throwing.
 */
package com.renbetix.util.system.io;

import com.renbetix.util.moniker.Moniker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

  public FileUtil() {
  }

  public static boolean copyFile( String strDestination, String strSource ) {
    boolean bRet = false;
    byte[]  byteContents = new byte[2048];
    
    try{
      File      fileOldFile = new File(strSource);
      File      fileNewFile = new File(strDestination);
      
      // createNewFile fails when the destination already exists. In that case no existing file is
      // overwritten and the method returns false.
      if( (fileOldFile != null) && (fileNewFile != null) && fileNewFile.createNewFile()) {
        FileOutputStream  out;
        int         cRead = 0;
        out = new FileOutputStream(fileNewFile);
        if( out != null ) {
          FileInputStream   in;
          in = new FileInputStream(fileOldFile);
          if(in != null) {
            do {
              cRead = in.read(byteContents);
              if( cRead > 0 ) {
                out.write( byteContents, 0, cRead );
              }
            }while(cRead > 0);
            // Success also requires the copy to be the same length as the source.
            if(fileOldFile.length() == fileNewFile.length())
              bRet = true;
            in.close();
          }
          out.close();
        }
      }
    } // end try
    catch( Exception e ) {
      bRet = false;
    }
    return bRet;
  }

  /**
   * The destination stream is written but neither flushed nor closed; true means the source file
   * was read to its end.
   */
  public static boolean copyFileToStream( OutputStream osDestination, String strSource ) {
    boolean bRet = false;
    byte[]  byteContents = new byte[2048];

    try{
      File      fileOldFile = new File(strSource);

      if( (fileOldFile != null) ) {
        int         cRead = 0;
        if( osDestination != null ) {
          FileInputStream   in;
          in = new FileInputStream(fileOldFile);
          if(in != null) {
            do {
              cRead = in.read(byteContents);
              if( cRead > 0 ) {
                osDestination.write( byteContents, 0, cRead );
              }
            }while(cRead > 0);

            bRet = true;
            in.close();
          }
        }
      }
    } // end try
    catch( Exception e ) {
      bRet = false;
    }
    return bRet;
  }

  /**
   * Neither stream is closed, and if either one is null nothing is copied and false is returned.
   */
  public static boolean copyFileToStream( OutputStream osDestination, InputStream in ) {
    boolean bRet = false;
    byte[]  byteContents = new byte[4096];

    try{
      int  cRead = 0;
      if( (osDestination != null) && (in != null) ) {
        do {
          cRead = in.read(byteContents);
          if( cRead > 0 ) {
            osDestination.write( byteContents, 0, cRead );
          }
        }while(cRead > 0);
        bRet = true;
      }
    } // end try
    catch( Exception e ) {
      bRet = false;
    }
    return bRet;

  }

  /**
   * Catches Errors as well as Exceptions. A null from parseMoniker throws inside the try and so
   * also gives null.
   */
  public InputStream getFileInputStream( String strMoniker ) {
    InputStream pRet = null;
    try {
      if(strMoniker != null) {
        pRet = Moniker.parseMoniker(strMoniker).getMonikerInputStream();
      }
    }
    catch(Error err) {
      pRet = null;
    }
    catch(Exception e) {
      pRet = null;
    }
    return pRet;
  }

  public OutputStream getFileOutputStream( String strMoniker ) {
    OutputStream pRet = null;
    try {
      if(strMoniker != null) {
        pRet = Moniker.parseMoniker(strMoniker).getMonikerOutputStream();
      }
    }
    catch(Error err) {
      pRet = null;
    }
    catch(Exception e) {
      pRet = null;
    }
    return pRet;
  }

  /**
   * Decodes with the platform's default charset and leaves the stream open; an empty stream gives
   * an empty string.
   */
  public static String initStringFromInputStream(InputStream in) {
    String              strRet = null;
    byte[]              bytesRead = new byte[2048];
    try {
      if(in != null) {
        ByteArrayOutputStream   bos = new ByteArrayOutputStream();
        if(bos != null) {
          int     cbRead = 0;
          cbRead = in.read(bytesRead);
          while( cbRead > 0 ) {
            bos.write(bytesRead, 0, cbRead);
            cbRead = in.read(bytesRead);
          }
          strRet = new String(bos.toByteArray());
        }
      }
    }
    catch(Error err) {
      strRet = null;
    }
    catch(Exception e) {
      strRet = null;
    }
    return strRet;
  }

  /**
   * Uses the same loop as initStringFromInputStream but returns the raw bytes. An empty stream
   * gives an empty array, and a null stream gives null.
   */
  public static byte[] initBytesFromInputStream(InputStream in) {
    byte[]    bytesRet = null;
    byte[]    bytesRead = new byte[2048];
    try {
      if(in != null) {
        ByteArrayOutputStream   bos = new ByteArrayOutputStream();
        if(bos != null) {
          int     cbRead = 0;
          cbRead = in.read(bytesRead);
          while( cbRead > 0 ) {
            bos.write(bytesRead, 0, cbRead);
            cbRead = in.read(bytesRead);
          }
          bytesRet = bos.toByteArray();
        }
      }
    }
    catch(Error err) {
      bytesRet = null;
    }
    catch(Exception e) {
      bytesRet = null;
    }
    return bytesRet;
  }

  /**
   * Unlike the InputStream variants, this method closes the stream it opened, in the finally
   * block, even when reading fails.
   */
  public static String initStringFromMoniker(String strMoniker) {
    String              strRet = null;
    InputStream         in = null;
    byte[]              bytesRead = new byte[2048];
    try {
      if(strMoniker != null) {
        in = Moniker.parseMoniker(strMoniker).getMonikerInputStream();
        if(in != null) {
            try {
              ByteArrayOutputStream   bos = new ByteArrayOutputStream();
              if(bos != null) {
                int   cbRead = 0;
                      cbRead = in.read( bytesRead );
                while(cbRead > 0) {
                  bos.write(bytesRead, 0, cbRead);
                        cbRead = in.read(bytesRead);
                }
                strRet = new String(bos.toByteArray());
              }
            }
            finally {
          if(in != null) {
            in.close();
          }
            }
        }
      }
    }
    catch(Error err) {
      strRet = null;
    }
    catch(Exception e) {
      strRet = null;
    }
    return strRet;
  }

  /**
   * Reads the two-byte prefix and discards it, then decodes everything left in the stream as
   * UTF-8. The string therefore has to be the last thing in the stream.
   */
  public static String readLongUTFString(DataInputStream dis) {
    String strBuffer = null;
    try {
      byte[]    bytesRead = new byte[ 4 * 1024 ];
      // length prefix is skipped; the rest of the stream is read
      dis.readUnsignedShort();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      if (bo != null) {
        int     cbRead = 0;
        do {
          cbRead = dis.read(bytesRead);
          if (cbRead > 0) {
            bo.write(bytesRead, 0, cbRead);
          }
        }
        while (cbRead > 0);
        bo.flush();
        strBuffer = new String(bo.toByteArray(),"UTF-8");
        bo.close();
      }
    }
    catch (Exception e) {
      strBuffer = null;
    }
    return strBuffer;
  }

  /**
   * The prefix is the character count capped at 65535, not the byte count, and all UTF-8 bytes are
   * written even past the cap. For example, the five-character word "héllo" gets prefix 5 followed
   * by 6 bytes. A null string throws before anything is written.
   */
  public static void writeLongUTFString(DataOutputStream dos, String strBuffer) {
    try {
      if (dos != null) {
        int   cLen = strBuffer.length();
        if (cLen > 65535) {
          cLen = 65535;
        }
        dos.writeShort(cLen);
        dos.write(strBuffer.getBytes("UTF-8"));
      }
    }
    catch (Exception e) {
    }
  }

}
