package oracle.mgw.common;

import java.util.ArrayList;

/**
 * This message body implementation allows access to all
 * forms of Rendezvous message data included the Rendezvous
 * constructs like, send subject, reply subject, sequence
 * number, and sender, as well as message fields from the
 * RV message.
 * 
 */
public class MgwRvBody implements MsgBody
{

  public static final String RAW_MSG_FIELD_NAME = "MGW_RAW_MSG";
  public static final String BAD_MSG_FIELD_NAME = "MGW_BAD_MSG";

  private String m_sendSubject;
  private String m_replySubject;
  private Double m_cmTimeLimit;
  private String m_cmSenderName;
  private Long   m_cmSequenceNum;
  /**
   * Raw list whose elements are cast to MgwRvField when read. Anything else in the list raises
   * ClassCastException in findRvField and size().
   */
  private ArrayList m_fields;

  public MgwRvBody()
  {
    this(null, null, null, null, null, null);
  }
  
  public MgwRvBody(String sendSubject, String replySubject, Double cmTimeLimit,
                   String cmSenderName, Long cmSequenceNum, ArrayList rvFields)
  {
    m_sendSubject    = sendSubject;
    m_replySubject   = replySubject;
    m_cmTimeLimit    = cmTimeLimit;
    m_cmSenderName   = cmSenderName;
    m_cmSequenceNum  = cmSequenceNum;
    m_fields         = rvFields;
  }

  public String getSendSubject()
  {
    return m_sendSubject;
  }

  public void setSendSubject(String sendSubject)
  {
    m_sendSubject = sendSubject;
  }

  public String getReplySubject()
  {
    return m_replySubject;
  }

  public void setReplySubject(String replySubject)
  {
    m_replySubject = replySubject;
  }

  public Double getCmTimeLimit()
  {
    return m_cmTimeLimit;
  }

  public void setCmTimeLimit(Double timeLimit)
  {
    m_cmTimeLimit = timeLimit;
  }

  public String getCmSenderName()
  {
    return m_cmSenderName;
  }

  public void setCmSenderName(String senderName)
  {
    m_cmSenderName = senderName;
  }

  public Long getCmSequenceNumber()
  {
    return m_cmSequenceNum;
  }

  public void setCmSequenceNumber(Long sequenceNum)
  {
    m_cmSequenceNum = sequenceNum;
  }

  public ArrayList getRvFields()
  {
    return m_fields;
  }

  public void setRvFields(ArrayList fields)
  {
    m_fields = fields;
  }
  
  /**
   * Find the first field within the RV message
   * based on the designated field name.
   * @param fieldName Name of the field to lookup.
   * @return The field or null if it wasn't found.
   * 
   * @throws IllegalArgumentException if fieldName is null.
   * 
   */
  public MgwRvField findRvField(String fieldName)
  {
    MgwRvField rvField = null;
    if (null == fieldName)
      throw new IllegalArgumentException();
    if (null != m_fields)
    {
      // Stops at the first match, so a later field with the same name is never returned. Null
      // entries are skipped.
      for(int i=0, count=m_fields.size(); i<count; i++)
      {
        rvField = (MgwRvField)m_fields.get(i);
        if (null != rvField && fieldName.equals(rvField.getName()))
          return rvField;
      }
    }
    return null;
  }

  /**
   * Returns the aproximate size of the Rendezvous message body.
   * This sums all the member fields lengths but Strings are calculated
   * as 1 byte per character.
   * @return Approximate size of the Rendezvous message body.
   */
  public int size()
  {
    // For example, a send subject "ab" plus a sequence number gives 2 + 8 = 10.
    int size = 0;

    // Use String length as approximation (1 byte per char).
    if (null != m_replySubject)
      size += m_replySubject.length();
    if (null != m_sendSubject)
      size += m_sendSubject.length();
    if (null != m_cmSenderName)
      size += m_cmSenderName.length();
    // The time limit and the sequence number are each counted as a fixed 8 bytes.
    if (null != m_cmTimeLimit)
      size += 8;
    if (null != m_cmSequenceNum)
      size += 8;

    if (null != m_fields)
    {
      for(int i=0, n=m_fields.size(); i<n; i++)
      {
        // Unlike findRvField, this does not skip null entries; a null element throws
        // NullPointerException.
        size += ((MgwRvField)m_fields.get(i)).size();
      }
    }
    return size;
  }

}
