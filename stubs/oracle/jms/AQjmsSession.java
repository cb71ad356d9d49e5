/*
 * Stand-in for the database queue JMS classes' session: an ActiveMQ session with its
 * database connection. A queue or topic OWNER.NAME is the broker destination of that name.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.SessionId;

public class AQjmsSession extends ActiveMQSession
{
  private AQjmsFactory.DBConnector m_connector;
  private Connection               m_dbConnection;

  AQjmsSession(ActiveMQConnection connection, SessionId id, int acknowledgeMode,
               boolean asyncDispatch, boolean sessionAsyncDispatch,
               AQjmsFactory.DBConnector connector)
    throws JMSException
  {
    super(connection, id, acknowledgeMode, asyncDispatch, sessionAsyncDispatch);
    m_connector = connector;
  }

  /**
   * The session's database connection, opened at the first call.
   */
  public synchronized Connection getDBConnection() throws JMSException
  {
    try
    {
      if (null == m_dbConnection)
        m_dbConnection = m_connector.connect();
      return m_dbConnection;
    }
    catch (SQLException e)
    {
      throw AQjmsFactory.jmsException("cannot connect to the database", e);
    }
  }

  public Queue getQueue(String owner, String name) throws JMSException
  {
    return createQueue(owner + "." + name);
  }

  public Topic getTopic(String owner, String name) throws JMSException
  {
    return createTopic(owner + "." + name);
  }

  /**
   * Removes the durable subscriber of the topic; an unknown subscriber fails with the
   * database's error 24035.
   */
  public void unsubscribe(Topic topic, String name) throws JMSException
  {
    try
    {
      unsubscribe(name);
    }
    catch (InvalidDestinationException e)
    {
      throw AQjmsFactory.jmsException("no subscriber " + name + " on " + topic,
                                      new SQLException("ORA-24035: no subscriber " + name,
                                                       "72000", 24035));
    }
  }

  @Override
  public void close() throws JMSException
  {
    super.close();
    try
    {
      if (null != m_dbConnection)
        m_dbConnection.close();
      m_dbConnection = null;
    }
    catch (SQLException e)
    {
      throw AQjmsFactory.jmsException("cannot close the database connection", e);
    }
  }
}
