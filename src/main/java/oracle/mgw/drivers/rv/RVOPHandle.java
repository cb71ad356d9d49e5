package oracle.mgw.drivers.rv;

import java.util.ArrayList;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.OPHandle;

/**
 * An operation of a Rendezvous link: commit drops what its consumers took from their
 * subscribers' buffers, rollback puts it back in front, in order.
 */
public class RVOPHandle implements OPHandle
{
  private ArrayList m_consumers = new ArrayList();
  /** Messages removed or moved by ID: {RVSubscriber, Buffered}. */
  private ArrayList m_removed = new ArrayList();

  void addConsumer(RVMsgConsumer consumer)
  {
    m_consumers.add(consumer);
  }

  /**
   * Producers publish at once; the handle has nothing to do with them.
   */
  void addProducer(RVMsgProducer producer)
  {
  }

  void commit()
  {
    // Drops what each consumer took; those messages are gone from the buffers for good.
    for (int i = 0; i < m_consumers.size(); i++)
      ((RVMsgConsumer)m_consumers.get(i)).commit();
    m_removed.clear();
  }

  /**
   * Puts back the latest taken first, so that the buffer has all in their order again.
   */
  void rollback()
  {
    // Each putBack goes in front, so going from latest to earliest restores the order. For
    // example, if A then B were removed, B goes back first and then A goes in front of it.
    for (int i = m_removed.size() - 1; i >= 0; i--)
    {
      Object[] removed = (Object[])m_removed.get(i);
      ArrayList one = new ArrayList();
      one.add(removed[1]);
      ((RVSubscriber)removed[0]).putBack(one);
    }
    m_removed.clear();
    // Consumers are rolled back after the removed messages and in reverse order, so the earliest
    // taken end up in front.
    for (int i = m_consumers.size() - 1; i >= 0; i--)
      ((RVMsgConsumer)m_consumers.get(i)).rollback();
  }

  /**
   * Drops the message with that ID from the subscriber's buffer.
   *
   * @return false when it is not there.
   */
  boolean removeMsg(MessageID mid, RVSubscriber sub)
  {
    RVSubscriber.Buffered buffered = sub.take(mid);
    if (null == buffered)
      return false;
    // Recorded so that rollback can give it back.
    m_removed.add(new Object[] {sub, buffered});
    return true;
  }

  /**
   * Takes the message with that ID from the subscriber's buffer and publishes it on the
   * exception subject, marked as a bad source message.
   *
   * @return the ID of the published message, or null when the message is not there.
   */
  MessageID moveMessage(String subject, MessageID mid, RVSubscriber sub)
    throws GatewayException
  {
    RVSubscriber.Buffered buffered = sub.take(mid);
    if (null == buffered)
      return null;
    // Recorded before the copy and the publish, so a rollback, including one after a failure here,
    // returns the message to the buffer. A publish that has already happened stays published.
    m_removed.add(new Object[] {sub, buffered});
    TibrvMsg bad = new TibrvMsg();
    try
    {
      for (int i = 0; i < buffered.msg.getNumFields(); i++)
      {
        // Any earlier bad-message field is skipped, so the copy carries only the one added below.
        if (!MgwRvBody.BAD_MSG_FIELD_NAME.equals(buffered.msg.getFieldByIndex(i).name))
          bad.add(buffered.msg.getFieldByIndex(i).name, buffered.msg.getFieldByIndex(i).data);
      }
      bad.add(MgwRvBody.BAD_MSG_FIELD_NAME,
              MgwMessage.badMsgFlagsToString(MgwMessage.BAD_SOURCE_MESSAGE));
      bad.setReplySubject(buffered.msg.getReplySubject());
    }
    catch (TibrvException e)
    {
      throw MgwUtil.GatewayException(e, 201, "cannot copy Rendezvous message " + mid);
    }
    // Published on the subscriber's transport, with a new local ID.
    return RVMsgProducer.publish(sub.getTransport(), bad, subject);
  }
}
