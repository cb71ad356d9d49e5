/*
 * Stand-in for the Rendezvous classes' dispatcher: a daemon thread that runs the events of
 * a queue until it is destroyed.
 */
package com.tibco.tibrv;

public class TibrvDispatcher extends Thread
{
  private TibrvQueue m_queue;
  private volatile boolean m_running = true;

  public TibrvDispatcher(String name, TibrvQueue queue)
  {
    super(name);
    m_queue = queue;
    setDaemon(true);
    start();
  }

  @Override
  public void run()
  {
    try
    {
      while (m_running)
        m_queue.dispatch();
    }
    catch (InterruptedException e)
    {
      // destroyed
    }
  }

  public void destroy()
  {
    m_running = false;
    interrupt();
  }
}
