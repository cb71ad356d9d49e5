package oracle.mgw.drivers.rv;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.drivers.ConsumerParams;

/**
 * The registered parameters of a Rendezvous consumer; only its options can be altered.
 */
public class RVConsumerParams extends ConsumerParams
{
  public RVConsumerParams(String consId, DestData dest, String subName, String filter,
                          String transformation, boolean isBrowser, Hashtable options)
  {
    super(consId, dest, subName, filter, transformation, isBrowser, false, options);
  }

  public void setOptions(Hashtable options)
  {
    // Replaces the whole options table; every other parameter stays as registered.
    m_options = options;
  }
}
