package oracle.mgw.common;

/**
 * Holds a provider's exception that was linked to a gateway exception.
 */
public class LinkWrapperException extends Exception
{
  private Throwable m_wrapped;

  public LinkWrapperException(Throwable wrapped)
  {
    // The message is the wrapped throwable's toString, so wrapped must not be null.
    super(wrapped.toString(), wrapped);
    m_wrapped = wrapped;
  }

  public Throwable getWrappedException()
  {
    return m_wrapped;
  }
}
