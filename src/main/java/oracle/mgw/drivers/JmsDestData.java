package oracle.mgw.drivers;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.Trace;

/**
 * A destination of a JMS link: a queue, or a topic, of the native name.
 */
public class JmsDestData extends DestData
{
  protected Trace m_tracer;

  public JmsDestData(DestParams destParams, MsgLink link, boolean isTransactional,
                     boolean isTopic, Trace tracer)
  {
    super(destParams, link, isTransactional, isTopic);
    m_tracer = tracer;
  }

  /**
   * Returns the Queue or Topic of the native name in that session.
   *
   * @param sessionType the JmsConnection session type of the session.
   */
  public Destination getJmsDestination(Session session, int sessionType)
    throws GatewayException
  {
    String name = getDestParams().getNativeName();
    try
    {
      // isTopic decides between queue and topic; the session type is only traced. These calls name
      // a provider destination; they do not make one.
      Destination dest = isTopic() ? session.createTopic(name) : session.createQueue(name);
      // The level is checked first, so the trace string is only built when it is written.
      if (m_tracer.isLevel(3))
        m_tracer.trace("JMS destination: " + dest + ", session type " + sessionType, 3);
      return dest;
    }
    catch (JMSException e)
    {
      throw MgwUtil.GatewayException(e, 1000, "destination " + name + ": " + e.getMessage());
    }
  }
}
