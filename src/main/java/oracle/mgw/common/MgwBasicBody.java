package oracle.mgw.common;

/**
 * Generic implementation of MsgBody interface.
 * 
 * <p>This class provides methods to support a Message Body
 * with a foreign Message Header (MsgExtHeader).
 * The Message Body supports both a text value and a
 * raw value.
 * 
 */
public class MgwBasicBody implements MsgBody
{
  private MsgExtHeader  m_foreignHdr = null;
  private byte[] m_rawValue;
  private String m_textValue;
  /**
   * TEXT_VALUE and RAW_VALUE are ORed here. A setter marks its value present even when it is given
   * null, so hasTextValue() or hasRawValue() can be true while the getter returns null.
   */
  private int m_bodyType = 0; // Message Body type bit flags
  private static final int TEXT_VALUE = 1;
  private static final int RAW_VALUE = 2;

  /**
   * Starts with neither value marked present and no foreign header.
   */
  public MgwBasicBody()
  {

  }

  public MgwBasicBody(MsgExtHeader foreignHdr, byte[] rawValue)
  {
    setForeignHdr(foreignHdr);
    setRawValue(rawValue);
  }

  public MgwBasicBody(MsgExtHeader foreignHdr, String textValue)
  {
    setForeignHdr(foreignHdr);
    setTextValue(textValue);
  }

  public MgwBasicBody(MsgExtHeader foreignHdr, byte[] rawValue,
                      String textValue)
  {
    setForeignHdr(foreignHdr);
    setRawValue(rawValue);
    setTextValue(textValue);
  }

  /**
   * Reset the message body to an empty state.
   */
  public void reset()
  {
    m_foreignHdr = null;
    m_rawValue = null;
    m_textValue = null;
    // Clearing the flags matters as much as clearing the fields, because the has...Value() methods
    // read only the flags.
    m_bodyType = 0;
  }

  /**
   * Indicates if this message body has a valid text value.
   */
  public boolean hasTextValue()
  {
    return ((m_bodyType & TEXT_VALUE) != 0);
  }

  /**
   * Indicates if this message body has a valid raw bytes value.
   */
  public boolean hasRawValue()
  {
    return ((m_bodyType & RAW_VALUE) != 0);
  }

  public String getTextValue()
  {
    return m_textValue;
  }

  public void setTextValue(String textValue)
  {
    m_textValue = textValue;
    m_bodyType |= TEXT_VALUE;
  }

  public byte[] getRawValue()
  {
    return m_rawValue;
  }

  public void setRawValue(byte[] rawValue)
  {
    m_rawValue = rawValue;
    m_bodyType |= RAW_VALUE;
  }

  public MsgExtHeader getForeignHdr()
  {
    return m_foreignHdr;
  }

  public void setForeignHdr(MsgExtHeader foreignHdr)
  {
    m_foreignHdr = foreignHdr;
  }

  /**
   * Computes and returns the approximate size of both the raw value
   * and text value fields only. The text value is counted as one
   * unit per character.
   */
  public int size()
  {
    // Counts characters, not encoded bytes. For example, 10 raw bytes plus the text "abc" give 13.
    // The foreign header is not counted.
    int totalSize = 0;
    if (m_rawValue != null)
      totalSize += m_rawValue.length;
    if (m_textValue != null)
      totalSize += m_textValue.length();
    return totalSize;
  }
}
