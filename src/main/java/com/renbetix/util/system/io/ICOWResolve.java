/*
 * Declares name resolution, from an entry or from new and old file names.
 */
package com.renbetix.util.system.io;

public interface ICOWResolve
{
  public abstract int resolveNaming(ICOWResolveEntry pResolverEntry);
  public abstract int resolveSimpleNaming(String strNewFile,String strOldFile);
}
