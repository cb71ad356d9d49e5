package oracle.mgw.drivers;

import oracle.mgw.common.DestData;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;

/**
 * Casts and message selectors of the JMS links.
 */
public class JmsUtil
{
  /** The message property that holds a log message's job ID. */
  public static final String JOB_ID_PROP = "MGW_JOB_ID";

  /**
   * No instances; every member is static.
   */
  private JmsUtil()
  {
  }

  /**
   * Each castJms overload passes null through and throws error 204 for an object of another
   * implementation.
   */
  public static JmsDestData castJms(DestData obj) throws GatewayException
  {
    return (JmsDestData)cast(obj, JmsDestData.class, "DestData");
  }

  public static JmsSession castJms(OPHandle obj) throws GatewayException
  {
    return (JmsSession)cast(obj, JmsSession.class, "OPHandle");
  }

  public static JmsConsumer castJms(MsgConsumer obj) throws GatewayException
  {
    return (JmsConsumer)cast(obj, JmsConsumer.class, "MsgConsumer");
  }

  public static JmsProducer castJms(MsgProducer obj) throws GatewayException
  {
    return (JmsProducer)cast(obj, JmsProducer.class, "MsgProducer");
  }

  /**
   * Returns obj when it is null or of that class, else throws error 204.
   */
  private static Object cast(Object obj, Class cls, String type) throws GatewayException
  {
    // A null obj is returned as null, so a caller still has to check for null itself.
    if (null != obj && !cls.isInstance(obj))
      throw MgwUtil.GatewayException(null, 204, type, cls.getSimpleName());
    return obj;
  }

  /**
   * The selector of the log messages of a job.
   */
  public static String buildSelector_JobId(String jobId)
  {
    return JOB_ID_PROP + " = " + quote(jobId);
  }

  /**
   * The selector of the message with that JMS message ID.
   */
  public static String buildSelector_MessageID(MessageID mid)
  {
    // mid must not be null.
    return "JMSMessageID = " + quote(mid.getIDAsString());
  }

  private static String quote(String value)
  {
    // Doubles each single quote so the value stays one string literal: it's becomes 'it''s'. A
    // null value throws NullPointerException.
    return "'" + value.replace("'", "''") + "'";
  }
}
