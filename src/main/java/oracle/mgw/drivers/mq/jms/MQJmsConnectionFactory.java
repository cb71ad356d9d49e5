/*
 * Holds the link's parameters and builds a new JmsConnection on each createConnection call,
 * pairing the native connection with the session kind that matches the interface type.
 * changeParams does the constructor's setup and also swaps parameters later. It refuses parameters
 * without a queue manager, so createConnection can count on one being set. JMS failures become
 * GatewayException 900 naming the link.
 */
package oracle.mgw.drivers.mq.jms;

import javax.jms.Connection;
import javax.jms.JMSException;

import com.ibm.mq.jms.MQConnectionFactory;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.MQTopicConnectionFactory;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.mq.MQLinkParamsNFactory;

/**
 * Makes the JMS connection of an MQ JMS link: a queue connection for interface type 8, a
 * topic connection for 9, a generic one otherwise, to the link's queue manager, host, port
 * and channel. The connection's client ID is the link name, which keeps its durable
 * subscriptions.
 */
public class MQJmsConnectionFactory
{
  private MQLinkParamsNFactory m_params;
  private Trace                m_tracer;

  public MQJmsConnectionFactory(MQLinkParamsNFactory params, Trace tracer)
    throws GatewayException
  {
    m_tracer = tracer;
    changeParams(params);
  }

  public void changeParams(MQLinkParamsNFactory params) throws GatewayException
  {
    // Fails with 203 naming the missing property, and the earlier parameters stay in place when it
    // does.
    if (null == params.getQMgr())
      throw MgwUtil.GatewayException(null, 203, "queueManager");
    m_params = params;
  }

  public JmsConnection createConnection() throws GatewayException
  {
    // The type is read once, so the same value picks the factory and appears in the trace; for
    // example 0, the value when interfaceType is unset, takes the generic branch.
    int type = m_params.getInterfaceType();
    try
    {
      Connection conn;
      int sessionType;
      if (8 == type)
      {
        conn = ((MQQueueConnectionFactory)factory(new MQQueueConnectionFactory()))
          .createQueueConnection();
        sessionType = JmsConnection.QUEUE_SESSION;
      }
      else if (9 == type)
      {
        conn = ((MQTopicConnectionFactory)factory(new MQTopicConnectionFactory()))
          .createTopicConnection();
        sessionType = JmsConnection.TOPIC_SESSION;
      }
      else
      {
        conn = factory(new MQConnectionFactory()).createConnection();
        sessionType = JmsConnection.GENERIC_SESSION;
      }
      conn.setClientID(m_params.getName());
      if (m_tracer.isLevel(1))
        m_tracer.trace("MQ JMS connection: " + m_params.getHostName() + ":"
                       + m_params.getPort() + ", interface type " + type, 1);
      return new JmsConnection(conn, sessionType);
    }
    catch (JMSException e)
    {
      throw MgwUtil.GatewayException(e, 900, m_params.getName());
    }
  }

  /**
   * Fills the given factory in place and returns that same object, so callers can cast it back to
   * the subclass they passed in; the channel is set only when one is configured.
   */
  private MQConnectionFactory factory(MQConnectionFactory factory) throws JMSException
  {
    factory.setQueueManager(m_params.getQMgr());
    factory.setHostName(m_params.getHostName());
    factory.setPort(m_params.getPort());
    if (null != m_params.getChannel())
      factory.setChannel(m_params.getChannel());
    return factory;
  }
}
