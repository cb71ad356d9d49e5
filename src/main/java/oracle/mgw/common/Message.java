package oracle.mgw.common;

/**
 * A message moved by the gateway: a pipeline message, a JMS message or a log record.
 */
public interface Message
{
  /**
   * Agent logs and errors name messages by this ID.
   */
  public MessageID getMsgId();

  public boolean expires();

  public boolean isPersistent();

  public int size();

  public boolean isBadSourceMessage();

  public boolean isBadDestinationMessage();
}
