package oracle.mgw.common;

import java.sql.Timestamp;

/**
 * A typed name/value pair of a foreign message header.
 */
public class MgwNameValue
{
  public static final int TEXT_VALUE    = 1;
  public static final int RAW_VALUE     = 2;
  public static final int BOOLEAN_VALUE = 3;
  public static final int BYTE_VALUE    = 4;
  public static final int SHORT_VALUE   = 5;
  public static final int INTEGER_VALUE = 6;
  public static final int LONG_VALUE    = 7;
  public static final int FLOAT_VALUE   = 8;
  public static final int DOUBLE_VALUE  = 9;
  public static final int DATE_VALUE    = 10;

  private String m_name;
  private Object m_value;
  private int    m_type;

  /**
   * A pair with a null value of the given type.
   */
  public MgwNameValue(String name, int type)
  {
    m_name = name;
    m_type = type;
  }

  /**
   * A pair whose type is taken from the value's class; any other class gives type 0.
   */
  public MgwNameValue(String name, Object value)
  {
    m_name = name;
    m_value = value;
    // Each class maps to one type. Other classes, such as java.util.Date, keep type 0, which is
    // none of the constants.
    if (value instanceof String)          m_type = TEXT_VALUE;
    else if (value instanceof byte[])     m_type = RAW_VALUE;
    else if (value instanceof Boolean)    m_type = BOOLEAN_VALUE;
    else if (value instanceof Byte)       m_type = BYTE_VALUE;
    else if (value instanceof Short)      m_type = SHORT_VALUE;
    else if (value instanceof Integer)    m_type = INTEGER_VALUE;
    else if (value instanceof Long)       m_type = LONG_VALUE;
    else if (value instanceof Float)      m_type = FLOAT_VALUE;
    else if (value instanceof Double)     m_type = DOUBLE_VALUE;
    else if (value instanceof Timestamp)  m_type = DATE_VALUE;
  }

  public String getName()
  {
    return m_name;
  }

  public Object getValue()
  {
    return m_value;
  }

  public int getValueType()
  {
    return m_type;
  }
}
