/*
 * Stand-in for the Rendezvous classes' event queue: the callbacks of its listeners wait
 * here until a dispatcher runs them.
 */
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;

public class TibrvQueue
{
  private LinkedBlockingQueue m_events = new LinkedBlockingQueue();

  void post(Runnable event)
  {
    m_events.add(event);
  }

  /**
   * Runs the next event, waiting for one.
   */
  void dispatch() throws InterruptedException
  {
    ((Runnable)m_events.take()).run();
  }
}
