package oracle.mgw.drivers.mq;

import java.util.Hashtable;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.drivers.OPHandlePool;
import oracle.mgw.drivers.PooledOPHandle;

/**
 * An operation handle holding one queue manager connection; its gets and puts are under
 * syncpoint, so commit and rollback are the queue manager's.
 */
public class MQOPHandle extends PooledOPHandle
{
  private MQQueueManager m_qmgr;

  MQOPHandle(MQQueueManager qmgr)
  {
    m_qmgr = qmgr;
  }

  /**
   * The connection properties of the link: host name, port and channel.
   *
   * @param pool the pool the handles are for; the properties do not depend on it.
   */
  static Hashtable setConnectionProps(MQLinkParamsNFactory params, OPHandlePool pool)
  {
    // The pool argument is not used; the result is the same for every pool.
    Hashtable props = new Hashtable();
    props.put(MQC.HOST_NAME_PROPERTY, params.getHostName());
    props.put(MQC.PORT_PROPERTY, Integer.valueOf(params.getPort()));
    // The channel is left out when it is not set.
    if (null != params.getChannel())
      props.put(MQC.CHANNEL_PROPERTY, params.getChannel());
    return props;
  }

  MQQueueManager getQueueManager()
  {
    return m_qmgr;
  }

  /**
   * A GatewayException (201) for a failed MQ call.
   */
  static GatewayException mqError(MQException e, String what)
  {
    return MgwUtil.GatewayException(e, 201, what + ": MQ reason code " + e.reasonCode);
  }

  public void commit() throws GatewayException
  {
    try
    {
      // Commits every get and put made under syncpoint on this connection, by all of its consumers
      // and producers.
      m_qmgr.commit();
    }
    catch (MQException e)
    {
      throw mqError(e, "commit");
    }
  }

  public void rollback() throws GatewayException
  {
    try
    {
      m_qmgr.backout();
    }
    catch (MQException e)
    {
      throw mqError(e, "backout");
    }
  }

  protected void closeHandle() throws GatewayException
  {
    try
    {
      m_qmgr.disconnect();
    }
    catch (MQException e)
    {
      throw mqError(e, "disconnect");
    }
  }

  protected void closeCached(Object consOrProd) throws GatewayException
  {
    // Any other object is left alone.
    if (consOrProd instanceof MQMsgConsumer)
      ((MQMsgConsumer)consOrProd).destroy();
    else if (consOrProd instanceof MQMsgProducer)
      ((MQMsgProducer)consOrProd).destroy();
  }
}
