/*
 * Handler contract tied to one socket: init with the connection, then processStream over its
 * reader and writer, then uninit.
 */
package com.renbetix.util.net;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.net.Socket;

public interface NetworkDataHandler {

  public void init(Socket s);
  public void processStream(
      BufferedReader inFromClient, PrintStream outToClient);
  public void uninit();

}
