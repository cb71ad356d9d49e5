/*
 * Keeps a JMSException that was linked to a GatewayException.
 */
package oracle.mgw.common;

import javax.jms.JMSException;

/**
 * A linked JMSException.
 */
public class JMSWrapException extends LinkWrapperException
{
  public JMSWrapException(JMSException e)
  {
    super(e);
  }
}
