/*
 * Drives the agent end to end against an embedded broker. One job moves a text message between two
 * links that share the broker and records a log entry. A second case points a link at a port with
 * nothing listening and expects the agent's constructor itself to fail.
 */
package oracle.mgw.agent;

import static org.junit.Assert.*;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

import oracle.mgw.common.GatewayException;
import oracle.mgw.drivers.EmbeddedBroker;

public class MgwAgentTest
{
  @Test
  public void propagationPass() throws Exception
  {
    EmbeddedBroker broker = new EmbeddedBroker();
    Properties config = new Properties();
    // Both links point at the same broker, so the plain JMS session below can read the job's
    // source, destination and log queues.
    for (String link : new String[] {"SRC", "DST"})
    {
      config.setProperty("link." + link + ".type", "MQ");
      config.setProperty("link." + link + ".queueManager", "QM1");
      config.setProperty("link." + link + ".hostname", "127.0.0.1");
      config.setProperty("link." + link + ".port", String.valueOf(broker.port));
    }
    config.setProperty("link.SRC.interfaceType", "8");
    config.setProperty("link.DST.interfaceType", "8");
    config.setProperty("link.DST.outboundLogQueue", "LOGQ");
    config.setProperty("job.J1.source", "SRC:IN");
    config.setProperty("job.J1.destination", "DST:OUT");

    Connection conn = new ActiveMQConnectionFactory(broker.url()).createConnection();
    conn.start();
    Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // The message is queued before the agent exists, so the first propagate has work to do.
    session.createProducer(session.createQueue("IN")).send(session.createTextMessage("hello"));

    MgwAgent agent = new MgwAgent(config);
    // The first pass reports that it moved something; the second finds IN empty and returns false.
    assertTrue(agent.propagate());
    assertFalse(agent.propagate());
    agent.close();

    assertEquals("hello", ((TextMessage)session.createConsumer(session.createQueue("OUT"))
                           .receive(2000)).getText());
    // The destination link's outbound log queue receives a message tagged with the job's ID.
    assertEquals("J1", session.createConsumer(session.createQueue("LOGQ")).receive(2000)
                 .getStringProperty("MGW_JOB_ID"));
    conn.close();
    broker.stop();
  }

  @Test
  public void unreachableLink() throws Exception
  {
    Properties config = new Properties();
    config.setProperty("link.MQ.type", "MQ");
    config.setProperty("link.MQ.queueManager", "QM1");
    config.setProperty("link.MQ.hostname", "127.0.0.1");
    // No socket listens on the port freePort returns, so building the agent already fails, and it
    // fails with code 900.
    config.setProperty("link.MQ.port", String.valueOf(EmbeddedBroker.freePort()));
    config.setProperty("link.MQ.interfaceType", "8");
    config.setProperty("job.J1.source", "MQ:IN");
    config.setProperty("job.J1.destination", "MQ:OUT");
    try
    {
      new MgwAgent(config);
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(900, e.getCode());
    }
  }
}
