package oracle.mgw.drivers;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;

/**
 * A provider's started JMS connection and its session type; the pools of a JMS link draw
 * their JmsSession handles from it.
 */
public class JmsConnection implements PooledOPHandleFactory
{
  public static final int GENERIC_SESSION = 0;
  public static final int QUEUE_SESSION   = 1;
  /**
   * GENERIC_SESSION uses Connection.createSession. The other two need a QueueConnection or a
   * TopicConnection.
   */
  public static final int TOPIC_SESSION   = 2;

  private Connection m_conn;
  private int        m_sessionType;

  public JmsConnection(Connection conn, int sessionType) throws GatewayException
  {
    m_conn = conn;
    m_sessionType = sessionType;
    try
    {
      // Started here, so consumers of its sessions receive from the first call. A failure surfaces
      // as error 1000 from the constructor.
      conn.start();
    }
    catch (JMSException e)
    {
      throw jmsError(e, "start connection");
    }
  }

  /**
   * A GatewayException (1000) for a failed JMS call.
   */
  static GatewayException jmsError(JMSException e, String what)
  {
    return MgwUtil.GatewayException(e, 1000, what + ": " + e);
  }

  /**
   * A new JmsSession on a transacted session of the connection's type.
   */
  public PooledOPHandle createHandle() throws GatewayException
  {
    try
    {
      Session session;
      if (QUEUE_SESSION == m_sessionType)
        session = ((QueueConnection)m_conn).createQueueSession(true, Session.SESSION_TRANSACTED);
      else if (TOPIC_SESSION == m_sessionType)
        session = ((TopicConnection)m_conn).createTopicSession(true, Session.SESSION_TRANSACTED);
      else
        session = m_conn.createSession(true, Session.SESSION_TRANSACTED);
      return new JmsSession(session, m_sessionType);
    }
    catch (JMSException e)
    {
      throw jmsError(e, "create session");
    }
  }

  public void close() throws GatewayException
  {
    try
    {
      m_conn.close();
    }
    catch (JMSException e)
    {
      throw jmsError(e, "close connection");
    }
  }
}
