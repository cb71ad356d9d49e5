/*
 * Stand-in for the Rendezvous classes' machinery: open and close, the default queue and the
 * intra-process transport.
 */
package com.tibco.tibrv;

/**
 * open ignores its implementation argument and only sets the flag that isValid reports.
 */
public class Tibrv
{
  private static boolean c_valid = false;
  private static TibrvQueue c_defaultQueue = new TibrvQueue();
  private static TibrvProcessTransport c_processTransport = new TibrvProcessTransport();

  public static synchronized void open(int implementation) throws TibrvException
  {
    c_valid = true;
  }

  public static synchronized void close() throws TibrvException
  {
    c_valid = false;
    c_defaultQueue = new TibrvQueue();
    c_processTransport = new TibrvProcessTransport();
  }

  public static synchronized boolean isValid()
  {
    return c_valid;
  }

  public static synchronized TibrvQueue defaultQueue()
  {
    return c_defaultQueue;
  }

  public static synchronized TibrvTransport processTransport()
  {
    return c_processTransport;
  }
}
