/*
 * Declares accessors for a descriptor's string form, class name and object.
 */
package com.renbetix.util.system.io;

public interface ICOWDescriptor
{
  public abstract String getDescriptorString();
  public abstract String getDescriptorClass();
  public abstract Object getDescriptor();
}
