package oracle.mgw.drivers.rv;

import java.util.Properties;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;

/**
 * The parameters of a Rendezvous link, from its properties: service, network and daemon;
 * the properties are its options (RV_ADVSUBJECTS among them).
 */
public class RVLinkParamsNFactory extends MsgLinkParamsNFactory
{
  public RVLinkParamsNFactory(String name, Properties props)
  {
    super(name, props);
  }

  public String getService()
  {
    // Each getter gives null when its property is not set.
    return getProperty("service", null);
  }

  public String getNetwork()
  {
    return getProperty("network", null);
  }

  public String getDaemon()
  {
    return getProperty("daemon", null);
  }

  public MsgLink createMsgLink(int maxHandles) throws GatewayException
  {
    // Every Rendezvous link is an RVLink, whatever the properties hold.
    return new RVLink(this, maxHandles);
  }
}
