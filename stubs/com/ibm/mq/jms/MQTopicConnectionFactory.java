/*
 * Stand-in for the MQ JMS classes' topic connection factory (see MQConnectionFactory).
 */
package com.ibm.mq.jms;

public class MQTopicConnectionFactory extends MQConnectionFactory
{
}
