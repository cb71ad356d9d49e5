/*
 * Stand-in for the Rendezvous classes' listener: posts the callback of each message of its
 * subject on its queue.
 */
package com.tibco.tibrv;

public class TibrvListener
{
  private TibrvQueue       m_queue;
  private TibrvMsgCallback m_callback;
  private TibrvTransport   m_transport;
  private Object           m_listening;

  public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport,
                       String subject, Object closure)
    throws TibrvException
  {
    // The closure is dropped here; Rendezvous returns it from getClosure.
    m_queue = queue;
    m_callback = callback;
    m_transport = transport;
    m_listening = transport.listen(this, subject);
  }

  void deliver(TibrvMsg msg)
  {
    m_queue.post(() -> m_callback.onMsg(this, msg));
  }

  public void destroy()
  {
    m_transport.unlisten(m_listening);
  }
}
