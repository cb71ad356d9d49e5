/*
 * Converts SQLException and JMSException into their wrapper types and returns any other throwable,
 * null, or one whose wrapping fails unchanged.
 */
package oracle.mgw.common;

import java.sql.SQLException;

import javax.jms.JMSException;

public class MgwThrWrap extends ThrowableWrap
{
  public MgwThrWrap()
  {
  }

  @Override
  public Throwable wrapThrowable(Throwable thr)
  {
    // Starts as the input so that any failure falls back to it.
    Throwable ret = thr;
    if (null != thr)
    {
      try
      {
        if (thr instanceof SQLException)
          ret = new SQLWrapException((SQLException)thr);
        else if (thr instanceof JMSException)
          ret = new JMSWrapException((JMSException)thr);
      }
      catch(Throwable t)
      {
        // No Throw !
      }
    }
    return ret;
  }
}
