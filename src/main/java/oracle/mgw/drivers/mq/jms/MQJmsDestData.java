package oracle.mgw.drivers.mq.jms;

import oracle.mgw.common.DestParams;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsDestData;

/**
 * A transactional destination of an MQ JMS link, traced as the link's component.
 */
public class MQJmsDestData extends JmsDestData
{
  public MQJmsDestData(DestParams destParams, boolean isTopic, MsgLink link, int component,
                       String facility)
  {
    // Always transactional, and each destination gets its own Trace.
    super(destParams, link, true, isTopic, new Trace(component, facility));
  }
}
