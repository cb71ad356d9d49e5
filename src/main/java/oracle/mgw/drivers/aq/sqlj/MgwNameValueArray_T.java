package oracle.mgw.drivers.aq.sqlj;

import java.sql.SQLException;

/**
 * The value of the SQL type MGW_NAME_VALUE_ARRAY_T: an array of name/value pairs.
 */
public class MgwNameValueArray_T
{
  private MgwNameValue_T[] m_array;

  public MgwNameValueArray_T(MgwNameValue_T[] array)
  {
    m_array = array;
  }

  public int length() throws SQLException
  {
    // A null array has length 0.
    return (null == m_array) ? 0 : m_array.length;
  }

  public MgwNameValue_T getElement(int index) throws SQLException
  {
    // Throws on a null array or an index outside 0 to length() - 1.
    return m_array[index];
  }
}
