/*
 * Stand-in for the database queue JMS classes' exception: a JMS exception with the
 * database's error number.
 */
package oracle.jms;

import javax.jms.JMSException;

public class AQjmsException extends JMSException
{
  private int m_errorNumber;

  public AQjmsException(String reason, int errorNumber)
  {
    super(reason, String.valueOf(errorNumber));
    m_errorNumber = errorNumber;
  }

  public int getErrorNumber()
  {
    return m_errorNumber;
  }
}
