package oracle.mgw.common;

/**
 * An error after which the link cannot go on.
 */
public class FatalException extends GatewayException
{
  /**
   * Carries the same code, reason and linked throwable as GatewayException.
   */
  public FatalException(int code, String reason, Throwable linked)
  {
    super(code, reason, linked);
  }
}
