/*
 * Stand-in for the database's BLOB: a temporary LOB over the connection's own
 * java.sql.Blob.
 */
package oracle.sql;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

public class BLOB
{
  public static final int MODE_READONLY    = 0;
  public static final int DURATION_SESSION = 10;

  private Blob    m_blob;
  private boolean m_isTemporary;

  private BLOB(Blob blob, boolean isTemporary)
  {
    m_blob = blob;
    m_isTemporary = isTemporary;
  }

  public static BLOB createTemporary(Connection conn, boolean cache, int duration)
    throws SQLException
  {
    // Cache and duration are ignored here; the database honours both.
    return new BLOB(conn.createBlob(), true);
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
    return m_blob.length();
  }

  public byte[] getBytes(long pos, int length) throws SQLException
  {
    return m_blob.getBytes(pos, length);
  }

  public OutputStream getBinaryOutputStream() throws SQLException
  {
    return m_blob.setBinaryStream(1);
  }

  public boolean isTemporary() throws SQLException
  {
    return m_isTemporary;
  }

  public void freeTemporary() throws SQLException
  {
    m_blob.free();
  }
}
