/*
 * Stand-in for the MQ base Java classes' put options.
 */
package com.ibm.mq;

public class MQPutMessageOptions
{
  public int options;
}
