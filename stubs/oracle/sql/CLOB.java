/*
 * Stand-in for the database's CLOB: a temporary LOB over the connection's own
 * java.sql.Clob.
 */
package oracle.sql;

import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB
{
  public static final int MODE_READONLY    = 0;
  public static final int DURATION_SESSION = 10;

  private Clob    m_clob;
  private boolean m_isTemporary;

  private CLOB(Clob clob, boolean isTemporary)
  {
    m_clob = clob;
    m_isTemporary = isTemporary;
  }

  public static CLOB createTemporary(Connection conn, boolean cache, int duration)
    throws SQLException
  {
    // Cache and duration are ignored here; the database honours both.
    return new CLOB(conn.createClob(), true);
  }

  /** Nothing to open: the LOB can be read and written at any time. */
  public void open(int mode) throws SQLException
  {
  }

  public void close() throws SQLException
  {
  }

  public long length() throws SQLException
  {
    return m_clob.length();
  }

  public String getSubString(long pos, int length) throws SQLException
  {
    return m_clob.getSubString(pos, length);
  }

  public Writer getCharacterOutputStream() throws SQLException
  {
    return m_clob.setCharacterStream(1);
  }

  public boolean isTemporary() throws SQLException
  {
    return m_isTemporary;
  }

  public void freeTemporary() throws SQLException
  {
    m_clob.free();
  }
}
