package oracle.mgw.common;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

import oracle.mgw.drivers.JmsMessageID;

/**
 * Minimal implementation for JMS Message inbound and outbound message
 * processing.
 * 
 * <p>
 * The constructor of this class calls the
 * <code>calculateTimeToLive()</code> method and creates a
 * <code>MessageID</code> object corresponding to the JMS
 * <code>Message.getJMSMessageID()</code>
 * <p>
 * Any other JMS property value lookups should be implemented by the target
 * service gateway driver using the following logic.
 * <p>
 * 
 <pre>
 *     getMessage().getXXXProperty(&quot;property name&quot;)
 *     getMessage().getJMSXXX()
 *     etc, etc
 * </pre>
 * 
 */
public class JmsMessage implements Message
{
  /** message property used for Bad Source Message */
  public static final String BAD_SRC_MSG_PROP = "MGW_BAD_SRC_MSG";

  /** message property used for Bad Destination Message */
  public static final String BAD_DEST_MSG_PROP = "MGW_BAD_DEST_MSG"; 

  /**
   * Null until setMessage runs; the no-argument constructor leaves every field at its default.
   */
  private javax.jms.Message m_msg;

  private MessageID m_msgId;

  private long m_timeToLive;
  private boolean m_expires = false;

  private boolean m_isPersistent;
  private int m_deliveryMode;
  private int m_priority;

  // -----------------------------------------------------------------------
  // CONSTRUCTORS
  // -----------------------------------------------------------------------

  public JmsMessage()
  {
    // over-ridden information is not known yet
  }

  /**
   * Constructs an internal <code>JmsMessage</code> object
   * 
   * @param msg
   *          javax.jms.Message instance
   * @throws MessageException
   */
  public JmsMessage(javax.jms.Message msg) throws MessageException
  {
    // A null message leaves the ID null, time to live 0, expires false, delivery mode 0 and
    // priority 0.
    if (msg != null)
    {
      // Must run first: it sets m_msg, m_msgId and m_timeToLive, which the steps below read.
      setMessage(msg);

      try
      {
        // A time to live of 0 or less means no expiration was set, so expires() is false. A
        // message whose expiration has already passed also gets a negative value here.
        if (m_timeToLive > 0)
          m_expires = true;
        else
          // JMS = 0 is never expire
          m_expires = false;

        m_deliveryMode = m_msg.getJMSDeliveryMode();
        if (m_deliveryMode == DeliveryMode.NON_PERSISTENT)
          m_isPersistent = false;
        else
          // DeliveryMode.PERSISTENT
          m_isPersistent = true;

        m_priority = m_msg.getJMSPriority();
      }
      catch (JMSException e)
      {
        // m_msgId may still be null here if the JMS message had no ID.
        throw MgwUtil.MessageException(m_msgId, e, 1008);
      }
    }
  }

  // -----------------------------------------------------------------------
  // ACCESSOR METHODS
  // -----------------------------------------------------------------------

  public javax.jms.Message getMessage()
  {
    return m_msg;
  }

  public void setMessage(javax.jms.Message msg) throws MessageException
  {
    m_msg = msg;

    try
    {
      // Only a non-null ID is wrapped; otherwise m_msgId keeps its previous value, which is null
      // on first use.
      String jmsId = msg.getJMSMessageID();
      if (jmsId != null) // JMS message id might be null
        m_msgId = new JmsMessageID(jmsId);

      // Measured against the clock at this call, so the value goes stale as time passes.
      m_timeToLive = calculateTimeToLive(m_msg);
    }
    catch (JMSException e)
    {
      throw MgwUtil.MessageException(m_msgId, e, 1008);
    }
    catch (GatewayException e)
    {
      throw MgwUtil.MessageException(m_msgId, e, 1008);
    }

  }

  public long getTimeToLive()
  {
    return m_timeToLive;
  }

  public MessageID getMsgId()
  {
    return m_msgId;
  }

  public boolean expires()
  {
    return m_expires;
  }

  public boolean isPersistent()
  {
    return m_isPersistent;
  }

  /**
   * The size of this JMS message is not readily available.
   */
  public int size()
  {
    // Callers must handle the -1 sentinel instead of a real byte count.
    return MgwUtil.MSG_SIZE_UNKNOWN;
  }

  public int getDeliveryMode()
  {
    return m_deliveryMode;
  }

  public int getPriority()
  {
    return m_priority;
  }
  
  public boolean isBadSourceMessage()
  {
    boolean retVal = false;
    try
    {
      // If the JMS lookup fails, the message is reported as not bad rather than raising an error.
      retVal = m_msg.propertyExists(BAD_SRC_MSG_PROP);
    } 
    catch (JMSException e)
    {
      // ignore JMS exception
    }
    return retVal;
  }

  public boolean isBadDestinationMessage()
  {
    boolean retVal = false;
    try
    {
      retVal = m_msg.propertyExists(BAD_DEST_MSG_PROP);
    } 
    catch (JMSException e)
    {
      // ignore JMS exception
    }
    return retVal;
  }
  
  // -----------------------------------------------------------------------
  // UTILITY METHODS
  // -----------------------------------------------------------------------

  /**
   * Calculates the JMS time to live based on the jmsExpiration time relative to
   * the current system time (in ms)
   * 
   * @param msg
   *          javax.jms.Message
   * @return time to live in milliseconds
   * @throws JMSException
   */
  private long calculateTimeToLive(javax.jms.Message msg) throws JMSException
  {
    // An expiration of 0 means the message never expires, and this returns 0. Otherwise the
    // remaining time is returned, for example an expiration 5000 ms ahead of now gives 5000. A
    // past expiration gives a negative value.
    long timeToLive = javax.jms.Message.DEFAULT_TIME_TO_LIVE; // never expire
    long exp = msg.getJMSExpiration();
    if (exp != 0)
      timeToLive = exp - System.currentTimeMillis();

    return timeToLive;
  }

}
