package oracle.mgw.common;

/**
 * Representation for Message Log record
 * 
 */
public class LogMessage implements Message
{
  /**
   * Bit flags that may be combined; a value of 3 marks both a bad source and a bad destination.
   */
  public static int BAD_SOURCE_MESSAGE       =  0x0001;   /* Binary 0001 */
  public static int BAD_DESTINATION_MESSAGE  =  0x0002;   /* Binary 0010 */

  private MessageID m_msgId;
  private String    m_jobId;
  private byte[]    m_rawLog;
  
  /**
   * Zero (no flags) until setBadMsgFlags is called; no constructor sets it.
   */
  private int m_badMsgFlags;

  /**
   * Constructs an internal <code>LogMessage</code> object
   * from raw payload.
   * 
   * @param rawLog raw JMS Message payload.
   * @param jobId JobId in database agent tree.
   * 
   */ 
  public LogMessage(byte[] rawLog, String jobId)
  {
    // No message ID is available from this constructor, so getMsgId() returns null.
    m_msgId   = null;
    m_rawLog  = rawLog;
    m_jobId   = jobId;
  }

  /**
   * Constructs an internal <code>LogMessage</code> object
   * 
   * @param mid messageId (generally available)
   * @param rawLog raw JMS Message payload
   * @param jobId JobId in database agent tree
   */
  public LogMessage(MessageID mid, byte[] rawLog, String jobId)
  {
    m_msgId = mid;
    m_rawLog = rawLog;
    m_jobId = jobId;
  }

  public MessageID getMsgId()
  {
    return m_msgId;
  }

  public byte[] getRawLog()
  {
    return m_rawLog;
  }

  public String getJobId()
  {
    return m_jobId;
  }

  /**
   * Log message never expires
   */
  public boolean expires()
  {
    return false;
  }

  /**
   * Log message is always persistent
   */
  public boolean isPersistent()
  {
    return true;
  }

  public int size()
  {
    // A null payload is counted as size 0.
    if (null == m_rawLog)
      return 0;
    return m_rawLog.length;
  }
  
  public boolean isBadSourceMessage()
  {
    return (m_badMsgFlags & BAD_SOURCE_MESSAGE)>0;
  }
  
  public boolean isBadDestinationMessage()
  {
    return (m_badMsgFlags & BAD_DESTINATION_MESSAGE)>0;
  }
  
  public int getBadMsgFlags()
  {
    return m_badMsgFlags;
  }
  
  public void setBadMsgFlags(int badMsgFlags)
  {
    m_badMsgFlags = badMsgFlags;
  }

}
