package oracle.mgw.drivers.mq;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.JmsMessage;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.drivers.ConsumerParams;
import oracle.mgw.drivers.JmsUtil;

/**
 * Gets (or browses) the messages of an MQ queue through one MQOPHandle.
 */
public class MQMsgConsumer implements MsgConsumer
{
  private String         m_qname;
  private String         m_name;
  private MQQueue        m_queue;
  private boolean        m_isBrowser;
  private boolean        m_isTransactional;
  private boolean        m_isLog;
  private boolean        m_browseFirst = true;

  /**
   * Opens the queue for input, or for browsing, with the open options of the options
   * (MQ_openOptions), and for inquiry.
   *
   * @param name             the consumer's name for messages.
   * @param isLog            a log consumer gives LogMessages.
   * @param saveContext      adds MQOO_SAVE_ALL_CONTEXT to the open options.
   * @param failIfQuiescing  adds MQOO_FAIL_IF_QUIESCING to the open options.
   */
  MQMsgConsumer(String qname, MQOPHandle oph, boolean isBrowser, boolean isTransactional,
                Hashtable options, String name, boolean isLog, boolean saveContext,
                boolean failIfQuiescing)
    throws GatewayException
  {
    m_qname = qname;
    m_name = name;
    m_isBrowser = isBrowser;
    m_isTransactional = isTransactional;
    m_isLog = isLog;
    // The MQ_openOptions bits are ORed in, so they can add options but never remove the browse or
    // input mode. MQOO_INQUIRE is needed for getCurrentDepth in getMsgCount.
    int openOptions = MgwUtil.str2int(MgwUtil.getString(options, "MQ_openOptions", null), 0)
      | (isBrowser ? MQC.MQOO_BROWSE : MQC.MQOO_INPUT_AS_Q_DEF) | MQC.MQOO_INQUIRE
      | (saveContext ? MQC.MQOO_SAVE_ALL_CONTEXT : 0)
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

  MQMsgConsumer(ConsumerParams params, MQOPHandle oph, String linkName)
    throws GatewayException
  {
    this(params.getDestNativeName(), oph, params.isBrowser(),
         params.getDestination().isTransactional(), params.getOptions(),
         linkName + "." + params.getId(), params.isLogConsumer(), false, false);
  }

  public Message receive(long wait) throws MessageException, GatewayException
  {
    return receive(wait, null);
  }

  /**
   * Gets the next message, or the one with that message ID, as a MgwMessage (a LogMessage
   * for a log consumer); null when there is none.
   */
  public Message receive(long wait, MQMessageID mid) throws MessageException, GatewayException
  {
    MQMessage mqMsg = mqReceive(wait, mid);
    if (null == mqMsg)
      return null;
    // The message ID is read after the get, when the queue manager has filled it in.
    MQMessageID msgId = new MQMessageID(mqMsg.messageId);
    byte[] data = new byte[mqMsg.getDataLength()];
    mqMsg.readFully(data);
    if (m_isLog)
      return new LogMessage(msgId, data, property(mqMsg, JmsUtil.JOB_ID_PROP));
    // Only MQFMT_STRING data becomes text, decoded as UTF-8; any other format stays as bytes.
    MgwBasicBody body = MQC.MQFMT_STRING.equals(mqMsg.format)
      ? new MgwBasicBody(null, new String(data, StandardCharsets.UTF_8))
      : new MgwBasicBody(null, data);
    // MQ expiry is in tenths of a second and negative when unlimited. For example, an expiry of
    // 300 gives a time to live of 30.
    int ttl = (mqMsg.expiry < 0) ? MgwMessage.EXPIRATION_NEVER : mqMsg.expiry / 10;
    MsgHeader hdr = new MsgHeader(mqMsg.priority, ttl, correlationId(mqMsg.correlationId), 0,
                                  null, null, null);
    MgwMessage msg = new MgwMessage(msgId, hdr, body, true, ttl, mqMsg.expiry >= 0);
    // A message without the bad-message property gives null flags text here.
    msg.setBadMsgFlags(MgwMessage.badMsgStringToFlags(
      property(mqMsg, JmsMessage.BAD_SRC_MSG_PROP)));
    return msg;
  }

  /**
   * Gets (or browses) the next MQ message, or the one with that message ID; null when there
   * is none. A wait above 0 waits that many milliseconds for one.
   */
  public MQMessage mqReceive(long wait, MQMessageID mid) throws GatewayException
  {
    MQMessage mqMsg = new MQMessage();
    MQGetMessageOptions gmo = new MQGetMessageOptions();
    if (m_isBrowser)
      gmo.options = (m_browseFirst && null == mid) ? MQC.MQGMO_BROWSE_FIRST
                                                   : MQC.MQGMO_BROWSE_NEXT;
    else if (m_isTransactional)
      gmo.options = MQC.MQGMO_SYNCPOINT;
    if (wait > 0)
    {
      gmo.options |= MQC.MQGMO_WAIT;
      gmo.waitInterval = (int)wait;
    }
    if (null != mid)
    {
      // Matches on the ID set into mqMsg just below, so only that message is got.
      gmo.matchOptions = MQC.MQMO_MATCH_MSG_ID;
      mqMsg.messageId = mid.getIDAsBytes();
    }
    try
    {
      m_queue.get(mqMsg, gmo);
      // Only a successful browse without an ID moves past the first message. An empty queue leaves
      // m_browseFirst set, so the next call starts at the head again.
      if (m_isBrowser && null == mid)
        m_browseFirst = false;
      return mqMsg;
    }
    catch (MQException e)
    {
      // An empty queue, including a wait that ran out, is not an error: it gives null.
      if (MQC.MQRC_NO_MSG_AVAILABLE == e.reasonCode)
        return null;
      throw MQOPHandle.mqError(e, m_name + ": get from queue " + m_qname);
    }
  }

  /**
   * The next browse starts at the first message again.
   */
  public void resetBrowser()
  {
    m_browseFirst = true;
  }

  public int getMsgCount() throws GatewayException
  {
    try
    {
      // Works only because the queue was opened with MQOO_INQUIRE.
      return m_queue.getCurrentDepth();
    }
    catch (MQException e)
    {
      throw MQOPHandle.mqError(e, m_name + ": depth of queue " + m_qname);
    }
  }

  /**
   * Readies a taken message to be put again, marked as a bad source message.
   */
  public void convertForExceptionQueue(MQMessage mqMsg)
  {
    // receive read the data to its end; this moves back to its start.
    mqMsg.seek(0);
    mqMsg.setStringProperty(JmsMessage.BAD_SRC_MSG_PROP,
                            MgwMessage.badMsgFlagsToString(MgwMessage.BAD_SOURCE_MESSAGE));
  }

  /**
   * Nothing of an open consumer changes in place: new options reopen it (CACHE_INVALIDATE).
   */
  public void alter(ConsumerParams newParams)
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

  private static String property(MQMessage mqMsg, String name)
  {
    try
    {
      return mqMsg.getStringProperty(name);
    }
    catch (MQException e)
    {
      // A missing property, or any MQ failure reading it, reads as null.
      return null;
    }
  }

  /**
   * The correlation ID as text: its bytes up to the first zero, null when it is all zeros.
   */
  static String correlationId(byte[] id)
  {
    // Stops at the first zero byte. For example, 'A','B' followed by 22 zero bytes gives "AB".
    int len = 0;
    while (len < id.length && 0 != id[len])
      len++;
    return (0 == len) ? null : new String(id, 0, len, StandardCharsets.UTF_8);
  }
}
