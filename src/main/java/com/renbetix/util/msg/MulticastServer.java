/*
 * Command-line program that starts a queue thread on port 4447 and posts 10,000 messages one
 * second apart, each with a random UUID id, numbered text and empty data.
 */
package com.renbetix.util.msg;

import java.io.IOException;
import java.util.UUID;

public class MulticastServer
{
  public static void main(String[] args) throws IOException
  {
    MulticastQueueThread q = new MulticastQueueThread("MulticastQueueThread", System.getProperty("renbetix.multicast.address", "230.0.0.1"), "4447");
    if(q != null)
    {
      q.start();
      for(int i = 0; i<10000; i++)
      {
        q.postMessage(UUID.randomUUID().toString(), "New Message:" + i, "");
        try
        {
          Thread.sleep(1000L);
        }
        catch(InterruptedException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
