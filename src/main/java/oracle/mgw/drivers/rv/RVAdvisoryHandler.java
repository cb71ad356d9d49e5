package oracle.mgw.drivers.rv;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import oracle.mgw.common.MgwUtil;

/**
 * The default handler of Rendezvous advisory messages: logs each one.
 */
public class RVAdvisoryHandler implements TibrvMsgCallback
{
  public void onMsg(TibrvListener listener, TibrvMsg msg)
  {
    // Every advisory is only logged, under "RVD"; none changes the link's state.
    MgwUtil.logger().log("RVD", "advisory message " + msg.getSendSubject() + ": " + msg);
  }
}
