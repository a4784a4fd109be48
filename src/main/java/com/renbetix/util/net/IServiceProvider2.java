/*
 * The same handler contract as IServiceProvider, except that Process reads from the client through
 * a BufferedReader instead of a DataInputStream.
 */
package com.renbetix.util.net;

import java.io.BufferedReader;
import java.io.PrintStream;

public interface IServiceProvider2 {

  public void Init(Object thisConnection);
  public String Process(String strRequest, BufferedReader inFromClient, PrintStream outToClient);
  public byte[] getBinaryStreamData();
  public void Uninit();

}
