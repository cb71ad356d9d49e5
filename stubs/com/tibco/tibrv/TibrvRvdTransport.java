/*
 * Stand-in for the Rendezvous classes' daemon transport. The daemon "tcp:[host:]port"
 * (default tcp:7500, host localhost) names an ActiveMQ broker; a subject is a topic of the
 * same name, whose '*' and '>' wildcards match as in Rendezvous ('>' one or more further
 * elements, the broker's deliveries filtered to that). A message travels as a
 * MapMessage holding its fields, with the reply subject as its JMSReplyTo topic.
 */
package com.tibco.tibrv;

import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibrvRvdTransport extends TibrvTransport
{
  private Connection      m_connection;
  private Session         m_session;
  private MessageProducer m_producer;
  private boolean         m_valid = false;

  /**
   * Service and network are ignored here; Rendezvous uses them to pick the broadcast port and
   * interface.
   */
  public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException
  {
    String address = (null == daemon) ? "7500" : daemon.replaceFirst("^tcp:", "");
    if (!address.contains(":"))
      address = "localhost:" + address;
    try
    {
      m_connection = new ActiveMQConnectionFactory("tcp://" + address).createConnection();
      m_connection.start();
      m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      m_producer = m_session.createProducer(null);
      m_valid = true;
    }
    catch (JMSException e)
    {
      destroy();
      throw new TibrvException("cannot reach daemon " + daemon, e);
    }
  }

  public synchronized void send(TibrvMsg msg) throws TibrvException
  {
    try
    {
      MapMessage map = m_session.createMapMessage();
      for (int i = 0; i < msg.getNumFields(); i++)
      {
        TibrvMsgField field = msg.getFieldByIndex(i);
        // Fields sharing a name overwrite one another here; a Rendezvous message keeps each.
        map.setObject(field.name, field.data);
      }
      if (null != msg.getReplySubject())
        map.setJMSReplyTo(m_session.createTopic(msg.getReplySubject()));
      m_producer.send(m_session.createTopic(msg.getSendSubject()), map);
    }
    catch (JMSException e)
    {
      throw new TibrvException("cannot send on " + msg.getSendSubject(), e);
    }
  }

  public boolean isValid()
  {
    return m_valid;
  }

  public void destroy()
  {
    m_valid = false;
    try
    {
      if (null != m_connection)
        m_connection.close();
    }
    catch (JMSException e)
    {
      // the connection is gone either way
    }
  }

  Object listen(TibrvListener listener, String subject) throws TibrvException
  {
    try
    {
      Session session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = session.createConsumer(session.createTopic(subject));
      // the broker's '>' also matches no further element: deliver what Rendezvous would
      consumer.setMessageListener(jms -> {
        TibrvMsg msg = toTibrvMsg(jms);
        if (TibrvProcessTransport.matches(subject, msg.getSendSubject()))
          listener.deliver(msg);
      });
      return session;
    }
    catch (JMSException e)
    {
      throw new TibrvException("cannot listen on " + subject, e);
    }
  }

  void unlisten(Object listening)
  {
    try
    {
      ((Session)listening).close();
    }
    catch (JMSException e)
    {
      // the session is gone either way
    }
  }

  private static TibrvMsg toTibrvMsg(Message jms)
  {
    TibrvMsg msg = new TibrvMsg();
    try
    {
      msg.setSendSubject(((Topic)jms.getJMSDestination()).getTopicName());
      if (jms.getJMSReplyTo() instanceof Topic)
        msg.setReplySubject(((Topic)jms.getJMSReplyTo()).getTopicName());
      if (jms instanceof MapMessage)
      {
        MapMessage map = (MapMessage)jms;
        for (Enumeration en = map.getMapNames(); en.hasMoreElements(); )
        {
          String name = (String)en.nextElement();
          msg.add(name, map.getObject(name));
        }
      }
    }
    catch (JMSException | TibrvException e)
    {
      throw new IllegalStateException(e);
    }
    return msg;
  }
}
