/*
 * Stand-in for the database queue JMS classes' connection factory: an ActiveMQ connection
 * factory (see AQjmsFactory) whose connections make AQjmsSessions.
 */
package oracle.jms;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

/**
 * A prefetch of zero makes consumers pull each message on receive; -1 leaves redeliveries
 * unlimited.
 */
class AQjmsConnectionFactory extends ActiveMQConnectionFactory
{
  private AQjmsFactory.DBConnector m_connector;

  AQjmsConnectionFactory(AQjmsFactory.DBConnector connector)
  {
    super(System.getProperty("oracle.jms.broker.url", "tcp://localhost:61616"));
    m_connector = connector;
    getPrefetchPolicy().setAll(0);
    getRedeliveryPolicy().setMaximumRedeliveries(-1);
  }

  @Override
  protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats)
    throws Exception
  {
    return new AQjmsConnection(transport, getClientIdGenerator(), getConnectionIdGenerator(),
                               stats, m_connector);
  }
}
