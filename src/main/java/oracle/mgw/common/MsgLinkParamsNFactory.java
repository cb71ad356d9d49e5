package oracle.mgw.common;

import java.util.Hashtable;
import java.util.Properties;

/**
 * A link's parameters, read from its properties, and the factory of the link.
 * The properties also serve as the link's options.
 */
public abstract class MsgLinkParamsNFactory
{
  private String     m_name;
  private Properties m_props;

  protected MsgLinkParamsNFactory(String name, Properties props)
  {
    m_name  = name;
    // null properties become an empty set, so getProperty never fails on them.
    m_props = (null == props) ? new Properties() : props;
  }

  public String getName()
  {
    return m_name;
  }

  public Hashtable getOptions()
  {
    // Returns the properties object itself, so options and properties are the same map.
    return m_props;
  }

  /**
   * Returns a property of the link, or defValue when it is not set.
   */
  protected String getProperty(String key, String defValue)
  {
    return m_props.getProperty(key, defValue);
  }

  /**
   * The log queue of messages propagated from this link (property inboundLogQueue).
   */
  public String getInboundLogQueue()
  {
    // null when the property is not set.
    return getProperty("inboundLogQueue", null);
  }

  /**
   * The log queue of messages propagated to this link (property outboundLogQueue).
   */
  public String getOutboundLogQueue()
  {
    // null when not set. The agent then makes no log set for jobs that send to this link.
    return getProperty("outboundLogQueue", null);
  }

  /**
   * Creates the link.
   *
   * @param maxHandles the number of operation handles the link hands out at once.
   */
  public abstract MsgLink createMsgLink(int maxHandles) throws GatewayException;
}
