/*
 * Holds one message as it moves through the pipeline: an id, a header, a body, persistence and
 * expiry settings, and bit flags marking it as a bad source or bad destination message. The flags
 * can be turned into a text form with a "BAD=0x" prefix and parsed back again, and the size is
 * taken from the body alone.
 */
package oracle.mgw.common;

/**
 * Interim data structure for pipeline messages
 * 
 */
public class MgwMessage implements Message
{
  public final static int EXPIRATION_NEVER = -1;
  public final static int EXPIRATION_EXPIRED = 0;
  
  /**
   * Bit flags combined in m_badMsgFlags, and both may be set: for example, a value of 3 marks the
   * message bad at both source and destination.
   */
  public static int BAD_SOURCE_MESSAGE       =  0x0001;   /* Binary 000 0001 */
  public static int BAD_DESTINATION_MESSAGE  =  0x0002;   /* Binary 000 0010 */
  public static String BAD_MSG_STRING_PREFIX = "BAD=";
  public static String BAD_MSG_STRING_HEX_PREFIX = BAD_MSG_STRING_PREFIX+"0x";
  
  private MessageID m_msgId;
  private MsgHeader m_aqHdr;
  private MsgBody   m_body;
  private boolean   m_isPersistent;
  private boolean   m_expires;
  private int       m_timeToLive;
  
  /**
   * Defaults to 0, so a new message is marked neither bad source nor bad destination.
   */
  private int m_badMsgFlags;

  public MgwMessage()
  {

  }
  
  public MgwMessage(MessageID msgId, MsgHeader aqHdr, MsgBody body,
                    boolean isPersistent,int timeToLive, boolean expires)
  {
    m_msgId        = msgId;
    m_aqHdr        = aqHdr;
    m_body         = body;
    m_isPersistent = isPersistent;
    m_timeToLive   = timeToLive;
    m_expires      = expires;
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
   * For this message, size is the size of the message body length
   */  
  public int size()
  {
    // Stays 0 when no body is set.
    int size = 0;
    if (null != m_body)
      size = m_body.size();
    return size;
  }
  
  public int getTimeToLive()
  {
    return m_timeToLive;
  }

  public MsgHeader getAQHeader()
  {
    return m_aqHdr;
  }
  
  public MsgBody getMsgBody()
  {
    return m_body;
  }

  public void setMsgId(MessageID msgId)
  {
    m_msgId = msgId;
  }
  
  public void setAQHeader(MsgHeader aqHdr)
  {
    m_aqHdr = aqHdr;
  }

  public void setMsgBody(MsgBody body)
  {
    m_body = body;
  }
  
  public void setTimeToLive(int ttl)
  {
    m_timeToLive = ttl;
  }

  public void setExpires(boolean expires)
  {
    m_expires = expires;
  }
  
  public void setIsPersistent(boolean isPersistent)
  {
    m_isPersistent = isPersistent;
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
  
  public static int badMsgStringToFlags(String str)
  {
    int flags = 0;
    if (str != null && str.startsWith(BAD_MSG_STRING_PREFIX))
    {
      // Takes everything after the first '=', so "BAD=0x3" yields "0x3", which str2int decodes as
      // hex to 3; text that does not decode leaves the flags at 0.
      String substr = str.substring(str.indexOf('=')+1);
      flags = MgwUtil.str2int(substr, 0);
    }
    return flags;
  }
  
  public static String badMsgFlagsToString(int flags)
  {
    // Produces the form that badMsgStringToFlags reads back: for example, flags 3 give "BAD=0x3".
    return (BAD_MSG_STRING_HEX_PREFIX+Integer.toHexString(flags));
  }
  
}
