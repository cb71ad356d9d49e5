package oracle.mgw.drivers;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Session;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;

/**
 * An operation handle over one transacted JMS session.
 */
public class JmsSession extends PooledOPHandle
{
  private Session m_session;
  private int     m_sessionType;

  public JmsSession(Session session, int sessionType)
  {
    m_session = session;
    m_sessionType = sessionType;
  }

  public Session getJmsSession()
  {
    return m_session;
  }

  /**
   * The JmsConnection session type: generic, queue or topic.
   */
  public int getSessionType()
  {
    return m_sessionType;
  }

  public void commit() throws GatewayException
  {
    try
    {
      // Commits the receives and sends of every consumer and producer of this session at once.
      m_session.commit();
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "commit");
    }
  }

  /**
   * Rolls back and closes the cached consumers, so that what they took is on its
   * destination again for every consumer, also where the provider would keep it for
   * redelivery to the same consumer.
   */
  public void rollback() throws GatewayException
  {
    try
    {
      m_session.rollback();
      // The IDs are copied first, so the map can change while the consumers are closed.
      Object[] ids = m_consumers.keySet().toArray();
      for (int i = 0; i < ids.length; i++)
        closeConsumer((String)ids[i]);
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "rollback");
    }
  }

  protected void closeHandle() throws GatewayException
  {
    try
    {
      m_session.close();
    }
    catch (JMSException e)
    {
      throw JmsConnection.jmsError(e, "close session");
    }
  }

  protected void closeCached(Object consOrProd) throws GatewayException
  {
    if (consOrProd instanceof JmsConsumer)
      ((JmsConsumer)consOrProd).close();
    else if (consOrProd instanceof JmsProducer)
      ((JmsProducer)consOrProd).close();
  }

  public JmsConsumer createConsumer(JmsConsumerParams params) throws GatewayException
  {
    return new JmsConsumer(this, params);
  }

  public JmsProducer createProducer(JmsProducerParams params) throws GatewayException
  {
    return new JmsProducer(this, params);
  }

  /**
   * Closes and forgets the cached topic subscribers.
   *
   * @return false when one could not be closed.
   */
  public boolean closeTopicSubscribers()
  {
    boolean closed = true;
    Object[] ids = m_consumers.keySet().toArray();
    for (int i = 0; i < ids.length; i++)
    {
      JmsConsumer consumer = (JmsConsumer)m_consumers.get(ids[i]);
      // The ID list is a copy, so an entry may already be gone.
      if (null != consumer && consumer.isTopicSubscriber())
      {
        // Removed before closing, so a consumer whose close fails is not left cached.
        m_consumers.remove(ids[i]);
        try
        {
          consumer.close();
        }
        catch (GatewayException e)
        {
          MgwUtil.logger().exception("JMS", e);
          // Goes on with the other subscribers; the result reports that one failed.
          closed = false;
        }
      }
    }
    return closed;
  }

  /**
   * Removes the durable subscription of that name.
   *
   * @return false when the session knows no subscription by that name alone.
   */
  public boolean unsubscribe(String subName) throws GatewayException
  {
    try
    {
      // JMS refuses to remove a subscription while a subscriber on it is open.
      // closeTopicSubscribers closes those of this session.
      m_session.unsubscribe(subName);
      return true;
    }
    catch (InvalidDestinationException e)
    {
      // JMS reports an unknown subscription name with InvalidDestinationException. Other failures
      // become error 1007.
      return false;
    }
    catch (JMSException e)
    {
      throw MgwUtil.GatewayException(e, 1007, subName);
    }
  }
}
