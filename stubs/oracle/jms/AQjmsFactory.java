/*
 * Stand-in for the database queue JMS classes' factory. The JMS traffic goes to the
 * ActiveMQ broker named by the system property oracle.jms.broker.url (default
 * tcp://localhost:61616); a session's database connection opens the JDBC URL, or is taken
 * from the connection pool, that the factory was made with.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import oracle.jdbc.pool.OracleOCIConnectionPool;

public class AQjmsFactory
{
  /**
   * A factory whose sessions open the JDBC URL as the user and password of info.
   */
  public static ConnectionFactory getConnectionFactory(String jdbcUrl, Properties info)
  {
    return new AQjmsConnectionFactory(() -> DriverManager.getConnection(jdbcUrl, info));
  }

  /**
   * A factory whose sessions take their database connections from the pool.
   */
  public static ConnectionFactory getConnectionFactory(OracleOCIConnectionPool pool)
  {
    return new AQjmsConnectionFactory(pool::getConnection);
  }

  /** Opens a session's database connection. */
  interface DBConnector
  {
    Connection connect() throws SQLException;
  }

  static JMSException jmsException(String reason, SQLException e)
  {
    JMSException jmsE = new AQjmsException(reason, e.getErrorCode());
    jmsE.setLinkedException(e);
    return jmsE;
  }
}
