package com.renbetix.util.msg;

import java.io.IOException;

public class QuoteServer
{
  public static void main(String[] args) throws IOException
  {
    // Starts a queue thread with the default address and port 4445, and posts nothing to it.
    new MulticastQueueThread().start();
  }
}
