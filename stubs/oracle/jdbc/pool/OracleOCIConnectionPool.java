/*
 * Stand-in for the database's OCI connection pool: a pool of plain JDBC connections to the
 * URL it is given. A connection it gives out goes back to the pool when it is closed.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

public class OracleOCIConnectionPool
{
  private String    m_user;
  private String    m_password;
  private String    m_url;
  private ArrayList m_idle = new ArrayList();

  public OracleOCIConnectionPool(String user, String password, String url, Properties props)
    throws SQLException
  {
    // The properties are ignored, so the pool has no size limits; the OCI pool reads them.
    m_user = user;
    m_password = password;
    m_url = url;
  }

  public synchronized Connection getConnection() throws SQLException
  {
    Connection conn = m_idle.isEmpty() ? DriverManager.getConnection(m_url, m_user, m_password)
                                       : (Connection)m_idle.remove(m_idle.size() - 1);
    return (Connection)Proxy.newProxyInstance(
      Connection.class.getClassLoader(), new Class[] {Connection.class},
      (proxy, method, args) -> {
        if (method.getName().equals("close"))
        {
          synchronized (this)
          {
            m_idle.add(conn);
          }
          return null;
        }
        try
        {
          return method.invoke(conn, args);
        }
        catch (InvocationTargetException e)
        {
          throw e.getCause();
        }
      });
  }

  public synchronized void close() throws SQLException
  {
    for (Object conn : m_idle)
      ((Connection)conn).close();
    m_idle.clear();
  }
}
