package oracle.mgw.drivers.mq;

import java.util.Properties;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.drivers.mq.jms.MQJmsLink;

/**
 * The parameters of an MQ link, from its properties: queueManager, hostname, port (1414),
 * channel, ccdtUrl, interfaceType (1 base Java, 8 JMS queue, 9 JMS topic, else JMS
 * generic; 0 when not set), inboundLogQueue, outboundLogQueue and jmsDurSubQueue.
 */
public class MQLinkParamsNFactory extends MsgLinkParamsNFactory
{
  public static final int INTERFACE_BASE_JAVA = 1;

  public MQLinkParamsNFactory(String name, Properties props)
  {
    super(name, props);
  }

  public String getQMgr()
  {
    return getProperty("queueManager", null);
  }

  public String getHostName()
  {
    return getProperty("hostname", "localhost");
  }

  public int getPort()
  {
    // Without a port property the port is 1414.
    return MgwUtil.str2int(getProperty("port", null), 1414);
  }

  public String getChannel()
  {
    return getProperty("channel", null);
  }

  public String getCcdtUrl()
  {
    return getProperty("ccdtUrl", null);
  }

  public int getInterfaceType()
  {
    // 0 when not set, so a link without interfaceType takes the JMS path in createMsgLink.
    return MgwUtil.str2int(getProperty("interfaceType", null), 0);
  }

  public String getJmsDurSubQueue()
  {
    return getProperty("jmsDurSubQueue", null);
  }

  /**
   * Makes an MQLink for the base Java interface type, an MQJmsLink for the others.
   */
  public MsgLink createMsgLink(int maxHandles) throws GatewayException
  {
    // Only type 1 gives the base Java MQLink; every other value, 0 included, gives an MQJmsLink.
    if (INTERFACE_BASE_JAVA == getInterfaceType())
      return new MQLink(this, maxHandles);
    return new MQJmsLink(this, maxHandles);
  }
}
