package oracle.mgw.common;

/**
 * Names shared by the gateway's links.
 */
public class MgwConstants
{
  /** Link option: the queue that holds the MQ JMS durable subscriptions. */
  public static final String LINK_OPT_MQJMS_DURSUBQ = "MQ_JmsDurSubQueue";

  /**
   * Constants only, no instances.
   */
  private MgwConstants()
  {
  }
}
