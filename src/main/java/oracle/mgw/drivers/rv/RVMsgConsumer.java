package oracle.mgw.drivers.rv;

import java.util.ArrayList;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Message;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;

/**
 * Takes messages from its subscriber's buffer; what it took goes back when its operation
 * handle rolls back.
 */
public class RVMsgConsumer implements MsgConsumer
{
  private RVSubscriber m_sub;
  private ArrayList    m_taken = new ArrayList();

  RVMsgConsumer(RVSubscriber sub)
  {
    m_sub = sub;
  }

  /**
   * The next buffered message as a MgwMessage with a MgwRvBody, or null when none waits.
   */
  public Message receive() throws GatewayException
  {
    RVSubscriber.Buffered buffered = m_sub.take();
    if (null == buffered)
      return null;
    // Kept until commit, so that rollback can give it back to the subscriber.
    m_taken.add(buffered);
    return toMgwMessage(buffered);
  }

  static MgwMessage toMgwMessage(RVSubscriber.Buffered buffered) throws GatewayException
  {
    TibrvMsg msg = buffered.msg;
    ArrayList fields = new ArrayList();
    try
    {
      // Every field is copied in index order. A failure partway gives no message at all.
      for (int i = 0; i < msg.getNumFields(); i++)
      {
        TibrvMsgField field = msg.getFieldByIndex(i);
        fields.add(new MgwRvField(field.name, field.data));
      }
    }
    catch (TibrvException e)
    {
      throw MgwUtil.GatewayException(e, 201, "cannot read Rendezvous message " + buffered.mid);
    }
    MgwRvBody body = new MgwRvBody(msg.getSendSubject(), msg.getReplySubject(), null, null,
                                   null, fields);
    // Rendezvous messages carry no header, and never expire here.
    MgwMessage mgwMsg = new MgwMessage(buffered.mid, null, body, false,
                                       MgwMessage.EXPIRATION_NEVER, false);
    // The bad-message flags come back from the field that RVOPHandle.moveMessage adds.
    MgwRvField bad = body.findRvField(MgwRvBody.BAD_MSG_FIELD_NAME);
    if (null != bad)
      mgwMsg.setBadMsgFlags(MgwMessage.badMsgStringToFlags(String.valueOf(bad.getValue())));
    return mgwMsg;
  }

  /** What was taken is done with. */
  void commit()
  {
    m_taken.clear();
  }

  /** What was taken goes back in front of the buffer. */
  void rollback()
  {
    // Given back in the order taken, so the buffer is as it was before this consumer took them.
    m_sub.putBack(m_taken);
    m_taken.clear();
  }
}
