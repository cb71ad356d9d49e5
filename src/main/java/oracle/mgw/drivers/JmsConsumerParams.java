package oracle.mgw.drivers;

import java.util.Hashtable;
import java.util.Objects;

import oracle.mgw.common.DestData;

/**
 * The registered parameters of a JMS consumer; the filter is its message selector and the
 * subscriber name that of its durable subscription.
 */
public class JmsConsumerParams extends ConsumerParams
{
  public JmsConsumerParams(String id, DestData dest, String subName, String filter,
                           String transformation, boolean isBrowser, boolean isLogConsumer,
                           Hashtable options)
  {
    super(id, dest, subName, filter, transformation, isBrowser, isLogConsumer, options);
  }

  /**
   * A copy of params with a new filter, transformation and options.
   */
  public JmsConsumerParams(JmsConsumerParams params, String filter, String transformation,
                           Hashtable options)
  {
    // The ID, destination, subscriber name and browser and log flags are kept from params.
    this(params.getId(), params.getDestination(), params.getSubName(), filter, transformation,
         params.isBrowser(), params.isLogConsumer(), options);
  }

  /**
   * A new filter or options invalidate the cached consumers, which were made with them; a
   * new transformation changes them.
   */
  public int alterParamsCheck(String filter, String transformation, Hashtable options)
  {
    // For example, the same filter and options with a new transformation give CACHE_CHANGE. A new
    // filter gives CACHE_INVALIDATE whatever the transformation.
    if (!Objects.equals(getFilter(), filter) || CACHE_INVALIDATE == alterParamsCheck(options))
      return CACHE_INVALIDATE;
    return Objects.equals(getTransformation(), transformation) ? NO_CHANGE : CACHE_CHANGE;
  }
}
