/*
 * Stand-in for the MQ JMS classes' queue connection factory (see MQConnectionFactory).
 */
package com.ibm.mq.jms;

public class MQQueueConnectionFactory extends MQConnectionFactory
{
}
