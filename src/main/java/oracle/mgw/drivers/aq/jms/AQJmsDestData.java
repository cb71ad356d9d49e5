/*
 * Describes a database queue as a JMS link destination, keeping its dictionary names: owner,
 * queue, queue table and payload type. getJmsDestination uses the owner and queue name to look the
 * queue up in a session of the link, returning a topic or a queue as isTopic() says. toTraceString
 * prints the same names for traces.
 */
package oracle.mgw.drivers.aq.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import oracle.jms.AQjmsSession;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsDestData;

/**
 * A database queue of a JMS link, with its dictionary data; a multiple-consumer queue is
 * a topic.
 */
public class AQJmsDestData extends JmsDestData
{
  /**
   * Names as read from the dictionary; the owner and queue name together identify the queue in the
   * database.
   */
  private String m_queueName;
  private String m_owner;
  private String m_queueTable;
  private String m_payloadType;

  public AQJmsDestData(DestParams dParams, MsgLink link, String queueName, String owner,
                       String queueTable, String payloadType, boolean isTransactional,
                       boolean isMultiConsumer, Trace tracer)
  {
    super(dParams, link, isTransactional, isMultiConsumer, tracer);
    m_queueName   = queueName;
    m_owner       = owner;
    m_queueTable  = queueTable;
    m_payloadType = payloadType;
  }

  public String getPayloadType()
  {
    return m_payloadType;
  }

  /**
   * The queue, or topic, of the owner and queue name in the session.
   */
  @Override
  public Destination getJmsDestination(Session session, int sessionType)
    throws GatewayException
  {
    try
    {
      // The cast needs a session from an AQ JMS connection; any other session throws
      // ClassCastException, which the JMSException handler below does not catch.
      AQjmsSession aqSession = (AQjmsSession)session;
      return isTopic() ? aqSession.getTopic(m_owner, m_queueName)
                       : aqSession.getQueue(m_owner, m_queueName);
    }
    catch (JMSException e)
    {
      // Provider errors become gateway error 1000 naming the queue as owner.name; for example,
      // owner APP and queue ORDERS_Q give "queue APP.ORDERS_Q: " followed by the provider's
      // message.
      throw MgwUtil.GatewayException(e, 1000, "queue " + m_owner + "." + m_queueName + ": "
                                     + e.getMessage());
    }
  }

  public String toTraceString()
  {
    return new StringBuffer(150).append("AQ destination: ").append(getDestID())
      .append("\n queue=").append(m_owner).append('.').append(m_queueName)
      .append("\n queueTable=").append(m_queueTable)
      .append("\n payloadType=").append(m_payloadType)
      .append("\n isTopic=").append(isTopic())
      .append("\n isTransactional=").append(isTransactional()).toString();
  }
}
