/*
 * Exercises the gateway's MQ JMS link end to end against an EmbeddedBroker that is started once
 * for the class and stopped after all tests. Each test builds a link through link() or
 * MQLinkParamsNFactory directly, then registers destinations, producers and consumers on it.
 * startOperation or startLogOperation opens an OPHandle, producers and consumers are fetched with
 * that handle, and commit or rollback ends it. The tests check selector filtering, redelivery
 * after rollback, removal and exception-queue moves by MessageID, log-set filtering by job ID,
 * topic subscriptions, and the gateway error codes for unsupported setups and lost connections.
 */
package oracle.mgw.drivers.mq.jms;

import static org.junit.Assert.*;

import java.util.Properties;

import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.JmsMessage;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.EmbeddedBroker;
import oracle.mgw.drivers.JmsSession;
import oracle.mgw.drivers.mq.MQLinkParamsNFactory;

public class MQJmsLinkTest
{
  /**
   * Shared by every test through link(), whose port property is taken from it.
   */
  private static EmbeddedBroker c_broker;

  @BeforeClass
  public static void start() throws Exception
  {
    c_broker = new EmbeddedBroker();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    c_broker.stop();
  }

  /**
   * Points the link at the shared broker as queue manager QM1; a null interfaceType leaves that
   * property unset, and the outbound log queue is named after the link, so each link name gets its
   * own log queue.
   */
  static MsgLink link(String name, String interfaceType) throws GatewayException
  {
    Properties props = new Properties();
    props.setProperty("queueManager", "QM1");
    props.setProperty("hostname", "127.0.0.1");
    props.setProperty("port", String.valueOf(c_broker.port));
    if (null != interfaceType)
      props.setProperty("interfaceType", interfaceType);
    props.setProperty("outboundLogQueue", "LOGQ_" + name);
    return new MQLinkParamsNFactory(name, props).createMsgLink(2);
  }

  /**
   * Sends one text message in its own operation and commits it, so the message is on the
   * destination before the caller receives. The cast needs the handle from startOperation to be a
   * JmsSession; the color property is what the "red" consumer's selector matches.
   */
  static MessageID send(MsgLink link, String prodId, String text, String color)
    throws Exception
  {
    OPHandle oph = link.startOperation();
    TextMessage jms = ((JmsSession)oph).getJmsSession().createTextMessage(text);
    jms.setStringProperty("color", color);
    MessageID mid = link.send(new JmsMessage(jms), link.getProducer(prodId, oph));
    link.commit(oph);
    return mid;
  }

  /**
   * Received messages come back as plain Objects, so anything that is not a JmsMessage wrapping a
   * TextMessage gives a ClassCastException here.
   */
  static String text(Object msg) throws Exception
  {
    return ((TextMessage)((JmsMessage)msg).getMessage()).getText();
  }

  @Test
  public void queueJob() throws Exception
  {
    MsgLink link = link("MQJMSQ", "8");
    DestData q = link.registerDestination(new DestParams("Q", "JQ1", "MQJMSQ", "g", null, null));
    // Both destinations are on the same link; exq serves as the exception queue further down.
    DestData exq = link.registerDestination(new DestParams("X", "JXQ1", "MQJMSQ", "x", null, null));
    assertFalse(q.isTopic());
    link.registerProducer("p", q, null, null);
    // c takes every message; red takes only those whose color property is 'red'.
    link.registerConsumer("c", q, "JOB", null, null, false, null);
    link.registerConsumer("red", q, "JOB", "color = 'red'", null, false, null);
    link.registerConsumer("x", exq, "JOB", null, null, false, null);
    MessageID m1 = send(link, "p", "one", "blue");
    send(link, "p", "two", "red");

    // In one operation red takes "two", c then gets "one" and finds nothing more, so a message
    // taken by one consumer is not offered to another; the rollback returns both.
    OPHandle oph = link.startOperation();
    assertEquals("two", text(link.receive(link.getConsumer("red", oph))));
    assertEquals("one", text(link.receive(link.getConsumer("c", oph))));
    assertNull(link.receive(link.getConsumer("c", oph)));
    link.rollback(oph);

    // After the rollback red receives "two" again; removeMsg finds m1 by ID once and returns false
    // on the second call because it is already gone.
    oph = link.startOperation();
    JmsMessage again = (JmsMessage)link.receive(link.getConsumer("red", oph));
    assertEquals("two", text(again));
    assertTrue(link.removeMsg(oph, "c", m1));
    assertFalse(link.removeMsg(oph, "c", m1));
    link.commit(oph);

    // The moved "three" and the already received "two" both arrive on exq flagged as bad source
    // messages, with the moved one first.
    MessageID m3 = send(link, "p", "three", "red");
    oph = link.startOperation();
    assertNotNull(link.moveToExceptionQueue(oph, "c", exq, m3));
    assertNotNull(link.sendToExceptionQueue(oph, exq, again));
    link.commit(oph);
    oph = link.startOperation();
    JmsMessage bad1 = (JmsMessage)link.receive(link.getConsumer("x", oph));
    JmsMessage bad2 = (JmsMessage)link.receive(link.getConsumer("x", oph));
    assertTrue(bad1.isBadSourceMessage() && bad2.isBadSourceMessage());
    assertEquals("three", text(bad1));
    link.commit(oph);

    // The log set is for job JOB1: although the JOB2 entry is sent first, the first entry the log
    // consumer returns is the JOB1 one.
    LogIdSet logSet = link.registerLogSet(2, null, "JOB1");
    oph = link.startLogOperation();
    link.send(new LogMessage("x".getBytes(), "JOB2"), link.getProducer(logSet.getProducerId(), oph));
    link.send(new LogMessage("log".getBytes(), "JOB1"), link.getProducer(logSet.getProducerId(), oph));
    link.commit(oph);
    oph = link.startLogOperation();
    LogMessage log = (LogMessage)link.receive(link.getConsumer(logSet.getConsumerId(), oph));
    assertEquals("JOB1", log.getJobId());
    assertArrayEquals("log".getBytes(), log.getRawLog());
    link.commit(oph);

    try
    {
      // Registering with Boolean.TRUE as the fifth argument on this "8" link is expected to fail
      // with code 1009.
      link.registerDestination(new DestParams("T", "T", "MQJMSQ", "t", Boolean.TRUE, null));
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(1009, e.getCode());
    }
    link.close();
  }

  @Test
  public void topicJob() throws Exception
  {
    // With interfaceType "9" the same kind of registration gives a topic destination.
    MsgLink link = link("MQJMST", "9");
    DestData t = link.registerDestination(new DestParams("T", "JT1", "MQJMST", "t", null, null));
    assertTrue(t.isTopic());
    link.registerProducer("p", t, null, null);
    link.registerConsumer("s", t, "JOB", null, null, false, null);
    link.subscribe("s");
    send(link, "p", "one", "red");
    send(link, "p", "two", "red");
    OPHandle oph = link.startOperation();
    assertEquals("one", text(link.receive(link.getConsumer("s", oph))));
    assertEquals("two", text(link.receive(link.getConsumer("s", oph))));
    link.commit(oph);
    // A message published while unsubscribed is not kept for the subscriber: after subscribing
    // again, receive returns null.
    link.unsubscribe("s");
    send(link, "p", "three", "red");
    link.subscribe("s");
    oph = link.startOperation();
    assertNull(link.receive(link.getConsumer("s", oph)));
    link.commit(oph);
    link.close();

    // Without an interfaceType, registering a destination is expected to fail with code 1010.
    link = link("MQJMSG", null);
    try
    {
      link.registerDestination(new DestParams("Q", "Q", "MQJMSG", "q", null, null));
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(1010, e.getCode());
    }
    link.close();
  }

  @Test
  public void unreachableHost() throws Exception
  {
    // A broker of this test's own, so stopping it later leaves the shared broker running.
    EmbeddedBroker own = new EmbeddedBroker();
    Properties props = new Properties();
    props.setProperty("queueManager", "QM1");
    props.setProperty("hostname", "127.0.0.1");
    // Pointed at EmbeddedBroker.freePort() rather than at a broker's port, the first registration
    // is expected to fail with code 900.
    props.setProperty("port", String.valueOf(EmbeddedBroker.freePort()));
    props.setProperty("interfaceType", "8");
    MsgLink link = new MQLinkParamsNFactory("MQJMSD", props).createMsgLink(2);
    DestParams qp = new DestParams("Q", "JQD", "MQJMSD", "q", null, null);
    try
    {
      link.registerDestination(qp);
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(900, e.getCode());
    }
    // alterLinkParams on the same link, now with own's port, lets the same DestParams register
    // successfully.
    props.setProperty("port", String.valueOf(own.port));
    link.alterLinkParams(new MQLinkParamsNFactory("MQJMSD", props));
    link.registerProducer("p", link.registerDestination(qp), null, null);
    OPHandle oph = link.startOperation();
    MsgProducer prod = link.getProducer("p", oph);
    TextMessage jms = ((JmsSession)oph).getJmsSession().createTextMessage("lost");
    // Stopping own after the message is created but before the send is expected to make the send
    // fail with code 1000, and not as a MessageException.
    own.stop();
    try
    {
      link.send(new JmsMessage(jms), prod);
      fail();
    }
    catch (GatewayException e)
    {
      assertFalse(e instanceof MessageException);
      assertEquals(1000, e.getCode());
    }
    link.close();
  }
}
