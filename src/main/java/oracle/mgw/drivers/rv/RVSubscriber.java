package oracle.mgw.drivers.rv;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvTransport;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;

/**
 * Listens on a subject and keeps what arrives, each message with its RVMessageID, in a
 * buffer that its consumers take from.
 */
public class RVSubscriber implements TibrvMsgCallback
{
  /** A buffered message and its ID. */
  static class Buffered
  {
    final RVMessageID mid;
    final TibrvMsg    msg;

    Buffered(RVMessageID mid, TibrvMsg msg)
    {
      this.mid = mid;
      this.msg = msg;
    }
  }

  private TibrvTransport m_transport;
  private Hashtable      m_options;
  private TibrvListener  m_listener;
  /**
   * Every access is synchronized on this object, since onMsg may run on a different thread than
   * the consumers that take messages.
   */
  private LinkedList     m_buffer = new LinkedList();

  /**
   * @param maxHandles the link's number of handles, each of which may hold a consumer of
   *                   this subscriber.
   */
  RVSubscriber(String subName, String subject, TibrvTransport transport, Hashtable options,
               int maxHandles)
    throws GatewayException
  {
    m_transport = transport;
    m_options = options;
    try
    {
      // Callbacks go to the default queue, so messages reach onMsg only while something dispatches
      // that queue.
      m_listener = new TibrvListener(Tibrv.defaultQueue(), this, transport, subject, null);
    }
    catch (TibrvException e)
    {
      throw MgwUtil.GatewayException(e, 201, "subscriber " + subName
                                     + " cannot listen on " + subject);
    }
  }

  public synchronized void onMsg(TibrvListener listener, TibrvMsg msg)
  {
    // The ID is assigned on arrival, before any consumer sees the message, so take(Object) can
    // find it later.
    m_buffer.addLast(new Buffered(RVMessageID.newRVMsgID(), msg));
  }

  public synchronized int getCount()
  {
    return m_buffer.size();
  }

  RVMsgConsumer createConsumer()
  {
    return new RVMsgConsumer(this);
  }

  TibrvTransport getTransport()
  {
    return m_transport;
  }

  /**
   * The options are the consumer's; the subscriber reads none of them.
   */
  void setOptions(Hashtable options)
  {
    m_options = options;
  }

  /**
   * Messages already in the buffer are not cleared here.
   */
  void destroy()
  {
    m_listener.destroy();
  }

  /** Takes the next buffered message, or null. */
  synchronized Buffered take()
  {
    // pollFirst returns null on an empty buffer instead of throwing.
    return (Buffered)m_buffer.pollFirst();
  }

  /** Takes the buffered message with that ID, or null. */
  synchronized Buffered take(Object mid)
  {
    // Only the first match is removed. Removing during the loop works only because the method
    // returns at once; continuing to iterate would fail.
    for (Object o : m_buffer)
    {
      if (((Buffered)o).mid.equals(mid))
      {
        m_buffer.remove(o);
        return (Buffered)o;
      }
    }
    return null;
  }

  /** Puts taken messages back in front of the buffer, in their order. */
  synchronized void putBack(List taken)
  {
    // Inserting at index 0 keeps the taken messages' order, ahead of anything that arrived since.
    // For example, taken [a, b] and buffer [c] give [a, b, c].
    m_buffer.addAll(0, taken);
  }
}
