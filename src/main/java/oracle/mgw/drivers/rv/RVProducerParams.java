package oracle.mgw.drivers.rv;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.drivers.ProducerParams;

/**
 * The registered parameters of a Rendezvous producer; only its options can be altered.
 */
public class RVProducerParams extends ProducerParams
{
  /**
   * The flag passed to the base is fixed at false; of the registered values, only the options may
   * be replaced later.
   */
  public RVProducerParams(String prodId, DestData dest, String transformation,
                          Hashtable options)
  {
    super(prodId, dest, transformation, false, options);
  }

  /**
   * Replaces the whole table rather than merging entries into the old one.
   */
  public void setOptions(Hashtable options)
  {
    m_options = options;
  }
}
