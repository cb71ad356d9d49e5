/*
 * Holds one name/value pair: a name, a type code and five value fields, one for each kind of
 * value: integer, number, text, raw bytes and timestamp. Every accessor only reads or writes its
 * field. Nothing here ties the type code to the field that is set, or checks that only one value
 * field is filled.
 */
package oracle.mgw.drivers.aq.sqlj;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The value of the SQL type MGW_NAME_VALUE_T: a name, a type code and the value in the
 * attribute of its type.
 */
public class MgwNameValue_T
{
  private String     m_name;
  /**
   * What each type code means is up to the code that reads and writes these pairs; this class
   * stores any Integer, null included.
   */
  private Integer    m_type;
  private Integer    m_integerValue;
  private BigDecimal m_numberValue;
  private String     m_textValue;
  /**
   * Stored and returned as the same array, without a copy.
   */
  private byte[]     m_rawValue;
  private Timestamp  m_dateValue;

  public MgwNameValue_T()
  {
  }

  public String getName() throws SQLException
  {
    return m_name;
  }

  public void setName(String name) throws SQLException
  {
    m_name = name;
  }

  public Integer getType() throws SQLException
  {
    return m_type;
  }

  public void setType(Integer type) throws SQLException
  {
    m_type = type;
  }

  public Integer getIntegerValue() throws SQLException
  {
    return m_integerValue;
  }

  public void setIntegerValue(Integer integerValue) throws SQLException
  {
    m_integerValue = integerValue;
  }

  public BigDecimal getNumberValue() throws SQLException
  {
    return m_numberValue;
  }

  public void setNumberValue(BigDecimal numberValue) throws SQLException
  {
    m_numberValue = numberValue;
  }

  public String getTextValue() throws SQLException
  {
    return m_textValue;
  }

  public void setTextValue(String textValue) throws SQLException
  {
    m_textValue = textValue;
  }

  public byte[] getRawValue() throws SQLException
  {
    return m_rawValue;
  }

  public void setRawValue(byte[] rawValue) throws SQLException
  {
    m_rawValue = rawValue;
  }

  public Timestamp getDateValue() throws SQLException
  {
    return m_dateValue;
  }

  public void setDateValue(Timestamp dateValue) throws SQLException
  {
    m_dateValue = dateValue;
  }
}
