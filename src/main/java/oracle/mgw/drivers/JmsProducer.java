/*
 * Sends messages through one JMS MessageProducer made on a JmsSession for the destination of its
 * JmsProducerParams. Both produce methods end in send. When the producer is an exception message
 * handler, send first marks the message as a bad source message. It then sends with an explicit
 * delivery mode, priority and time to live, and returns the message's JMS ID. Log messages are
 * written into a new BytesMessage with their job ID as a property, and any other kind of gateway
 * message is refused.
 */
package oracle.mgw.drivers;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageProducer;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.JmsMessage;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgProducer;

/**
 * A JMS producer of a JmsSession.
 */
public class JmsProducer implements MsgProducer
{
  private JmsSession        m_session;
  private JmsProducerParams m_params;
  private MessageProducer   m_producer;

  JmsProducer(JmsSession session, JmsProducerParams params) throws GatewayException
  {
    m_session = session;
    m_params = params;
    try
    {
      // The destination is resolved in this same session. A failed lookup throws a
      // GatewayException from getJmsDestination rather than from this catch.
      m_producer = session.getJmsSession().createProducer(
        JmsUtil.castJms(params.getDestination())
          .getJmsDestination(session.getJmsSession(), session.getSessionType()));
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "create producer " + params.getId());
    }
  }

  public String getId()
  {
    return m_params.getId();
  }

  /**
   * Sends a JmsMessage's JMS message with its delivery mode, priority and time to live, or
   * a LogMessage as a BytesMessage with its job ID. Other messages cannot be sent.
   */
  public JmsMessageID produce(Message msg) throws MessageException, GatewayException
  {
    if (msg instanceof JmsMessage)
    {
      JmsMessage jmsMsg = (JmsMessage)msg;
      // A message that does not expire is sent with time to live 0, which in JMS means it never
      // expires.
      return send(jmsMsg.getMessage(), jmsMsg.getDeliveryMode(), jmsMsg.getPriority(),
                  jmsMsg.expires() ? jmsMsg.getTimeToLive() : 0);
    }
    if (msg instanceof LogMessage)
    {
      try
      {
        BytesMessage bytes = m_session.getJmsSession().createBytesMessage();
        bytes.writeBytes(((LogMessage)msg).getRawLog());
        bytes.setStringProperty(JmsUtil.JOB_ID_PROP, ((LogMessage)msg).getJobId());
        // Log messages use the JMS default delivery mode and priority and never expire.
        return send(bytes, javax.jms.Message.DEFAULT_DELIVERY_MODE,
                    javax.jms.Message.DEFAULT_PRIORITY, 0);
      }
      catch (JMSException e)
      {
        throw JmsConnection.jmsError(e, "write log message");
      }
    }
    // Error 201 names the producer, and the refused message's own ID goes with the exception.
    throw MgwUtil.MessageException(msg.getMsgId(), null, 201, m_params.getId()
                                   + ": only JMS and log messages can be sent over JMS");
  }

  /**
   * Sends a received JMS message again, with its delivery mode, priority and what is left
   * of its time to live.
   */
  public JmsMessageID produce(javax.jms.Message jms) throws MessageException, GatewayException
  {
    // The wrapper only supplies the send settings; the same JMS message object is what gets sent.
    JmsMessage msg = new JmsMessage(jms);
    return send(jms, msg.getDeliveryMode(), msg.getPriority(),
                msg.expires() ? msg.getTimeToLive() : 0);
  }

  private JmsMessageID send(javax.jms.Message jms, int deliveryMode, int priority, long ttl)
    throws MessageException, GatewayException
  {
    try
    {
      // The property is set on the message object itself, so the caller's message still carries it
      // after the send.
      if (m_params.isExceptionMsgHandler())
        setProperty(jms, JmsMessage.BAD_SRC_MSG_PROP,
                    MgwMessage.badMsgFlagsToString(MgwMessage.BAD_SOURCE_MESSAGE));
      m_producer.send(jms, deliveryMode, priority, ttl);
      // The ID is read after the send, once the provider has assigned it.
      return new JmsMessageID(jms.getJMSMessageID());
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, m_params.getId() + ": send");
    }
  }

  /**
   * Sets a string property on a message, also on a received one, whose properties are read
   * only until they are cleared.
   */
  private static void setProperty(javax.jms.Message jms, String name, String value)
    throws JMSException
  {
    // Properties are copied out first because clearProperties drops them all, and setting them
    // back with setObjectProperty keeps their types. The new property is set last, so it replaces
    // any property of the same name.
    Hashtable props = new Hashtable();
    for (Enumeration en = jms.getPropertyNames(); en.hasMoreElements(); )
    {
      String prop = (String)en.nextElement();
      props.put(prop, jms.getObjectProperty(prop));
    }
    jms.clearProperties();
    for (Object prop : props.keySet())
      jms.setObjectProperty((String)prop, props.get(prop));
    jms.setStringProperty(name, value);
  }

  public void alter(JmsProducerParams newParams)
  {
    // Only the held parameters change, for example the exception handler flag that send reads; the
    // MessageProducer keeps its destination.
    m_params = newParams;
  }

  public void close() throws GatewayException
  {
    try
    {
      m_producer.close();
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "close producer " + m_params.getId());
    }
  }
}
