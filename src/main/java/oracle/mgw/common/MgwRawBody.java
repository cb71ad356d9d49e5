package oracle.mgw.common;

/**
 * Generic implementation of MsgBody interface.
 * This class simply contains the raw bytes message body.
 * 
 */
public class MgwRawBody implements MsgBody
{

  private byte[] m_rawValue;
  
  public MgwRawBody()
  {

  }

  public MgwRawBody(byte[] rawValue)
  {
    setRawValue(rawValue);
  }

  public byte[] getRawValue()
  {
    return m_rawValue;
  }

  public void setRawValue(byte[] rawValue)
  {
    m_rawValue = rawValue;
  }

  public int size()
  {
    // A null array is counted as size 0.
    return (null==m_rawValue) ? 0 : m_rawValue.length;
  }

}
