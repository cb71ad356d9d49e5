package oracle.mgw.common;

/**
 * The body of a MgwMessage.
 */
public interface MsgBody
{
  /**
   * Returns the approximate size of the body.
   */
  public int size();
}
