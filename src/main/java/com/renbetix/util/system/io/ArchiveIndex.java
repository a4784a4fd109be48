/*
 * Loads a name-to-entry index from an index.xml file inside a zip archive, lets callers edit it,
 * and writes it back out as XML. The File constructor scans the archive for the index, parses it,
 * and hands the document to __getIndexContents. That method fills m_hmCurrentEntries with one
 * ArchiveIndexEntry per entry element, keyed by its name attribute. getEntries, setEntires and add
 * all work on that map, and serialize renders it as an index element with single-quoted attributes
 * in a UTF-8 byte stream.
 */
package com.renbetix.util.system.io;

import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.xml.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ArchiveIndex
{
    /**
     * Compared with zip entry names exactly, so the index must sit at the archive root under this
     * name; "dir/index.xml" is not found.
     */
    protected static final String CONST_INDEX_NAME          = "index.xml";
    protected static final String CONST_INDEX_ELEMENT       = "index";
    protected static final String CONST_INDEX_ENTRY_ELEMENT = "entry";
    /**
     * These attribute names must match the ones ArchiveIndexEntry reads, or a written index will
     * not load back.
     */
    protected static final String CONST_INDEX_ENTRY_ATTR_NAME = "name";
    protected static final String CONST_INDEX_ENTRY_ATTR_SRC = "src";
    protected static final String CONST_INDEX_ENTRY_ATTR_CONVOBJ = "convobj";
    protected static final String CONST_INDEX_ENTRY_ATTR_REDIR = "redirect";
    
    
    /**
     * Keyed by entry name. getEntries hands out this live map, not a copy.
     */
    protected HashMap m_hmCurrentEntries = null;
    
    /**
     * A missing or unreadable archive, or one without an index, yields an empty map rather than an
     * exception.
     */
    public ArchiveIndex(File file)
    {
        m_hmCurrentEntries = __getIndexContents(__getIndex(file));
    }
    
    public ArchiveIndex(Document docIndex)
    {
        m_hmCurrentEntries = __getIndexContents(docIndex);        
    }
    
    /**
     * Replaces m_hmCurrentEntries with a new map as a side effect and also returns it, so the
     * constructors' assignment stores that same object. Only the first index element is read, and
     * getElementsByTagName finds entry elements at any depth below it. For duplicate names the
     * last entry wins. An entry without a name is stored under "" because getAttribute returns an
     * empty string. An exception in the loop keeps the entries added so far.
     */
    protected HashMap __getIndexContents(Document docIndex)
    {
        System.out.println("ArchiveIndex::__getIndexedDocuments...");
        
        try                                                                      
        {                
            m_hmCurrentEntries = new HashMap();
            
            System.out.println("ArchiveIndex::__getIndexedDocuments::docIndex:" + docIndex);
            
            if (docIndex != null)
            {
                System.out.println("ArchiveIndex::__getIndexedDocuments::Document...");
                // find the root index element
                Element elIndex = (Element)docIndex.getElementsByTagName(CONST_INDEX_ELEMENT).item(0);
                    
                if (elIndex != null)
                {
                    if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) 
                        {JVMEnvironmentHelper.DbgOut("ArchiveIndex::__getIndexedDocuments::index...");}
                    
                    NodeList nodesEntry = elIndex.getElementsByTagName(CONST_INDEX_ENTRY_ELEMENT);
                    
                    if (nodesEntry != null && nodesEntry.getLength() > 0)
                    {
                        int cIndex = nodesEntry.getLength();
                        
                        Element elCurEntry = null;
                        for(int i = 0;i < cIndex;i ++)
                        {
                            elCurEntry = (Element)nodesEntry.item(i);
                            
                            if (elCurEntry != null)
                            {
                                System.out.println("ArchiveIndex::__getIndexedDocuments::src:" + elCurEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_SRC));
                                System.out.println("ArchiveIndex::__getIndexedDocuments::convobj:" + elCurEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_CONVOBJ));
                                System.out.println("ArchiveIndex::__getIndexedDocuments::redirect:" + elCurEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_REDIR));
                                m_hmCurrentEntries.put(elCurEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_NAME), new ArchiveIndexEntry(elCurEntry));
                            }
                        }
                    }
                }
            }            
        }
        catch (Exception e)
        {
            if (JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) 
                {JVMEnvironmentHelper.DbgOut("ArchiveIndex::__getIndexDocument:Exception:" + e.toString());}
        }
        
        return m_hmCurrentEntries;        
    }
    
    /**
     * Walks the entries in archive order until the index is parsed or the entries run out. Returns
     * null when the file cannot be read or holds no matching entry.
     */
    protected Document __getIndex(File fileInput)
    {
        Document docIndex = null;
        ZipEntry ze = null;        
        
        try
        {       
            FileInputStream fin = new FileInputStream(fileInput);
            if (fin != null)
            {
                ZipInputStream zi = new ZipInputStream(fin);
                if (zi != null)
                {                    
                    try
                    {                        
                        do
                        {
                            ze=zi.getNextEntry();
                            if (ze != null)
                            {
                                String strName = ze.getName();    
                                
                                if (strName.compareTo(CONST_INDEX_NAME) == 0)
                                {
                                    System.out.println("ArchiveIndex::ArchiveIndex::Found Index...");
                                    
                                    // turn the input into a document
                                    docIndex = XMLHelper.load(zi);
                                    
                                    System.out.println("ArchiveIndex::ArchiveIndex::Loaded Index...");  
                                }                                
                            }
                            zi.closeEntry();
                            
                        } while(docIndex == null && ze != null);
                            
                    }
                    catch (Exception e)
                    {
                        System.out.println("ArchiveIndex::ArchiveIndex(itr) Exception:" + e.toString());
                    }
                }                
                fin.close();                                
            }            
        }
        catch (Exception e)
        {
            System.out.println("ArchiveIndex::__getIndex Exception:" + e.toString());
        }
        return docIndex;
    }

    /**
     * Changes made to the returned map change the index directly, and serialize() writes them.
     */
    public HashMap getEntries()
    {
        return m_hmCurrentEntries;
    }
    
    /**
     * The copy is shallow, so entry objects are shared with hm. Any map obtained earlier from
     * getEntries becomes empty, because the old map is cleared and not just dropped. A null hm
     * throws before anything changes.
     */
    public void setEntires(HashMap hm)
    {
        // cloned before the clear, as hm may be the map getEntries returned
        HashMap hmNew = (HashMap)hm.clone();
        m_hmCurrentEntries.clear();
        m_hmCurrentEntries = hmNew;
    }

    /**
     * Stored under the entry's current name, replacing any existing entry with that name.
     */
    public void add(ArchiveIndexEntry aieNew)
    {
        m_hmCurrentEntries.put(aieNew.getEntry(), aieNew);
    }
    
    public InputStream serialize()
    {
        return serialize(m_hmCurrentEntries);
    }
    
    // escapes a value for use inside a single-quoted XML attribute
    protected static String __escapeAttr(String strValue)
    {
        // & is replaced first so the & in the later &lt; and &apos; is not escaped again: "a&b<c"
        // becomes "a&amp;b&lt;c". Double quotes need no escaping inside single-quoted values. Null
        // input throws, so callers check for null first.
        return strValue.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }
    
    /**
     * Each non-null key produces one entry element. Its name attribute comes from the entry's
     * getEntry, not from the key, and a null value yields a bare "<entry  />". Entries appear in
     * HashMap iteration order, which is unspecified. A null or empty map gives "<index></index>".
     */
    public static InputStream serialize(HashMap hmEntries)
    {
        ByteArrayInputStream baisXML = null;
        StringBuffer sbXML = new StringBuffer();
        
        try
        {
            sbXML.append("<" + CONST_INDEX_ELEMENT + ">");
            
            try
            {            
                HashMap hm = hmEntries;
                if (hm != null && hm.size() > 0)
                {
                    Iterator itr = hm.keySet().iterator();
                    String strKey = null;
                    ArchiveIndexEntry aieObj = null;
                    while(itr.hasNext())
                    {
                        strKey = (String)itr.next();
                        if (strKey != null)
                        {
                            sbXML.append("<");
                            sbXML.append(CONST_INDEX_ENTRY_ELEMENT);
                            
                            aieObj = (ArchiveIndexEntry)hm.get(strKey);
                            if (aieObj != null)
                            {
                                // Only null fields are skipped. An entry loaded from XML holds ""
                                // for missing attributes, so it is written back with an empty
                                // attribute such as redirect = ''.
                                if (aieObj.getEntry() != null)
                                {
                                    sbXML.append(" ");
                                    sbXML.append(CONST_INDEX_ENTRY_ATTR_NAME);
                                    sbXML.append(" = '");
                                    sbXML.append(__escapeAttr(aieObj.getEntry()));
                                    sbXML.append("'");
                                }
                                
                                if (aieObj.getSourceLocation() != null)
                                {
                                    sbXML.append(" ");
                                    sbXML.append(CONST_INDEX_ENTRY_ATTR_SRC);
                                    sbXML.append(" = '");
                                    sbXML.append(__escapeAttr(aieObj.getSourceLocation()));
                                    sbXML.append("'");
                                }
                                
                                if (aieObj.getConversionClassName()!= null)
                                {
                                    sbXML.append(" ");
                                    sbXML.append(CONST_INDEX_ENTRY_ATTR_CONVOBJ);
                                    sbXML.append(" = '");
                                    sbXML.append(__escapeAttr(aieObj.getConversionClassName()));
                                    sbXML.append("'");
                                }
                                
                                if (aieObj.getRedirection() != null)
                                {
                                    sbXML.append(" ");
                                    sbXML.append(CONST_INDEX_ENTRY_ATTR_REDIR);
                                    sbXML.append(" = '");
                                    sbXML.append(__escapeAttr(aieObj.getRedirection()));
                                    sbXML.append("'");
                                }                                
                            }
                            sbXML.append("  />");
                        }
                    }
                }
            }
            catch(Exception e2){}
            
            // Appended even after a failure inside the entry loop, so the output still closes the
            // index element around the entries written so far.
            sbXML.append("</" + CONST_INDEX_ELEMENT + ">");
            
            baisXML = new ByteArrayInputStream(sbXML.toString().getBytes("UTF-8"));
        }
        catch(Exception e)
        {
            
        }
        return baisXML;
    }
    
    public static void main(String[] args) 
    {
    }
    
}
