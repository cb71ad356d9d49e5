/*
 * Builds the JMS connection of a database queue link through the AQ JMS factory and wraps it in a
 * JmsConnection with generic sessions.
 */
package oracle.mgw.drivers.aq.jms;

import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.jms.AQjmsFactory;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.aq.AQLinkParamsNFactory;

/**
 * Makes the JMS connection of a database queue link, whose sessions are AQjmsSessions:
 * over the OCI connection pool when there is one, else over the JDBC URL, user and
 * password.
 */
public class AQJmsConnectionFactory
{
  private AQLinkParamsNFactory    m_params;
  private OracleOCIConnectionPool m_ociPool;
  private Trace                   m_tracer;

  public AQJmsConnectionFactory(AQLinkParamsNFactory params, OracleOCIConnectionPool ociPool,
                                Trace tracer)
  {
    m_params  = params;
    m_ociPool = ociPool;
    m_tracer  = tracer;
  }

  public JmsConnection createConnection() throws GatewayException
  {
    ConnectionFactory factory;
    // The OCI pool was opened with the link's user and password, so those properties are read here
    // only on the thin path.
    if (null != m_ociPool)
      factory = AQjmsFactory.getConnectionFactory(m_ociPool);
    else
    {
      Properties info = new Properties();
      // Properties rejects null values, so a link with no user or password property ends here with
      // a NullPointerException rather than a GatewayException.
      info.setProperty("user", m_params.getUser());
      info.setProperty("password", m_params.getPassword());
      factory = AQjmsFactory.getConnectionFactory(m_params.getJdbcUrl(), info);
    }
    // The trace text is built only when the tracer reports level 1, so the concatenation is
    // skipped otherwise.
    if (m_tracer.isLevel(1))
      m_tracer.trace("AQ JMS connection: " + m_params.getJdbcUrl() + ", OCI pool: "
                     + (null != m_ociPool), 1);
    try
    {
      // A JMSException from the provider becomes gateway error 900 with the link's name, the code
      // AQLinkMgr also uses when the OCI pool cannot be made.
      return new JmsConnection(factory.createConnection(), JmsConnection.GENERIC_SESSION);
    }
    catch (JMSException e)
    {
      throw MgwUtil.GatewayException(e, 900, m_params.getName());
    }
  }
}
