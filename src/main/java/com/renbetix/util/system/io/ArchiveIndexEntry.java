/*
 * Holds one index entry's four strings: its name, source location, conversion class name and
 * redirection. These are read from an entry element or given directly, and each has a plain getter
 * and setter.
 */
package com.renbetix.util.system.io;

import org.w3c.dom.Element;

public class ArchiveIndexEntry
{
    /**
     * Must match the attribute names ArchiveIndex writes, so that serialized entries load back.
     */
    protected static final String CONST_INDEX_ENTRY_ATTR_NAME = "name";
    protected static final String CONST_INDEX_ENTRY_ATTR_SRC = "src";
    protected static final String CONST_INDEX_ENTRY_ATTR_CONVOBJ = "convobj";
    protected static final String CONST_INDEX_ENTRY_ATTR_REDIR = "redirect";
    
    protected String m_strEntry = null;
    protected String m_strRedirect = null;
    protected String m_strConvt = null;
    protected String m_strSrc = null;
    
    /**
     * Attributes missing from the element become empty strings, not null, because DOM getAttribute
     * returns "". A null element leaves all four fields null.
     */
    public ArchiveIndexEntry(Element elEntry)
    {
        if (elEntry != null)
        {
            m_strEntry = elEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_NAME);
            m_strRedirect = elEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_REDIR);
            m_strConvt = elEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_CONVOBJ);
            m_strSrc = elEntry.getAttribute(CONST_INDEX_ENTRY_ATTR_SRC);            
        }
    }
    
    /**
     * Leaves the redirection null, so ArchiveIndex.serialize omits that attribute.
     */
    public ArchiveIndexEntry(String strEntry, String strSrc, String strConversionClass)
    {
        m_strEntry = strEntry;
        m_strConvt = strConversionClass;
        m_strSrc = strSrc;
    }
    
    public ArchiveIndexEntry(String strEntry, String strSrc, String strConversionClass, String strRedirection)
    {
        m_strEntry = strEntry;
        m_strRedirect = strRedirection;
        m_strConvt = strConversionClass;
        m_strSrc = strSrc;
    }
    
    public String getSourceLocation()
    {
        return m_strSrc;
    }
    
    public String getRedirection()
    {
        return m_strRedirect;
    }
    
    public String getConversionClassName()
    {
        return m_strConvt;
    }
    
    public String getEntry()
    {
        return m_strEntry;
    }
    
    public void setSourceLocation(String strNewVal)
    {
        m_strSrc = strNewVal;
    }
    
    public void setRedirection(String strNewVal)
    {
        m_strRedirect = strNewVal;
    }
    
    public void setConversionClassName(String strNewVal)
    {
        m_strConvt = strNewVal;
    }
    
    /**
     * ArchiveIndex keys an entry by this name when it is added, and changing the name later does
     * not move that key.
     */
    public void setEntry(String strNewVal)
    {
        m_strEntry = strNewVal;
    }
}
