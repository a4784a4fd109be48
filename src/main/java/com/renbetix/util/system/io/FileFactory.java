package com.renbetix.util.system.io;

/**
 * FileFactory: resolves the file name to use for a given name.
 */
public interface FileFactory {

    public String getNameFile(String strName);
}
