/*
 * Stand-in for the MQ base Java classes' queue: a JMS queue of the stand-in queue manager's
 * session. A put is a BytesMessage with the descriptor fields as properties and a new 24-byte
 * message ID; get by message ID is a selector, browse is a QueueBrowser, the depth is a
 * browse count.
 */
package com.ibm.mq;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TextMessage;

public class MQQueue
{
  static final String MSG_ID_PROP = "MQMD_MsgId";
  static final String CORREL_ID_PROP = "MQMD_CorrelId";
  static final String FORMAT_PROP = "MQMD_Format";

  private MQQueueManager  m_qmgr;
  private Queue           m_queue;
  private MessageConsumer m_consumer;
  private MessageProducer m_producer;
  private Iterator        m_browse;

  /**
   * openOptions is ignored, so any call works on any queue; the MQ class fails gets, puts or
   * inquiries that the queue was not opened for.
   */
  MQQueue(MQQueueManager qmgr, String name, int openOptions) throws JMSException
  {
    m_qmgr = qmgr;
    m_queue = qmgr.m_session.createQueue(name);
  }

  /**
   * pmo is ignored and each put overwrites msg.messageId with a new ID, whereas MQ keeps an ID the
   * caller set unless the put options ask for a new one.
   */
  public void put(MQMessage msg, MQPutMessageOptions pmo) throws MQException
  {
    try
    {
      if (null == m_producer)
        m_producer = m_qmgr.m_session.createProducer(m_queue);
      BytesMessage jms = m_qmgr.m_session.createBytesMessage();
      jms.writeBytes(msg.data());
      ByteBuffer id = ByteBuffer.allocate(24);
      UUID uuid = UUID.randomUUID();
      id.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
        .putLong(System.currentTimeMillis());
      msg.messageId = id.array();
      jms.setStringProperty(MSG_ID_PROP, hex(msg.messageId));
      jms.setStringProperty(CORREL_ID_PROP, hex(msg.correlationId));
      jms.setStringProperty(FORMAT_PROP, msg.format);
      for (Object name : msg.properties.keySet())
        jms.setStringProperty((String)name, (String)msg.properties.get(name));
      int priority = (msg.priority < 0) ? 4 : Math.min(msg.priority, 9);
      long ttl = (msg.expiry < 0) ? 0 : 100L * msg.expiry;
      m_producer.send(jms, DeliveryMode.PERSISTENT, priority, ttl);
    }
    catch (JMSException e)
    {
      throw MQException.broken(e);
    }
  }

  /**
   * Gets (or browses) the next message, or with MQMO_MATCH_MSG_ID the one with msg's
   * message ID, into msg. No message gives reason code 2033.
   */
  public void get(MQMessage msg, MQGetMessageOptions gmo) throws MQException
  {
    try
    {
      Message jms = null;
      boolean browse = 0 != (gmo.options & (MQC.MQGMO_BROWSE_FIRST | MQC.MQGMO_BROWSE_NEXT));
      if (0 != (gmo.matchOptions & MQC.MQMO_MATCH_MSG_ID))
      {
        String jmsId = findJmsId(msg.messageId);
        if (null != jmsId)
        {
          String selector = "JMSMessageID = '" + jmsId + "'";
          if (browse)
          {
            List found = browse(selector);
            jms = found.isEmpty() ? null : (Message)found.get(0);
          }
          else
          {
            MessageConsumer c = m_qmgr.m_session.createConsumer(m_queue, selector);
            jms = c.receiveNoWait();
            c.close();
          }
        }
      }
      else if (browse)
      {
        if (null == m_browse || 0 != (gmo.options & MQC.MQGMO_BROWSE_FIRST))
          m_browse = browse(null).iterator();
        jms = m_browse.hasNext() ? (Message)m_browse.next() : null;
      }
      else
      {
        // MQGMO_SYNCPOINT is ignored: each get is in the transacted session and comes back on
        // backout, whereas an MQ get without syncpoint removes the message at once.
        if (null == m_consumer)
          m_consumer = m_qmgr.m_session.createConsumer(m_queue);
        // A waitInterval of zero or less never waits here, whereas MQ with MQGMO_WAIT and the
        // unlimited interval of -1 blocks until a message arrives.
        jms = (0 != (gmo.options & MQC.MQGMO_WAIT) && gmo.waitInterval > 0)
          ? m_consumer.receive(gmo.waitInterval) : m_consumer.receiveNoWait();
      }
      if (null == jms)
        throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NO_MSG_AVAILABLE, this);
      toMQMessage(jms, msg);
    }
    catch (JMSException e)
    {
      throw MQException.broken(e);
    }
  }

  /**
   * Depth is counted by browsing, whatever the open options; MQ requires MQOO_INQUIRE for this.
   */
  public int getCurrentDepth() throws MQException
  {
    try
    {
      return browse(null).size();
    }
    catch (JMSException e)
    {
      throw MQException.broken(e);
    }
  }

  public void close() throws MQException
  {
    try
    {
      closeConsumer();
      if (null != m_producer)
        m_producer.close();
      m_qmgr.closed(this);
    }
    catch (JMSException e)
    {
      throw MQException.broken(e);
    }
  }

  void closeConsumer() throws JMSException
  {
    if (null != m_consumer)
      m_consumer.close();
    m_consumer = null;
  }

  /**
   * The JMS message ID of the queued message whose MQ message ID is mid.
   */
  private String findJmsId(byte[] mid) throws JMSException
  {
    for (Object jms : browse(null))
    {
      if (hex(mid).equals(hex(messageId((Message)jms))))
        return ((Message)jms).getJMSMessageID();
    }
    return null;
  }

  /**
   * The messages on the queue that the selector (null: all) selects, in order.
   */
  private List browse(String selector) throws JMSException
  {
    QueueBrowser browser = m_qmgr.m_browseSession.createBrowser(m_queue, selector);
    try
    {
      return Collections.list(browser.getEnumeration());
    }
    finally
    {
      browser.close();
    }
  }

  /**
   * The MQ message ID of a JMS message: the one it was put with, else a digest of its
   * JMS message ID.
   */
  private static byte[] messageId(Message jms) throws JMSException
  {
    String id = jms.getStringProperty(MSG_ID_PROP);
    if (null != id)
      return unhex(id);
    try
    {
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(jms.getJMSMessageID().getBytes(StandardCharsets.UTF_8));
      byte[] mid = new byte[24];
      System.arraycopy(digest, 0, mid, 0, 24);
      return mid;
    }
    catch (java.security.NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static void toMQMessage(Message jms, MQMessage msg) throws JMSException
  {
    msg.clearMessage();
    msg.properties.clear();
    msg.messageId = messageId(jms);
    String correlId = jms.getStringProperty(CORREL_ID_PROP);
    msg.correlationId = (null == correlId) ? new byte[24] : unhex(correlId);
    msg.priority = jms.getJMSPriority();
    long exp = jms.getJMSExpiration();
    msg.expiry = (0 == exp) ? MQC.MQEI_UNLIMITED
                            : (int)Math.max(0, (exp - System.currentTimeMillis()) / 100);
    if (jms instanceof TextMessage)
    {
      msg.format = MQC.MQFMT_STRING;
      msg.writeString(((TextMessage)jms).getText());
    }
    else
    {
      String format = jms.getStringProperty(FORMAT_PROP);
      msg.format = (null == format) ? MQC.MQFMT_NONE : format;
      if (jms instanceof BytesMessage)
      {
        BytesMessage bytes = (BytesMessage)jms;
        bytes.reset();
        byte[] data = new byte[(int)bytes.getBodyLength()];
        bytes.readBytes(data);
        msg.write(data);
      }
    }
    for (Enumeration en = jms.getPropertyNames(); en.hasMoreElements(); )
    {
      String name = (String)en.nextElement();
      if (!name.startsWith("MQMD_") && !name.startsWith("JMS"))
        msg.properties.put(name, String.valueOf(jms.getObjectProperty(name)));
    }
  }

  private static String hex(byte[] b)
  {
    StringBuilder sb = new StringBuilder();
    for (byte x : b)
      sb.append(String.format("%02x", x));
    return sb.toString();
  }

  private static byte[] unhex(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
