/*
 * Stand-in for the database queue JMS classes' connection: an ActiveMQ connection whose
 * sessions are AQjmsSessions.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

/**
 * createSession builds an AQjmsSession with the factory's database connector, passing
 * acknowledgeMode on unchecked when not transacted.
 */
class AQjmsConnection extends ActiveMQConnection
{
  private AQjmsFactory.DBConnector m_connector;

  AQjmsConnection(Transport transport, IdGenerator clientIdGenerator,
                  IdGenerator connectionIdGenerator, JMSStatsImpl stats,
                  AQjmsFactory.DBConnector connector)
    throws Exception
  {
    super(transport, clientIdGenerator, connectionIdGenerator, stats);
    m_connector = connector;
  }

  @Override
  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    checkClosedOrFailed();
    ensureConnectionInfoSent();
    return new AQjmsSession(this, getNextSessionId(),
                            transacted ? Session.SESSION_TRANSACTED : acknowledgeMode,
                            isDispatchAsync(), isAlwaysSessionAsync(), m_connector);
  }
}
