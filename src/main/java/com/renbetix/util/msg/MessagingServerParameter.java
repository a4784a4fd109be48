/*
 * Serializable record of this host's canonical name, the addresses of its network interfaces, the
 * creation time, a comment and optional context text. The comment constructor and configure() both
 * fill the host name and addresses through init(). The no-argument constructor leaves both null
 * until configure() is called, though setHostName can also set the name.
 */
package com.renbetix.util.msg;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;

public class MessagingServerParameter implements Serializable 
{
  private static final long serialVersionUID = 9051870616950010922L;
  private String hostName = null;
  private String[] ips = null;
  /**
   * Set when the object is constructed, not when init() runs.
   */
  private Date postDate = new Date();
  private String comment = "";
  private String contextInfo = null;
  
  public MessagingServerParameter()
  {
    return;
  }

  public MessagingServerParameter(String comment)
  {
    this.init();
    this.comment = comment;
  }

  protected void init()
  {
    try
    {
      hostName = InetAddress.getLocalHost().getCanonicalHostName();
      // The addresses of every network interface of this host, loopback included.
      InetAddress[] addrs = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).toArray(InetAddress[]::new);
      // When no addresses are found, ips keeps its earlier value, which is null for a new object.
      if((addrs != null) && (addrs.length > 0))
      {
        this.ips = new String[addrs.length];
        for(int i = 0; i<addrs.length; i++)
        {
          this.ips[i] = addrs[i].getHostAddress();
        }
      }
      
    }
    catch(IOException e)
    {
      // The UnknownHostException from getLocalHost and the SocketException from listing interfaces
      // are both IOExceptions, so either one is printed and leaves the fields only partly set.
      e.printStackTrace();
    }
  }

  public void configure() 
  {
    this.init();
  }

  public String getHostName()
  {
    return hostName;
  }

  public String[] getIps()
  {
    return ips;
  }

  public Date getPostDate()
  {
    return postDate;
  }

  public String getComment()
  {
    return comment;
  }

  public String getContextInfo()
  {
    return contextInfo;
  }

  public void setContextInfo(String contextInfo)
  {
    this.contextInfo = contextInfo;
  }

  public void setHostName(String hostName)
  {
    this.hostName = hostName;
  }
  
  
}
