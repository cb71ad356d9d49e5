package oracle.mgw.drivers;

import java.util.ArrayList;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;

/**
 * A pool of at most maxHandles operation handles, made by its factory when first needed.
 */
public class OPHandlePool
{
  /**
   * Counts the handles in use and the free ones; a closed handle leaves the count when getHandle
   * finds it.
   */
  private int                   m_maxHandles;
  private PooledOPHandleFactory m_factory;
  private ArrayList             m_all  = new ArrayList();
  private ArrayList             m_free = new ArrayList();
  private GatewayException      m_connectError;

  public OPHandlePool(int maxHandles)
  {
    m_maxHandles = maxHandles;
  }

  /**
   * Sets the factory that new handles come from; a null factory or isEnabled false lets no
   * handle out.
   */
  public synchronized void setOPHandleFactory(PooledOPHandleFactory factory, boolean isEnabled)
  {
    m_factory = isEnabled ? factory : null;
    // Clears the connect error so getHandle works again once a factory is set.
    m_connectError = null;
  }

  /**
   * Takes the factory away because the link could not connect: getHandle throws that error.
   */
  public synchronized void setConnectError(GatewayException error)
  {
    m_factory = null;
    m_connectError = error;
  }

  /**
   * Returns a free handle, a new one while the pool is not full, or null when every handle
   * is in use. A closed handle is replaced by a new one. Throws the connect error when the
   * link could not connect.
   */
  public synchronized PooledOPHandle getHandle() throws GatewayException
  {
    // Checked before the factory, since setConnectError also clears the factory; otherwise
    // getHandle would just return null.
    if (null != m_connectError)
      throw m_connectError;
    if (null == m_factory)
      return null;
    while (!m_free.isEmpty())
    {
      // Takes from the end, so the handle checked in last is reused first.
      PooledOPHandle oph = (PooledOPHandle)m_free.remove(m_free.size() - 1);
      if (!oph.isClosed())
        return oph;
      // Dropping the closed handle frees its slot for a new one.
      m_all.remove(oph);
    }
    // With maxHandles of 0 or less, no handle is ever made.
    if (m_all.size() >= m_maxHandles)
      return null;
    PooledOPHandle oph = m_factory.createHandle();
    oph.setPool(this);
    m_all.add(oph);
    return oph;
  }

  synchronized void checkin(PooledOPHandle oph)
  {
    // Ignores a handle the pool no longer holds, such as one checked in after destroyHandles, and
    // a second checkin of the same handle.
    if (m_all.contains(oph) && !m_free.contains(oph))
      m_free.add(oph);
  }

  /**
   * Returns all handles of the pool, free and in use.
   */
  public synchronized PooledOPHandle[] getHandles()
  {
    return (PooledOPHandle[])m_all.toArray(new PooledOPHandle[m_all.size()]);
  }

  /**
   * Closes every handle of the pool and empties it.
   */
  public synchronized void destroyHandles()
  {
    for (int i = 0; i < m_all.size(); i++)
    {
      // A failed close is logged and the other handles are still closed.
      try
      {
        ((PooledOPHandle)m_all.get(i)).close();
      }
      catch (GatewayException e)
      {
        MgwUtil.logger().exception("OPH", e);
      }
    }
    m_all.clear();
    m_free.clear();
  }
}
