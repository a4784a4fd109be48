/*
 * Read-only view of a queued message: its id, text and extra data.
 */
package com.renbetix.util.msg;

public interface WSSMessagePacket
{
  public String getId();
  
  public String getMessage();

  public String getData();
}
