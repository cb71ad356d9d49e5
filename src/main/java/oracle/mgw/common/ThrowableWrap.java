package oracle.mgw.common;

/**
 * Turns a throwable that is linked to a gateway exception into the form that is kept.
 */
public abstract class ThrowableWrap
{
  /**
   * The result is what GatewayException keeps as the linked throwable and cause.
   */
  public abstract Throwable wrapThrowable(Throwable thr);
}
