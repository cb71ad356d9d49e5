/*
 * Stand-in for the Rendezvous classes' intra-process transport: what is sent on it reaches
 * the listeners of this process whose subject matches ('*' one element, '>' the rest).
 */
package com.tibco.tibrv;

import java.util.concurrent.CopyOnWriteArrayList;

public class TibrvProcessTransport extends TibrvTransport
{
  private CopyOnWriteArrayList m_listeners = new CopyOnWriteArrayList();

  public void send(TibrvMsg msg) throws TibrvException
  {
    for (Object o : m_listeners)
    {
      Object[] entry = (Object[])o;
      if (matches((String)entry[1], msg.getSendSubject()))
        ((TibrvListener)entry[0]).deliver(msg);
    }
  }

  /**
   * Always true here, even after destroy; Rendezvous gives false then.
   */
  public boolean isValid()
  {
    return true;
  }

  public void destroy()
  {
    m_listeners.clear();
  }

  Object listen(TibrvListener listener, String subject)
  {
    Object[] entry = {listener, subject};
    m_listeners.add(entry);
    return entry;
  }

  void unlisten(Object listening)
  {
    m_listeners.remove(listening);
  }

  static boolean matches(String pattern, String subject)
  {
    String[] p = pattern.split("\\.");
    String[] s = subject.split("\\.");
    for (int i = 0; i < p.length; i++)
    {
      if (p[i].equals(">"))
        return i < s.length;
      if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i])))
        return false;
    }
    return p.length == s.length;
  }
}
