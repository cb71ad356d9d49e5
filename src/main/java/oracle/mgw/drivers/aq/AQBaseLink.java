package oracle.mgw.drivers.aq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.drivers.BaseLink;

/**
 * The base of the database queue links: the queue data from the database dictionary, the
 * shared OCI connection pool and the log queues.
 */
public abstract class AQBaseLink extends BaseLink
{
  /**
   * Joined on owner and queue table so one row also gives the table's payload object type and
   * recipients.
   */
  private static final String QUEUE_QUERY =
    "SELECT q.NAME, q.OWNER, q.QUEUE_TABLE, t.OBJECT_TYPE, t.RECIPIENTS"
    + " FROM ALL_QUEUES q JOIN ALL_QUEUE_TABLES t"
    + " ON t.OWNER = q.OWNER AND t.QUEUE_TABLE = q.QUEUE_TABLE"
    + " WHERE q.OWNER = ? AND q.NAME = ?";

  private AQLinkMgr               m_linkMgr;
  private OracleOCIConnectionPool m_ociPool;

  protected AQBaseLink(AQLinkMgr linkMgr, AQLinkParamsNFactory params, int maxHandles,
                       int component, String facility)
  {
    super(params, maxHandles, true, component, facility);
    m_linkMgr = linkMgr;
  }

  protected AQLinkParamsNFactory aqLinkParams()
  {
    return (AQLinkParamsNFactory)m_linkParams;
  }

  /**
   * Returns the destination of the queue in the database dictionary, or null when there is
   * no such queue.
   */
  protected abstract DestData getAQDest(DestParams dParams) throws GatewayException;

  @Override
  protected DestData getLogQDest(String qname) throws GatewayException
  {
    DestData dest = getAQDest(new DestParams("AQ_" + qname, qname, m_linkName, qname, null,
                                             null));
    // A missing log queue is an error 221, not a null destination.
    if (null == dest)
      throw MgwUtil.GatewayException(null, 221, "AQ", qname);
    return dest;
  }

  /**
   * Reads a queue and its queue table from the dictionary views ALL_QUEUES and
   * ALL_QUEUE_TABLES. The native name is "OWNER.NAME", or "NAME" in the user's schema.
   *
   * @return {QueueData, QTableData}, or null when there is no such queue.
   */
  protected Object[] retrieveQueueNTableData(Connection conn, String nativeName)
    throws GatewayException
  {
    // Only the first dot splits: APP.Q1 gives owner APP and name Q1, A.B.C gives owner A and name
    // B.C. With no dot, dot + 1 is 0, so the whole name is the queue and the connection's user is
    // the owner. Names are matched as given, without changing case.
    int dot = nativeName.indexOf('.');
    try (PreparedStatement stmt = conn.prepareStatement(QUEUE_QUERY))
    {
      stmt.setString(1, (-1 == dot) ? conn.getMetaData().getUserName()
                                    : nativeName.substring(0, dot));
      stmt.setString(2, nativeName.substring(dot + 1));
      try (ResultSet rs = stmt.executeQuery())
      {
        // Only the first row is used.
        if (!rs.next())
          return null;
        return new Object[] {
          new QueueData(rs.getString(1), rs.getString(2), rs.getString(3)),
          new QTableData(rs.getString(4), "MULTIPLE".equalsIgnoreCase(rs.getString(5)))};
      }
    }
    catch (SQLException e)
    {
      throw MgwUtil.GatewayException(e, 201, "cannot read the dictionary data of queue "
                                     + nativeName);
    }
  }

  /**
   * Requests the shared OCI connection pool for an OCI link; null for a thin link.
   */
  protected OracleOCIConnectionPool requestOCIPool() throws GatewayException
  {
    // Requested once per link, so the manager counts this link once; a thin link gets null every
    // time.
    if (null == m_ociPool && aqLinkParams().isOCI())
      m_ociPool = m_linkMgr.requestOCIPool(aqLinkParams());
    return m_ociPool;
  }

  protected void releaseOCIPool()
  {
    // Released only when held, so each request is matched by one release.
    if (null != m_ociPool)
      m_linkMgr.releaseOCIPool();
    m_ociPool = null;
  }

  /**
   * A log topic must be a multiple-consumer queue, a log queue a single-consumer one.
   */
  protected void verifyLogDestType(DestData dest) throws GatewayException
  {
    boolean isLogTopic = aqLinkParams().isLogTopic();
    // A mismatch in either direction is error 201.
    if (dest.isTopic() != isLogTopic)
      throw MgwUtil.GatewayException(null, 201, "log queue "
        + dest.getDestParams().getNativeName() + " must be a "
        + (isLogTopic ? "multiple" : "single") + "-consumer queue");
  }
}
