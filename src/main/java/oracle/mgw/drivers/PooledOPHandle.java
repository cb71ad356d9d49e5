package oracle.mgw.drivers;

import java.util.Hashtable;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;

/**
 * An operation handle of an OPHandlePool. It caches the consumers and producers made on it
 * by their ID for its lifetime; checkin gives it back to its pool.
 */
public abstract class PooledOPHandle implements OPHandle
{
  /**
   * Null until the pool sets it; checkin then gives the handle to no pool.
   */
  private OPHandlePool m_pool;
  private boolean      m_closed = false;
  protected Hashtable  m_consumers = new Hashtable();
  protected Hashtable  m_producers = new Hashtable();

  public abstract void commit() throws GatewayException;

  public abstract void rollback() throws GatewayException;

  /** Closes the provider's connection or session of this handle. */
  protected abstract void closeHandle() throws GatewayException;

  /** Closes a consumer or producer cached in this handle. */
  protected abstract void closeCached(Object consOrProd) throws GatewayException;

  void setPool(OPHandlePool pool)
  {
    m_pool = pool;
  }

  /**
   * Gives the handle back to its pool; a handle not to be reused is closed first.
   */
  public void checkin(boolean reuse)
  {
    // Closed before it goes back, so getHandle drops it instead of handing it out again.
    if (!reuse)
    {
      try
      {
        close();
      }
      catch (GatewayException e)
      {
        MgwUtil.logger().exception("OPH", e);
      }
    }
    if (null != m_pool)
      m_pool.checkin(this);
  }

  public boolean isClosed()
  {
    return m_closed;
  }

  /**
   * Closes the cached consumers and producers, then the handle.
   */
  public void close() throws GatewayException
  {
    // Set first, so the handle counts as closed even when closeHandle throws.
    m_closed = true;
    closeAll(m_consumers);
    closeAll(m_producers);
    closeHandle();
  }

  private void closeAll(Hashtable cache)
  {
    // Keys are copied first, so entries can be removed while looping.
    Object[] keys = cache.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
    {
      // Removed before closing, so a failed close leaves nothing cached; the failure is logged and
      // the rest still close.
      Object cached = cache.remove(keys[i]);
      try
      {
        closeCached(cached);
      }
      catch (GatewayException e)
      {
        MgwUtil.logger().exception("OPH", e);
      }
    }
  }

  public MsgConsumer getConsumer(String consId)
  {
    return (MsgConsumer)m_consumers.get(consId);
  }

  public void addConsumer(String consId, MsgConsumer consumer)
  {
    // Replaces any consumer cached under the same ID without closing it. A null ID or consumer
    // throws NullPointerException, as Hashtable takes no nulls.
    m_consumers.put(consId, consumer);
  }

  public MsgProducer getProducer(String prodId)
  {
    return (MsgProducer)m_producers.get(prodId);
  }

  public void addProducer(String prodId, MsgProducer producer)
  {
    m_producers.put(prodId, producer);
  }

  /**
   * Closes and forgets the consumer cached under the ID, if there is one.
   */
  public void closeConsumer(String consId) throws GatewayException
  {
    // Removed first, so the entry is forgotten even when closing it throws.
    Object cons = m_consumers.remove(consId);
    if (null != cons)
      closeCached(cons);
  }

  /**
   * Closes and forgets the producer cached under the ID, if there is one.
   */
  public void closeProducer(String prodId) throws GatewayException
  {
    Object prod = m_producers.remove(prodId);
    if (null != prod)
      closeCached(prod);
  }
}
