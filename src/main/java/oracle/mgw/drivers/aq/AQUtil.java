/*
 * Turns a message or message ID into its trace text, writing "null" for a missing message or ID
 * instead of failing.
 */
package oracle.mgw.drivers.aq;

import oracle.mgw.common.Message;
import oracle.mgw.common.MessageID;

/**
 * Trace texts of the database queue links.
 */
public class AQUtil
{
  private AQUtil()
  {
  }

  public static String trcString(MessageID mid)
  {
    return (null == mid) ? "null" : mid.getIDAsString();
  }

  public static String trcString(Message msg)
  {
    return (null == msg) ? "null" : trcString(msg.getMsgId());
  }
}
