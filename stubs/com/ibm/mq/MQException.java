/*
 * Stand-in for the MQ base Java classes' exception: a completion and a reason code.
 */
package com.ibm.mq;

public class MQException extends Exception
{
  public int completionCode;
  public int reasonCode;

  /**
   * The source argument is ignored; the real class keeps it in exceptionSource.
   */
  public MQException(int completionCode, int reasonCode, Object source)
  {
    super("MQ completion code " + completionCode + ", reason code " + reasonCode);
    this.completionCode = completionCode;
    this.reasonCode = reasonCode;
  }

  static MQException broken(Exception cause)
  {
    MQException e = new MQException(MQC.MQCC_FAILED, MQC.MQRC_CONNECTION_BROKEN, null);
    e.initCause(cause);
    return e;
  }
}
