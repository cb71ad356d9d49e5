/*
 * Holds the queue header fields of a message. The constructor sets every field once, and the
 * getters only read them back, so an instance never changes after it is built.
 */
package oracle.mgw.common;

import java.sql.Timestamp;

/**
 * The queue header of a MgwMessage: priority, expiration, correlation ID, delay,
 * exception queue, enqueue time and original message ID.
 */
public class MsgHeader
{
  private int       m_priority;
  private int       m_expiration;
  private String    m_correlationId;
  private int       m_delay;
  /**
   * The exception queue is held as a plain name, not as a registered DestData.
   */
  private String    m_exceptionQueue;
  private Timestamp m_enqueueTime;
  private MessageID m_origMsgId;

  /**
   * The values are stored as given, without checks, so a null correlation ID, exception queue,
   * enqueue time or original ID comes back null from its getter.
   */
  public MsgHeader(int priority, int expiration, String correlationId, int delay,
                   String exceptionQueue, Timestamp enqueueTime, MessageID origMsgId)
  {
    m_priority       = priority;
    m_expiration     = expiration;
    m_correlationId  = correlationId;
    m_delay          = delay;
    m_exceptionQueue = exceptionQueue;
    m_enqueueTime    = enqueueTime;
    m_origMsgId      = origMsgId;
  }

  public int getPriority()
  {
    return m_priority;
  }

  /**
   * Expiration in seconds; -1 means never.
   */
  public int getExpiration()
  {
    return m_expiration;
  }

  public String getCorrelationId()
  {
    return m_correlationId;
  }

  public int getDelay()
  {
    return m_delay;
  }

  public String getExceptionQueue()
  {
    return m_exceptionQueue;
  }

  public Timestamp getEnqueueTime()
  {
    return m_enqueueTime;
  }

  public MessageID getOriginalMsgId()
  {
    return m_origMsgId;
  }
}
