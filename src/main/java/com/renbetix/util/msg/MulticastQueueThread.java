/*
 * Sends posted messages as UDP datagrams to a multicast group address and port. Callers on any
 * thread add packets with postMessage. run() drains the queue, encodes each packet into a string
 * with SerializeUtil, converts that string to UTF-8 bytes and sends it from a single
 * DatagramSocket. The thread keeps running until an exception escapes processing, and then closes
 * the socket.
 */
package com.renbetix.util.msg;

import com.renbetix.util.serialization.SerializeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MulticastQueueThread extends Thread
{
  protected DatagramSocket socket = null;
  protected String address = null;
  protected int port = 0;
  protected BufferedReader in = null;
  protected boolean moreQuotes = true;
  /**
   * The queue is unbounded, so offer in postMessage never rejects a packet.
   */
  protected LinkedBlockingQueue<WSSMessagePacket> queueMessages = new LinkedBlockingQueue<WSSMessagePacket>();
  private long FIVE_SECONDS = 5000;

  public MulticastQueueThread() throws IOException
  {
    this("MulticastQueueThread", System.getProperty("renbetix.multicast.address", "230.0.0.1"), "4445");
  }

  public MulticastQueueThread(String name, String address, String port) throws IOException
  {
    super(name);
    // A non-numeric port throws NumberFormatException before the socket is opened.
    this.port = Integer.parseInt(port);
    this.address = address;
    socket = new DatagramSocket();
  }

  public void postMessage(String id, String message, String data)
  {
    queueMessages.offer(new WSSMessagePacketImpl(id, message, data));
  }

  public void run()
  {
    while(moreQuotes)
    {
      try
      {
        // processQueueEntries is called over and over. Only an exception, such as an interrupt
        // during poll, leaves this loop; moreQuotes then ends the outer loop and the socket is
        // closed.
        while(true)
        {
          this.processQueueEntries();
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        moreQuotes = false;
      }
    }
    socket.close();
  }

  protected void processQueueEntries() throws InterruptedException
  {
    WSSMessagePacket holder = null;
    String message = null;
    String encoded = null;
    do
    {
      // Waits up to five seconds for a packet and returns null on timeout, so an idle queue wakes
      // the thread once every five seconds.
      holder = queueMessages.poll(FIVE_SECONDS, TimeUnit.MILLISECONDS);
      if(holder != null)
      {
        message = holder.getMessage();
        // A packet with a null message is taken off the queue and dropped without being sent.
        if(message != null)
        {
          try
          {
            InetAddress group = InetAddress.getByName(this.address);
            if(group != null)
            {
              System.out.println("WSSMessagePacket Message:" + message);
              // The cast holds for packets added by postMessage, which always queues a
              // WSSMessagePacketImpl.
              encoded = SerializeUtil.getEncodedObject((WSSMessagePacketImpl)holder);
              System.out.println("encoded:" + encoded);
              byte[] buf = encoded.getBytes("utf-8");
              if(buf != null)
              {
                DatagramPacket packet = new DatagramPacket(buf, buf.length, group, this.port);
                socket.send(packet);
              }
            }
          }
          catch(UnknownHostException e1)
          {
            // A failed lookup, encoding or send is printed and that packet is lost; the loop moves
            // on to the next packet.
            e1.printStackTrace();
          }
          catch(UnsupportedEncodingException e)
          {
            e.printStackTrace();
          }
          catch(IOException e)
          {
            e.printStackTrace();
          }
        }
      }
    } while(queueMessages.size() > 0);
  }
}
