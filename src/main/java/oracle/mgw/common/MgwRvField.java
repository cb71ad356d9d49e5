package oracle.mgw.common;

/**
 * A named field of a Rendezvous message body.
 */
public class MgwRvField
{
  private String m_name;
  private Object m_value;

  public MgwRvField(String name, Object value)
  {
    m_name  = name;
    m_value = value;
  }

  public String getName()
  {
    return m_name;
  }

  public Object getValue()
  {
    return m_value;
  }

  /**
   * Approximate size: the name's and a text value's length (1 byte per char), a byte
   * array's length, 8 for any other non-null value.
   */
  public int size()
  {
    // E.g. name "id" with text "abc" gives 5. With an Integer value it gives 2 + 8 = 10.
    int size = (null == m_name) ? 0 : m_name.length();
    if (m_value instanceof String)
      size += ((String)m_value).length();
    else if (m_value instanceof byte[])
      size += ((byte[])m_value).length;
    else if (null != m_value)
      size += 8;
    return size;
  }
}
