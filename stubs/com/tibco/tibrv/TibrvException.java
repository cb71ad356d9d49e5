/*
 * Stand-in for the Rendezvous classes' exception.
 */
package com.tibco.tibrv;

public class TibrvException extends Exception
{
  public TibrvException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
