package oracle.mgw.drivers.aq.sqlj;

import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * The value of the SQL type MGW_RAW_VALUE_T: a small value, or a large one in a BLOB.
 */
public class MgwRawValue_T
{
  /**
   * Nothing here keeps only one of the two set; both may be null.
   */
  private byte[] m_smallValue;
  private BLOB   m_largeValue;

  public MgwRawValue_T()
  {
  }

  public byte[] getSmallValue() throws SQLException
  {
    return m_smallValue;
  }

  public void setSmallValue(byte[] smallValue) throws SQLException
  {
    m_smallValue = smallValue;
  }

  public BLOB getLargeValue() throws SQLException
  {
    return m_largeValue;
  }

  public void setLargeValue(BLOB largeValue) throws SQLException
  {
    m_largeValue = largeValue;
  }
}
