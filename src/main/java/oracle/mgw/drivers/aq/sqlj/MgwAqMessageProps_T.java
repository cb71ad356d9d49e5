/*
 * Holds the fields of a queue message's properties in Java: priority, delay and expiration as
 * nullable integers, correlation and exception queue names, enqueue and dequeue times, and the
 * message ID and original message ID as raw bytes. Each field has a plain getter and setter with
 * no checks, so null means the value is absent. The SQLException in each signature is never thrown
 * by this code.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The value of the SQL type MGW_AQ_MESSAGE_PROPS_T: the properties of a queue message.
 */
public class MgwAqMessageProps_T
{
  /**
   * Integers are boxed, so an unset field reads as null, not 0.
   */
  private Integer   m_priority;
  private Integer   m_delay;
  private Integer   m_expiration;
  private String    m_correlation;
  private String    m_exceptionQueue;
  private Timestamp m_enqueueTime;
  private Timestamp m_dequeueTime;
  /**
   * The arrays are stored and returned as given, without a copy, so later changes to an array
   * passed in show through this object.
   */
  private byte[]    m_messageId;
  private byte[]    m_originalMsgid;

  public MgwAqMessageProps_T()
  {
  }

  public Integer getPriority() throws SQLException
  {
    return m_priority;
  }

  public void setPriority(Integer priority) throws SQLException
  {
    m_priority = priority;
  }

  public Integer getDelay() throws SQLException
  {
    return m_delay;
  }

  public void setDelay(Integer delay) throws SQLException
  {
    m_delay = delay;
  }

  public Integer getExpiration() throws SQLException
  {
    return m_expiration;
  }

  public void setExpiration(Integer expiration) throws SQLException
  {
    m_expiration = expiration;
  }

  public String getCorrelation() throws SQLException
  {
    return m_correlation;
  }

  public void setCorrelation(String correlation) throws SQLException
  {
    m_correlation = correlation;
  }

  public String getExceptionQueue() throws SQLException
  {
    return m_exceptionQueue;
  }

  public void setExceptionQueue(String exceptionQueue) throws SQLException
  {
    m_exceptionQueue = exceptionQueue;
  }

  public Timestamp getEnqueueTime() throws SQLException
  {
    return m_enqueueTime;
  }

  public void setEnqueueTime(Timestamp enqueueTime) throws SQLException
  {
    m_enqueueTime = enqueueTime;
  }

  public Timestamp getDequeueTime() throws SQLException
  {
    return m_dequeueTime;
  }

  public void setDequeueTime(Timestamp dequeueTime) throws SQLException
  {
    m_dequeueTime = dequeueTime;
  }

  public byte[] getMessageId() throws SQLException
  {
    return m_messageId;
  }

  /**
   * AQMessageID refuses a null array with error 203, so an unset ID cannot be wrapped in one.
   */
  public void setMessageId(byte[] messageId) throws SQLException
  {
    m_messageId = messageId;
  }

  public byte[] getOriginalMsgid() throws SQLException
  {
    return m_originalMsgid;
  }

  public void setOriginalMsgid(byte[] originalMsgid) throws SQLException
  {
    m_originalMsgid = originalMsgid;
  }
}
