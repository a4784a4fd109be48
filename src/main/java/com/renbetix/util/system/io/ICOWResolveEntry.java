/*
 * Declares getters and setters that pair an old descriptor with a new one for resolution.
 */
package com.renbetix.util.system.io;

public interface ICOWResolveEntry
{
  public abstract ICOWDescriptor getOldDescriptor();
  public abstract ICOWDescriptor getNewDescriptor();
  
  public abstract void setOldDescriptor(ICOWDescriptor pDescriptor);
  public abstract void setNewDescriptor(ICOWDescriptor pDescriptor);
}
