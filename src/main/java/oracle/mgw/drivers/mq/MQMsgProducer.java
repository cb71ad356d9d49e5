package oracle.mgw.drivers.mq;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRawBody;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MgwRvField;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.drivers.JmsUtil;
import oracle.mgw.drivers.ProducerParams;

/**
 * Puts messages on an MQ queue through one MQOPHandle.
 */
public class MQMsgProducer implements MsgProducer
{
  private String  m_qname;
  private String  m_name;
  private MQQueue m_queue;
  private boolean m_isTransactional;

  /**
   * Opens the queue for output with those open options.
   *
   * @param name             the producer's name for messages.
   * @param isLog            whether the producer writes log messages; any producer can.
   * @param passContext      adds MQOO_PASS_ALL_CONTEXT to the open options.
   * @param failIfQuiescing  adds MQOO_FAIL_IF_QUIESCING to the open options.
   */
  MQMsgProducer(String qname, MQOPHandle oph, boolean isTransactional, int openOptions,
                String name, boolean isLog, boolean passContext, boolean failIfQuiescing)
    throws GatewayException
  {
    m_qname = qname;
    m_name = name;
    m_isTransactional = isTransactional;
    // The MQ_openOptions bits are ORed in, so they can add options but never remove MQOO_OUTPUT.
    openOptions |= MQC.MQOO_OUTPUT | (passContext ? MQC.MQOO_PASS_ALL_CONTEXT : 0)
      | (failIfQuiescing ? MQC.MQOO_FAIL_IF_QUIESCING : 0);
    try
    {
      m_queue = oph.getQueueManager().accessQueue(qname, openOptions);
    }
    catch (MQException e)
    {
      throw MQOPHandle.mqError(e, m_name + ": cannot open queue " + qname);
    }
  }

  /**
   * Opens the queue with the open options of the destination's options (MQ_openOptions).
   */
  MQMsgProducer(String qname, MQOPHandle oph, boolean isTransactional, Hashtable options,
                String name, boolean isLog, boolean passContext, boolean failIfQuiescing)
    throws GatewayException
  {
    this(qname, oph, isTransactional,
         MgwUtil.str2int(MgwUtil.getString(options, "MQ_openOptions", null), 0),
         name, isLog, passContext, failIfQuiescing);
  }

  MQMsgProducer(ProducerParams params, MQOPHandle oph, String linkName)
    throws GatewayException
  {
    this(params.getDestNativeName(), oph, params.getDestination().isTransactional(),
         params.getOptions(), linkName + "." + params.getId(), params.isLogProducer(),
         false, false);
  }

  /**
   * Puts a MgwMessage (MgwBasicBody, MgwRawBody, or MgwRvBody with a MGW_RAW_MSG field)
   * or a LogMessage.
   */
  public MQMessageID send(Message msg) throws MessageException, GatewayException
  {
    MQMessage mqMsg = new MQMessage();
    if (msg instanceof LogMessage)
    {
      // The job ID goes in the same property that MQMsgConsumer reads back for a log consumer.
      mqMsg.write(((LogMessage)msg).getRawLog());
      mqMsg.setStringProperty(JmsUtil.JOB_ID_PROP, ((LogMessage)msg).getJobId());
      // No message ID is passed, so put errors name none.
      return mqSend(mqMsg, null, (MQMessageID)null);
    }
    MsgBody body = (msg instanceof MgwMessage) ? ((MgwMessage)msg).getMsgBody() : null;
    Object payload = null;
    if (body instanceof MgwBasicBody)
    {
      MgwBasicBody basic = (MgwBasicBody)body;
      // Text is preferred when there is any; otherwise the raw bytes are put.
      payload = (basic.hasTextValue() && null != basic.getTextValue())
        ? basic.getTextValue() : basic.getRawValue();
    }
    else if (body instanceof MgwRawBody)
      payload = ((MgwRawBody)body).getRawValue();
    else if (body instanceof MgwRvBody)
    {
      MgwRvField field = ((MgwRvBody)body).findRvField(MgwRvBody.RAW_MSG_FIELD_NAME);
      payload = (null == field) ? null : field.getValue();
    }
    if (payload instanceof String)
    {
      // The format marks the data as text, which MQMsgConsumer turns back into a text body.
      mqMsg.format = MQC.MQFMT_STRING;
      mqMsg.writeString((String)payload);
    }
    else if (payload instanceof byte[])
      mqMsg.write((byte[])payload);
    else if (null != payload || !(body instanceof MgwBasicBody || body instanceof MgwRawBody))
      throw MgwUtil.MessageException(msg.getMsgId(), null, 201,
                                     m_name + ": message body cannot be put to MQ");
    // This cast cannot fail: a message that is not a MgwMessage has a null body and was rejected
    // above.
    MgwMessage mgwMsg = (MgwMessage)msg;
    MsgHeader hdr = mgwMsg.getAQHeader();
    if (null != hdr)
    {
      mqMsg.priority = hdr.getPriority();
      if (null != hdr.getCorrelationId())
      {
        byte[] cid = hdr.getCorrelationId().getBytes(StandardCharsets.UTF_8);
        // Only the first 24 bytes are kept, the size of an MQ correlation ID. A shorter ID leaves
        // zero bytes after it, where MQMsgConsumer.correlationId stops.
        System.arraycopy(cid, 0, mqMsg.correlationId, 0, Math.min(cid.length, 24));
      }
    }
    if (mgwMsg.expires())
      mqMsg.expiry = Math.max(1, mgwMsg.getTimeToLive() * 10);
    return mqSend(mqMsg, null, mgwMsg.getMsgId());
  }

  /**
   * Puts an MQ message.
   *
   * @param pmo the put options; null puts under syncpoint for a transactional destination.
   * @param mid the ID of the message that is put, for errors.
   * @return the ID of the put message.
   */
  public MQMessageID mqSend(MQMessage mqMsg, MQPutMessageOptions pmo,
                            oracle.mgw.common.MessageID mid)
    throws MessageException, GatewayException
  {
    // A caller's put options are used as given, so whether the put is under syncpoint is then the
    // caller's choice.
    if (null == pmo)
    {
      pmo = new MQPutMessageOptions();
      if (m_isTransactional)
        pmo.options = MQC.MQPMO_SYNCPOINT;
    }
    try
    {
      m_queue.put(mqMsg, pmo);
    }
    catch (MQException e)
    {
      // A MessageException with the message's ID ties the failure to that message.
      throw MgwUtil.MessageException(mid, e, 201, m_name + ": put to queue " + m_qname
                                     + ": MQ reason code " + e.reasonCode);
    }
    // The ID the message got from the put.
    return new MQMessageID(mqMsg.messageId);
  }

  /**
   * Nothing of an open producer changes in place: new options reopen it (CACHE_INVALIDATE).
   */
  public void alter(ProducerParams newParams)
  {
  }

  public void destroy() throws GatewayException
  {
    try
    {
      m_queue.close();
    }
    catch (MQException e)
    {
      throw MQOPHandle.mqError(e, m_name + ": close queue " + m_qname);
    }
  }
}
