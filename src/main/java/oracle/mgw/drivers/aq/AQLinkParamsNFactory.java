package oracle.mgw.drivers.aq;

import java.util.Properties;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.drivers.aq.jms.AQJmsLink;

/**
 * The parameters of a database queue link, from its properties: jdbcUrl, user, password,
 * connectionType (JDBC_THIN, the default, or JDBC_OCI through the shared OCI connection
 * pool), inboundLogQueue, outboundLogQueue and logTopic (true when the log queues are
 * multiple-consumer queues).
 */
public class AQLinkParamsNFactory extends MsgLinkParamsNFactory
{
  public static final String JDBC_THIN = "JDBC_THIN";
  public static final String JDBC_OCI  = "JDBC_OCI";

  public AQLinkParamsNFactory(String name, Properties props)
  {
    super(name, props);
  }

  public String getJdbcUrl()
  {
    return getProperty("jdbcUrl", null);
  }

  public String getUser()
  {
    return getProperty("user", null);
  }

  public String getPassword()
  {
    return getProperty("password", null);
  }

  public boolean isOCI()
  {
    // Unset means thin; case is ignored, and any value but JDBC_OCI is thin.
    return JDBC_OCI.equalsIgnoreCase(getProperty("connectionType", JDBC_THIN));
  }

  public boolean isLogTopic()
  {
    // With no logTopic property the default false is passed.
    return MgwUtil.str2boolean(getProperty("logTopic", null), false);
  }

  public MsgLink createMsgLink(int maxHandles) throws GatewayException
  {
    // Every link made here is an AQJmsLink sharing the one AQLinkMgr.
    return new AQJmsLink(AQLinkMgr.getLinkMgr(), this, maxHandles);
  }
}
