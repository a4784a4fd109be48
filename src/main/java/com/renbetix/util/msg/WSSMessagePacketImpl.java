/*
 * Holds the packet values, which are set only in the constructor; it is Serializable so that
 * MulticastQueueThread can encode it with SerializeUtil before sending.
 */
package com.renbetix.util.msg;

import java.io.Serializable;

public class WSSMessagePacketImpl implements WSSMessagePacket, Serializable
{
  /**
   * Java serialization checks this value when reading, so a receiver needs a class with the same
   * value.
   */
  private static final long serialVersionUID = -4688112689419167151L;
  private String id = null;
  private String message = null;
  private String data = null;
  
  public WSSMessagePacketImpl(String id, String message, String data)
  {
    this.id = id;
    this.message = message;
    this.data = data;
  }

  @Override
  public String getId()
  {
    return this.id;
  }

  /**
   * @return the message
   */
  public String getMessage()
  {
    return message;
  }

  /**
   * @return the data
   */
  public String getData()
  {
    return data;
  }
}
