/*
 * Stand-in for the Rendezvous classes' transport: publishes messages and delivers those of
 * a subject to its listeners.
 */
package com.tibco.tibrv;

public abstract class TibrvTransport
{
  private String m_description;

  public abstract void send(TibrvMsg msg) throws TibrvException;

  public abstract boolean isValid();

  public abstract void destroy();

  /** Starts delivering the messages of the subject to the listener. */
  abstract Object listen(TibrvListener listener, String subject) throws TibrvException;

  /** Stops what listen started. */
  abstract void unlisten(Object listening);

  public void setDescription(String description) throws TibrvException
  {
    m_description = description;
  }
}
