/*
 * Stand-in for the database queue JMS classes' session: an ActiveMQ session with its
 * database connection. A queue OWNER.NAME is the broker queue of that name, a
 * multiple-consumer queue the virtual topic VirtualTopic.OWNER.NAME: a subscriber S is kept
 * in ALL_QUEUE_SUBSCRIBERS and takes its messages from the broker queue
 * Consumer.S.VirtualTopic.OWNER.NAME, which keeps them whatever selector reads it. A message
 * of another JMS type than its queue table's payload type is refused with error 108.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQMessageProducer;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.ActiveMQTopicSubscriber;
import org.apache.activemq.AsyncCallback;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.SessionId;
import org.apache.activemq.usage.MemoryUsage;

public class AQjmsSession extends ActiveMQSession
{
  private static final String      TOPIC_PREFIX = "VirtualTopic.";
  private AQjmsFactory.DBConnector m_connector;
  private Connection               m_dbConnection;
  /** The payload types of the destinations sent to, read once: a queue table keeps its type. */
  private HashMap                  m_payloadTypes = new HashMap();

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
    return createTopic(TOPIC_PREFIX + owner + "." + name);
  }

  /**
   * Adds the subscriber to the topic's queue unless it is there, and reads its messages
   * that the selector selects; the others stay for it.
   */
  @Override
  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector,
                                                 boolean noLocal)
    throws JMSException
  {
    String[] queue = queueName(topic.getTopicName());
    update("MERGE INTO ALL_QUEUE_SUBSCRIBERS VALUES (?, ?, ?)", queue[0], queue[1], name);
    return new ActiveMQTopicSubscriber(this, getNextConsumerId(), subscriberQueue(topic, name),
                                       null, selector, 0, 0, noLocal, false, isAsyncDispatch())
    {
    };
  }

  /**
   * A subscriber is named within its queue: the name alone names none.
   */
  @Override
  public void unsubscribe(String name) throws JMSException
  {
    throw new InvalidDestinationException("no queue given for subscriber " + name);
  }

  /**
   * Removes the subscriber of the topic and its messages; an unknown subscriber fails with
   * the database's error 24035.
   */
  public void unsubscribe(Topic topic, String name) throws JMSException
  {
    String[] queue = queueName(topic.getTopicName());
    if (0 == update("DELETE FROM ALL_QUEUE_SUBSCRIBERS WHERE OWNER = ? AND QUEUE_NAME = ?"
                    + " AND CONSUMER_NAME = ?", queue[0], queue[1], name))
      throw AQjmsFactory.jmsException("no subscriber " + name + " on " + topic,
                                      new SQLException("ORA-24035: no subscriber " + name,
                                                       "72000", 24035));
    connection.destroyDestination(subscriberQueue(topic, name));
  }

  /**
   * Sends a message that its queue table's payload type takes, else fails with error 108.
   */
  @Override
  protected void send(ActiveMQMessageProducer producer, ActiveMQDestination destination,
                      Message message, int deliveryMode, int priority, long timeToLive,
                      boolean disableMessageID, boolean disableMessageTimestamp,
                      MemoryUsage producerWindow, int sendTimeout, AsyncCallback onComplete)
    throws JMSException
  {
    String dest = destination.getPhysicalName();
    if (!m_payloadTypes.containsKey(dest))
    {
      String[] queue = queueName(dest);
      m_payloadTypes.put(dest, payloadType(queue[0], queue[1]));
    }
    String payloadType = (String)m_payloadTypes.get(dest);
    if (null != payloadType && !takes(payloadType, message))
      throw new AQjmsException("JMS-108: messages of type " + message.getClass().getName()
                               + " not allowed with queue " + dest
                               + " of payload type " + payloadType, 108);
    super.send(producer, destination, message, deliveryMode, priority, timeToLive,
               disableMessageID, disableMessageTimestamp, producerWindow, sendTimeout,
               onComplete);
  }

  private static boolean takes(String payloadType, Message message)
  {
    switch (payloadType.toUpperCase())
    {
      case "SYS.AQ$_JMS_TEXT_MESSAGE":   return message instanceof TextMessage;
      case "SYS.AQ$_JMS_BYTES_MESSAGE":  return message instanceof BytesMessage;
      case "SYS.AQ$_JMS_MAP_MESSAGE":    return message instanceof MapMessage;
      case "SYS.AQ$_JMS_STREAM_MESSAGE": return message instanceof StreamMessage;
      case "SYS.AQ$_JMS_OBJECT_MESSAGE": return message instanceof ObjectMessage;
      default:                           return true;
    }
  }

  /** The payload type of the queue's queue table, or null for a queue not in the dictionary. */
  private String payloadType(String owner, String name) throws JMSException
  {
    try (PreparedStatement stmt = getDBConnection().prepareStatement(
           "SELECT t.OBJECT_TYPE FROM ALL_QUEUES q JOIN ALL_QUEUE_TABLES t"
           + " ON t.OWNER = q.OWNER AND t.QUEUE_TABLE = q.QUEUE_TABLE"
           + " WHERE q.OWNER = ? AND q.NAME = ?"))
    {
      stmt.setString(1, owner);
      stmt.setString(2, name);
      try (ResultSet rs = stmt.executeQuery())
      {
        return rs.next() ? rs.getString(1) : null;
      }
    }
    catch (SQLException e)
    {
      throw AQjmsFactory.jmsException("cannot read the payload type of " + owner + "." + name, e);
    }
  }

  /** Runs a statement on a subscriber of a queue, gives its update count. */
  private int update(String sql, String owner, String queue, String name) throws JMSException
  {
    try (PreparedStatement stmt = getDBConnection().prepareStatement(sql))
    {
      stmt.setString(1, owner);
      stmt.setString(2, queue);
      stmt.setString(3, name);
      return stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw AQjmsFactory.jmsException("cannot change the subscribers of " + owner + "." + queue,
                                      e);
    }
  }

  /** OWNER and NAME of the broker destination of a queue. */
  private static String[] queueName(String destination)
  {
    if (destination.startsWith(TOPIC_PREFIX))
      destination = destination.substring(TOPIC_PREFIX.length());
    int dot = destination.indexOf('.');
    return new String[] {destination.substring(0, Math.max(dot, 0)),
                         destination.substring(dot + 1)};
  }

  private static ActiveMQQueue subscriberQueue(Topic topic, String name) throws JMSException
  {
    return new ActiveMQQueue("Consumer." + name + "." + topic.getTopicName());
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
