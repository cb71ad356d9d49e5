/*
 * Stand-in for the MQ base Java classes' queue manager connection. No queue manager can run
 * here, so this is client and queue manager in one: a connection is a transacted JMS session
 * on the ActiveMQ broker at tcp://<hostname>:<port> of the connection properties, and
 * commit and backout are the session's.
 */
package com.ibm.mq;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQQueueManager
{
  Session m_session;
  /** The queue browsers' session: a browser in the transacted session takes what it browses. */
  Session m_browseSession;
  private Connection m_connection;
  private ArrayList m_queues = new ArrayList();

  /**
   * The queue manager name and channel are ignored, so any broker at the host and port is
   * accepted. The real class connects by them.
   */
  public MQQueueManager(String name, Hashtable props) throws MQException
  {
    String url = "tcp://" + props.get(MQC.HOST_NAME_PROPERTY) + ":"
      + props.get(MQC.PORT_PROPERTY)
      + "?jms.prefetchPolicy.all=0&jms.redeliveryPolicy.maximumRedeliveries=-1";
    try
    {
      m_connection = new ActiveMQConnectionFactory(url).createConnection();
      m_connection.start();
      m_session = m_connection.createSession(true, Session.SESSION_TRANSACTED);
      m_browseSession = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }
    catch (JMSException e)
    {
      disconnect();
      throw MQException.broken(e);
    }
  }

  public MQQueue accessQueue(String name, int openOptions) throws MQException
  {
    try
    {
      MQQueue queue = new MQQueue(this, name, openOptions);
      m_queues.add(queue);
      return queue;
    }
    catch (JMSException e)
    {
      throw MQException.broken(e);
    }
  }

  public void commit() throws MQException
  {
    try
    {
      m_session.commit();
    }
    catch (JMSException e)
    {
      throw MQException.broken(e);
    }
  }

  /**
   * Rolls back; the queues' consumers are closed so that what they took is on the queue
   * again for every reader.
   */
  public void backout() throws MQException
  {
    try
    {
      m_session.rollback();
      for (int i = 0; i < m_queues.size(); i++)
        ((MQQueue)m_queues.get(i)).closeConsumer();
    }
    catch (JMSException e)
    {
      throw MQException.broken(e);
    }
  }

  public void disconnect() throws MQException
  {
    try
    {
      if (null != m_connection)
        m_connection.close();
    }
    catch (JMSException e)
    {
      throw MQException.broken(e);
    }
  }

  void closed(MQQueue queue)
  {
    m_queues.remove(queue);
  }
}
