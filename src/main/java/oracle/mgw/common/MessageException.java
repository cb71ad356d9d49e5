package oracle.mgw.common;

/**
 * An error that concerns one message, identified by its MessageID.
 */
public class MessageException extends GatewayException
{
  private MessageID m_msgId;

  /**
   * msgId may be null. The agent then has no message to move to an exception queue.
   */
  public MessageException(MessageID msgId, int code, String reason, Throwable linked)
  {
    super(code, reason, linked);
    m_msgId = msgId;
  }

  public MessageID getMsgId()
  {
    return m_msgId;
  }
}
