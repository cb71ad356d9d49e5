/*
 * Stand-in for the MQ JMS classes' connection factory: an ActiveMQ connection factory
 * pointed at tcp://<host name>:<port>, the broker of the stand-in queue manager (see
 * com.ibm.mq.MQQueueManager), so that the MQ base and MQ JMS links see the same queues.
 */
package com.ibm.mq.jms;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MQConnectionFactory extends ActiveMQConnectionFactory
{
  private String m_hostName = "localhost";
  private int    m_port = 1414;

  public MQConnectionFactory()
  {
    getPrefetchPolicy().setAll(0);
    getRedeliveryPolicy().setMaximumRedeliveries(-1);
    setBrokerURL();
  }

  public void setHostName(String hostName) throws JMSException
  {
    m_hostName = hostName;
    setBrokerURL();
  }

  public void setPort(int port) throws JMSException
  {
    m_port = port;
    setBrokerURL();
  }

  /** The stand-in has one queue manager on each broker; the name is not checked. */
  public void setQueueManager(String queueManager) throws JMSException
  {
  }

  /** The stand-in broker has no channels; the name is not checked. */
  public void setChannel(String channel) throws JMSException
  {
  }

  private void setBrokerURL()
  {
    setBrokerURL("tcp://" + m_hostName + ":" + m_port);
  }
}
