/*
 * Serves one entry of a zip archive through ZipMonikerImpl until a writer is asked for. At that
 * point getMonikerOutputStream looks the entry up in the archive's index to find its source
 * location, copies the entry's bytes there, points m_strFileName at that copy and sets m_bCopied.
 * After that, __getInputStream reads the plain file instead of the archive. The copy has to read
 * from the archive before m_strFileName is reassigned, because __getInputStream and
 * __getOriginalFileInfo both use that field. Once the copy is done, the entry's conversion class
 * is instantiated as an ICOWResolve and given the new location.
 */
package com.renbetix.util.system.io;

import com.renbetix.util.JVMEnvironmentHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copy-on-write zip moniker: entries are read from the archive until an output
 * stream is requested, at which point the entry is copied out to its source
 * location and further access goes to that copy.
 */
public class COWZipMonikerImpl extends ZipMonikerImpl {
    /**
     * Names for the archive index document, its elements and its entry attributes; in main, an
     * ArchiveIndexEntry is built from the same three values: entry name, source location and
     * conversion class name.
     */
    protected static final String         CONST_INDEX_NAME             = "index.xml";
    protected static final String         CONST_INDEX_ELEMENT          = "index";
    protected static final String         CONST_INDEX_ENTRY_ELEMENT    = "entry";
    protected static final String         CONST_INDEX_ENTRY_ATTR_NAME  = "name";
    protected static final String         CONST_INDEX_ENTRY_ATTR_SRC   = "src";
    protected static final String         CONST_INDEX_ENTRY_ATTR_CONVOBJ = "convobj";

    /**
     * Starts false and is set only after a full copy in getMonikerOutputStream. From then on,
     * __getInputStream ignores its arguments and opens m_strFileName as a plain file.
     */
    protected boolean                     m_bCopied            = false;
    protected boolean                     m_strOriginalMoniker = false;

    public COWZipMonikerImpl(String strMoniker) {
        super(strMoniker);
        if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
            JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::COWZipMonikerImpl");
        }
    }

    @Override
    protected InputStream __getInputStream(String strFileName, String strEntry) {
        InputStream inRet = null;
        try {
        	// The arguments matter only before the copy; afterwards m_strFileName names the
        	// extracted file, not the archive.
        	if (m_bCopied) {
        		// Already copied out: read the extracted file directly
        		if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
        			JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::__getInputStream::FileInputStream Based");
        		}
        		inRet = new FileInputStream(m_strFileName);
        	}
            else {
                if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                    JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::__getInputStream::ZipInputStream Based");
                }
        		inRet = super.__getInputStream(strFileName, strEntry);
        	}
        		
        }
        catch (Exception e) {
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::__getInputStream Exception:" + e.toString());
            }
        }
        // Any failure, such as a missing extracted file, gives null instead of an exception.
        return inRet;
    }

    /**
     * Looks up the index entry that records where an archive entry came from. A missing index
     * gives null, and any exception during the lookup also gives null.
     */
    protected ArchiveIndexEntry __getOriginalFileInfo(String strEntry) {
    	ArchiveIndexEntry retObject = null;
    	try {
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::__getOriginalFileInfo::Name:" + strEntry);
            }
    		// getIndex builds a new index from m_strFileName on each call, so this only finds the
    		// archive's index while that field still names the archive, that is, before a copy.
    		ArchiveIndex ai = getIndex(m_strFileName);	// Get the Index from the original file.
    		if (ai != null) {
    			retObject = (ArchiveIndexEntry)ai.getEntries().get(strEntry);
    		}
    	}
    	catch (Exception e) {
    		retObject = null;
    	}
    	return retObject;
    }
    
    /**
     * getMonikerOutputStream: copies the entry out to its source location, switches
     * this moniker to the copied file and flags it as copied.
     */
    @Override
    public OutputStream getMonikerOutputStream() {
    	OutputStream outNew = null;
    	
        String strFileName = null;
        if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
            JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream...");
        }
        try {
            // If the index or entry is missing, aieFileInfo is null. The first dereference below
            // then throws, the catch swallows it and the method returns null without copying
            // anything.
            ArchiveIndexEntry aieFileInfo = __getOriginalFileInfo(m_strEntryName);
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl:elFileInfo:name:"+ aieFileInfo.getEntry());
            }
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl:elFileInfo:src:"+ aieFileInfo.getSourceLocation());
            }
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl:elFileInfo:convobj:"+ aieFileInfo.getConversionClassName());
            }
        	strFileName = aieFileInfo.getSourceLocation();
            File fPath = new File(strFileName);
            // getParent is null for a bare file name, which makes new File throw and the method
            // return null. mkdirs returns false when the directories already exist, and that is
            // not treated as an error.
            boolean bDirs = new File(fPath.getParent()).mkdirs();
            if ((bDirs) && (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5)) {
                JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::bDirs");
            }        
        	// retrieve inputstream;
        	InputStream in = __getInputStream(m_strFileName, m_strEntryName);
        	if (in != null) {
                if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                    JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream:in...");
                }
        		FileOutputStream out = new FileOutputStream(strFileName);
        		if (out != null) {
                    if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                        JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream:out:" + strFileName);
                    }
                    // Copies 32768 bytes at a time. For example, a 70000-byte entry takes reads of
                    // 32768, 32768 and 4464 bytes; then read returns -1 and the loop ends.
                    byte[] bytesContent = new byte[32 * 1024];
                    int cBytes = 0;
                    do {
                        cBytes = in.read(bytesContent);
                        if (cBytes > 0) {
                            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                                JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream:write(" + cBytes + "):" + strFileName);
                            }
                            out.write(bytesContent,0,cBytes);
                        }
                    } while (cBytes > 0);
                    out.flush();
                    out.close();
                    // Reached only after the whole entry has been written and the file closed;
                    // from here on, reads go to the copy.
                    m_bCopied = true;
                    m_strFileName = strFileName;
                    if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
                        JVMEnvironmentHelper.DbgOut("COWZipMonikerImpl::getMonikerOutputStream:outNew...");
                    }
                    // outNew is assigned before the resolver is looked up, so if Class.forName,
                    // newInstance or the cast throws, the catch still lets this stream be
                    // returned.
                    outNew = new FileOutputStream(strFileName);
                    if (outNew != null) {
                        Class clsConvt = Class.forName(aieFileInfo.getConversionClassName());
                        if (clsConvt != null) {
                            ICOWResolve resolver = (ICOWResolve)clsConvt.newInstance();
                            if (resolver != null) {
                                resolver.resolveSimpleNaming("cowarchive://"+m_strMoniker,aieFileInfo.getSourceLocation());
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    	return outNew;
    }
    
    /**
     * Each call builds a fresh ArchiveIndex over the named file; nothing is cached.
     */
    public static ArchiveIndex getIndex(String strFileName) {
    	return new ArchiveIndex(new File(strFileName));
    }
    
    /**
     * Runs only with exactly one argument. It loads that archive's index, adds one fixed entry,
     * serializes the index and writes the result to a fixed path in 2048-byte chunks. Any
     * exception ends it silently.
     */
    public static void main(String[] args) {
    	try {
    	if (args.length == 1) {
            ArchiveIndex index = null;
            System.out.println("Archive File:" + args[0]);
            index = getIndex(args[0]);
            if (index != null) {
                index.add(new ArchiveIndexEntry("DBC9D315-704F-4104-A2BB-9B923D3B9817.trn","/home/user1/file1.trn","com.ila.support.fakeObject"));
                InputStream in = index.serialize();
                FileOutputStream out = new FileOutputStream("/home/user2/archive.index.xml");
                if (out != null) {
                    byte[] buffer = new byte[2048];
                    if (buffer != null) {
                        int cBytes = 0;
                        while ((cBytes = in.read(buffer)) > 0) {
                            out.write(buffer,0,cBytes);
                        }
                    }
                    out.close();
                }
            }
    	}
    	}
    	catch(Exception e) {
    		
    	}
    }
}
