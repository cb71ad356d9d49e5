/*
 * Creates pooled MQOPHandles, each holding a new MQQueueManager connection made from the queue
 * manager name and connection properties given at construction. A failed connection becomes a
 * GatewayException with code 900 that carries the link name.
 */
package oracle.mgw.drivers.mq;

import java.util.Hashtable;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.drivers.PooledOPHandle;
import oracle.mgw.drivers.PooledOPHandleFactory;

/**
 * Connects new MQOPHandles to the link's queue manager.
 */
public class MQOPHandleFactory implements PooledOPHandleFactory
{
  private String    m_qmgr;
  private Hashtable m_connProps;
  private String    m_ccdtUrl;
  private String    m_linkName;

  /**
   * @param ccdtUrl the client channel definition table; the connection properties are
   *                used when it is null.
   */
  MQOPHandleFactory(String qmgr, Hashtable connProps, String ccdtUrl, String linkName)
  {
    m_qmgr      = qmgr;
    m_connProps = connProps;
    m_ccdtUrl   = ccdtUrl;
    m_linkName  = linkName;
  }

  public PooledOPHandle createHandle() throws GatewayException
  {
    // A non-null table URL fails every call with 201 before any connection is tried, so only the
    // host, port and channel properties in m_connProps ever reach a queue manager.
    if (null != m_ccdtUrl)
      throw MgwUtil.GatewayException(null, 201, "link " + m_linkName
                                     + ": client channel definition tables are not supported");
    try
    {
      return new MQOPHandle(new MQQueueManager(m_qmgr, m_connProps));
    }
    catch (MQException e)
    {
      throw MgwUtil.GatewayException(e, 900, m_linkName);
    }
  }
}
