package oracle.mgw.drivers;

import oracle.mgw.common.GatewayException;

/**
 * Makes the handles of an OPHandlePool.
 */
public interface PooledOPHandleFactory
{
  /**
   * Called by getHandle under the pool's lock; the pool then sets itself as the handle's pool.
   */
  public PooledOPHandle createHandle() throws GatewayException;
}
