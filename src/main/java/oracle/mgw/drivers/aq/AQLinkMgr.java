package oracle.mgw.drivers.aq;

import java.sql.SQLException;

import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;

/**
 * Owns the OCI connection pool that the database queue links of this process share: it is
 * made at the first request and closed when the last link releases it.
 */
public class AQLinkMgr
{
  /**
   * One manager per class loader; all links share it.
   */
  private static final AQLinkMgr c_linkMgr = new AQLinkMgr();

  private OracleOCIConnectionPool m_ociPool;
  private int                     m_users = 0;

  private AQLinkMgr()
  {
  }

  public static AQLinkMgr getLinkMgr()
  {
    return c_linkMgr;
  }

  public synchronized OracleOCIConnectionPool requestOCIPool(AQLinkParamsNFactory params)
    throws GatewayException
  {
    if (null == m_ociPool)
    {
      try
      {
        // The first request's parameters build the pool; later requests get that pool whatever
        // their parameters.
        m_ociPool = new OracleOCIConnectionPool(params.getUser(), params.getPassword(),
                                                params.getJdbcUrl(), null);
      }
      catch (SQLException e)
      {
        throw MgwUtil.GatewayException(e, 900, params.getName());
      }
    }
    // Each request counts, and each must be matched by one releaseOCIPool.
    m_users++;
    return m_ociPool;
  }

  public synchronized void releaseOCIPool()
  {
    // Closes only when the last user releases. A failed close is logged and the pool dropped
    // anyway, so the next request makes a new one.
    if (--m_users > 0)
      return;
    try
    {
      m_ociPool.close();
    }
    catch (SQLException e)
    {
      MgwUtil.logger().exception("AQ", e);
    }
    m_ociPool = null;
    m_users = 0;
  }
}
