/*
 * Maps a gateway message onto a TibrvMsg and sends it on the transport given at construction, to
 * the subject that the producer parameters name as native destination. send builds the message and
 * hands it to publish, which sets the send subject and sends it. publish is static and is also
 * used by RVOPHandle to send to other subjects. Each successful send gets a fresh RVMessageID made
 * locally.
 */
package oracle.mgw.drivers.rv;

import java.util.ArrayList;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvTransport;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgProducer;

/**
 * Publishes messages on the subject of its producer parameters.
 */
public class RVMsgProducer implements MsgProducer
{
  private TibrvTransport   m_transport;
  private RVProducerParams m_params;

  RVMsgProducer(TibrvTransport transport, RVProducerParams params)
  {
    m_transport = transport;
    m_params = params;
  }

  /**
   * Publishes a MgwRvBody's fields and reply subject, or a MgwBasicBody or MgwRawBody as
   * the MGW_RAW_MSG field.
   */
  public RVMessageID send(Message msg) throws MessageException, GatewayException
  {
    // A message that is not a MgwMessage has a null body, falls to the last branch and fails with
    // 201.
    MsgBody body = (msg instanceof MgwMessage) ? ((MgwMessage)msg).getMsgBody() : null;
    TibrvMsg rvMsg = new TibrvMsg();
    try
    {
      if (body instanceof MgwRvBody)
      {
        ArrayList fields = ((MgwRvBody)body).getRvFields();
        // A null field list adds no fields, but the reply subject is still set.
        for (int i = 0; null != fields && i < fields.size(); i++)
        {
          MgwRvField field = (MgwRvField)fields.get(i);
          rvMsg.add(field.getName(), field.getValue());
        }
        rvMsg.setReplySubject(((MgwRvBody)body).getReplySubject());
      }
      else if (body instanceof MgwBasicBody)
      {
        MgwBasicBody basic = (MgwBasicBody)body;
        // Text is used when the body says it has a non-null text value; otherwise the raw value is
        // used.
        rvMsg.add(MgwRvBody.RAW_MSG_FIELD_NAME,
                  (basic.hasTextValue() && null != basic.getTextValue())
                  ? basic.getTextValue() : basic.getRawValue());
      }
      else if (body instanceof MgwRawBody)
        rvMsg.add(MgwRvBody.RAW_MSG_FIELD_NAME, ((MgwRawBody)body).getRawValue());
      else
        throw MgwUtil.MessageException(msg.getMsgId(), null, 201,
                                       "message body cannot be published on Rendezvous");
    }
    catch (TibrvException e)
    {
      throw MgwUtil.MessageException(msg.getMsgId(), e, 201, "cannot map message to Rendezvous");
    }
    return publish(m_transport, rvMsg, m_params.getDestNativeName());
  }

  static RVMessageID publish(TibrvTransport transport, TibrvMsg rvMsg, String subject)
    throws GatewayException
  {
    try
    {
      rvMsg.setSendSubject(subject);
      transport.send(rvMsg);
      // The ID is made only after send returns, so a failed send yields no ID and consumes no
      // sequence number.
      return RVMessageID.newRVMsgID();
    }
    catch (TibrvException e)
    {
      throw MgwUtil.GatewayException(e, 201, "cannot publish on " + subject);
    }
  }
}
