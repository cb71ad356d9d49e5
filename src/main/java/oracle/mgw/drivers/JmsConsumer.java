/*
 * Wraps one JMS consumer made on a JmsSession from JmsConsumerParams. The constructor resolves the
 * destination in that session. It then opens a durable subscriber for a topic with a subscriber
 * name and a plain consumer for anything else, or, for a browser, only checks that the destination
 * is a queue. The browser itself opens on the first jmsReceive and is walked through an
 * enumeration until closeBrowser clears it. receive builds on jmsReceive and turns a log
 * consumer's bytes messages into LogMessage objects.
 */
package oracle.mgw.drivers;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Topic;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.JmsMessage;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;

/**
 * A JMS consumer of a JmsSession: a queue receiver, a durable subscriber of a topic under
 * the subscriber name, or a queue browser. The filter is the message selector.
 */
public class JmsConsumer implements MsgConsumer
{
  private JmsSession        m_session;
  private JmsConsumerParams m_params;
  private Destination       m_dest;
  private MessageConsumer   m_consumer;
  private QueueBrowser      m_browser;
  private Enumeration       m_browse;

  JmsConsumer(JmsSession session, JmsConsumerParams params) throws GatewayException
  {
    m_session = session;
    m_params = params;
    m_dest = JmsUtil.castJms(params.getDestination())
      .getJmsDestination(session.getJmsSession(), session.getSessionType());
    try
    {
      // A browser gets no MessageConsumer, so m_consumer stays null for it; a topic without a
      // subscriber name gets a non-durable consumer through createConsumer.
      if (params.isBrowser())
      {
        // Browsing works on queues only; the browser is not opened here but on the first receive.
        if (!(m_dest instanceof Queue))
          throw MgwUtil.GatewayException(null, 201, "cannot browse topic " + m_dest);
      }
      else if (m_dest instanceof Topic && null != params.getSubName())
        m_consumer = session.getJmsSession().createDurableSubscriber(
          (Topic)m_dest, params.getSubName(), params.getFilter(), false);
      else
        m_consumer = session.getJmsSession().createConsumer(m_dest, params.getFilter());
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "create consumer " + params.getId());
    }
  }

  public String getId()
  {
    return m_params.getId();
  }

  boolean isTopicSubscriber()
  {
    return m_dest instanceof Topic;
  }

  /**
   * Receives the next message as a JmsMessage, or a LogMessage for a log consumer; null
   * when there is none.
   */
  public Message receive(long wait) throws MessageException, GatewayException
  {
    javax.jms.Message jms = jmsReceive(wait);
    if (null == jms)
      return null;
    if (!m_params.isLogConsumer())
      return new JmsMessage(jms);
    try
    {
      BytesMessage bytes = (BytesMessage)jms;
      // A log consumer takes every message as a BytesMessage, and the whole body is copied into an
      // array of the body's length.
      byte[] rawLog = new byte[(int)bytes.getBodyLength()];
      bytes.readBytes(rawLog);
      // The log message keeps the JMS message ID and the job ID string property, the same property
      // JmsProducer sets when it sends a log message.
      return new LogMessage(new JmsMessageID(jms.getJMSMessageID()), rawLog,
                            jms.getStringProperty(JmsUtil.JOB_ID_PROP));
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "read log message");
    }
  }

  /**
   * Receives (or browses) the next JMS message; a wait of 0 does not block. Null when there
   * is none.
   */
  public javax.jms.Message jmsReceive(long wait) throws GatewayException
  {
    try
    {
      if (m_params.isBrowser())
      {
        // The browser is made once per pass. Each later call takes the next element, and once the
        // enumeration is used up every call returns null until resetBrowser or close clears
        // m_browse.
        if (null == m_browse)
        {
          m_browser = m_session.getJmsSession().createBrowser((Queue)m_dest,
                                                              m_params.getFilter());
          m_browse = m_browser.getEnumeration();
        }
        return m_browse.hasMoreElements() ? (javax.jms.Message)m_browse.nextElement() : null;
      }
      // Browsing ignores wait. For a consumer, a wait of 0 or below uses receiveNoWait, so a
      // negative wait does not block either.
      return (wait > 0) ? m_consumer.receive(wait) : m_consumer.receiveNoWait();
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "receive " + m_params.getId());
    }
  }

  /**
   * The next browse starts at the first message again.
   */
  public void resetBrowser() throws GatewayException
  {
    closeBrowser();
  }

  /**
   * Only the held parameters change; the JMS consumer keeps the selector and destination it was
   * made with.
   */
  public void alter(JmsConsumerParams newParams)
  {
    m_params = newParams;
  }

  public void close() throws GatewayException
  {
    // A consumer made as a browser has no m_consumer, so for it only the browser is closed.
    closeBrowser();
    try
    {
      if (null != m_consumer)
        m_consumer.close();
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "close consumer " + m_params.getId());
    }
  }

  private void closeBrowser() throws GatewayException
  {
    // m_browse is cleared before the close, so the next browse starts at the first message even
    // when the close fails; m_browser is cleared only after a successful close.
    m_browse = null;
    try
    {
      if (null != m_browser)
        m_browser.close();
      m_browser = null;
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "close browser " + m_params.getId());
    }
  }
}
