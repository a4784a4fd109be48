/*
 * Gives every ResourceMonitorEventHandler event an empty body, so a subclass overrides only the
 * events it needs, and adds a helper that prints a message framed by decoration lines.
 */
package com.renbetix.util.monitoring;

import java.util.UUID;

public class BaseResourceMonitorEventHandler implements ResourceMonitor.ResourceMonitorEventHandler
{
  protected static final String BOXEDDECOR = "****************************************\n"; 
  
  public BaseResourceMonitorEventHandler()
  {
    return;
  }
  
  public String getHandlerId()
  {
    // Each call builds a new id from a random UUID, so one instance returns a different id every
    // time it is asked.
    return "Default-"+UUID.randomUUID().toString();
  }
  
  public void intervalEvent(ResourceMonitor.ResourceMonitorContext ctx)
  {
    return;
  }

  public void errorEvent(Exception e)
  {
    return;
  }

  public void initEvent(ResourceMonitor.ResourceMonitorContext ctx)
  {
    return;    
  }  
  
  public void uninitEvent()
  {
    return;
  }
  
  /**
   * Prints the message between two copies of BOXEDDECOR in a single println call.
   */
  protected void boxedOutput(String message) 
  {
    try
    {
      StringBuffer buffer = new StringBuffer();
      if(buffer != null)
      {
        buffer.append(BOXEDDECOR);
        buffer.append(message);
        buffer.append("\n");
        buffer.append(BOXEDDECOR);
        System.out.println(buffer.toString());
      }
    }
    catch(Exception e)
    {
      
    }
  }  
}
