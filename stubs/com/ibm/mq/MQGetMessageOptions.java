/*
 * Stand-in for the MQ base Java classes' get options.
 */
package com.ibm.mq;

/**
 * matchOptions starts at 0 here; the real class starts it at MQMO_MATCH_MSG_ID plus
 * MQMO_MATCH_CORREL_ID.
 */
public class MQGetMessageOptions
{
  public int options;
  public int waitInterval;
  public int matchOptions;
}
