package oracle.mgw.common;

/**
 * A gateway error: a message code, its text and the linked throwable that caused it.
 * The linked throwable is kept through MgwThrWrap, so a JMSException or an SQLException
 * comes back as a JMSWrapException or SQLWrapException.
 */
public class GatewayException extends Exception
{
  /**
   * One wrapper shared by all gateway exceptions.
   */
  private static final ThrowableWrap c_thrWrap = new MgwThrWrap();

  private int       m_code;
  private Throwable m_linked;

  public GatewayException(int code, String reason, Throwable linked)
  {
    super(reason);
    m_code = code;
    // The kept linked throwable is the wrapped form, and it also becomes the cause, so getCause
    // and getLinkedException agree.
    m_linked = c_thrWrap.wrapThrowable(linked);
    if (null != m_linked)
      initCause(m_linked);
  }

  public int getCode()
  {
    return m_code;
  }

  public String getReason()
  {
    return getMessage();
  }

  public Throwable getLinkedException()
  {
    return m_linked;
  }

  @Override
  public String toString()
  {
    // E.g. "MGW-201: link not configured: A".
    return "MGW-" + m_code + ": " + getMessage();
  }
}
