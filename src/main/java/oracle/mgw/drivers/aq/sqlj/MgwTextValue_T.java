package oracle.mgw.drivers.aq.sqlj;

import java.sql.SQLException;

import oracle.sql.CLOB;

/**
 * The value of the SQL type MGW_TEXT_VALUE_T: a small value, or a large one in a CLOB.
 */
public class MgwTextValue_T
{
  /**
   * Nothing here keeps only one of the two set; both may be null.
   */
  private String m_smallValue;
  private CLOB   m_largeValue;

  public MgwTextValue_T()
  {
  }

  public String getSmallValue() throws SQLException
  {
    return m_smallValue;
  }

  public void setSmallValue(String smallValue) throws SQLException
  {
    m_smallValue = smallValue;
  }

  public CLOB getLargeValue() throws SQLException
  {
    return m_largeValue;
  }

  public void setLargeValue(CLOB largeValue) throws SQLException
  {
    m_largeValue = largeValue;
  }
}
