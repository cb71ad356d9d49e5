/*
 * Tests the MQ link over an embedded broker with one link built once and shared by every test, so
 * each test works on its own queue names. It covers browsing, receives by ID, removal and moving
 * to an exception queue, and rollback of those steps. It also covers log sets, altering consumers,
 * producers and link parameters, error codes for bad handles, and recovery after an unreachable
 * host.
 */
package oracle.mgw.drivers.mq;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.EmbeddedBroker;

public class MQLinkTest
{
  private static EmbeddedBroker c_broker;
  private static MQLink c_link;

  @BeforeClass
  public static void start() throws Exception
  {
    c_broker = new EmbeddedBroker();
    Properties props = new Properties();
    props.setProperty("queueManager", "QM1");
    props.setProperty("hostname", "127.0.0.1");
    props.setProperty("port", String.valueOf(c_broker.port));
    props.setProperty("interfaceType", "1");
    props.setProperty("outboundLogQueue", "LOGQ");
    c_link = (MQLink)new MQLinkParamsNFactory("MQLINK", props).createMsgLink(2);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    c_link.close();
    c_broker.stop();
  }

  private static DestData register(String name) throws GatewayException
  {
    return c_link.registerDestination(new DestParams(name, name, "MQLINK", name, null, null));
  }

  /**
   * Each put runs in its own committed operation and returns the ID the link assigned.
   */
  private static MessageID put(String prodId, String text) throws Exception
  {
    OPHandle oph = c_link.startOperation();
    MsgProducer prod = c_link.getProducer(prodId, oph);
    MessageID mid = c_link.send(new MgwMessage(null, null, new MgwBasicBody(null, text),
                                               true, 0, false), prod);
    c_link.commit(oph);
    return mid;
  }

  private static String text(Object msg)
  {
    return ((MgwBasicBody)((MgwMessage)msg).getMsgBody()).getTextValue();
  }

  @Test
  public void queueJob() throws Exception
  {
    DestData q = register("Q1");
    DestData exq = register("EXQ1");
    c_link.registerProducer("p1", q, null, null);
    c_link.registerConsumer("c1", q, null, null, null, false, null);
    // b1 is registered with the browse flag set, so reading through it leaves the messages for c1.
    c_link.registerConsumer("b1", q, null, null, null, true, null);
    c_link.registerConsumer("x1", exq, null, null, null, false, null);
    MessageID m1 = put("p1", "one");
    MessageID m2 = put("p1", "two");
    assertEquals(2, c_link.getMsgCount("c1"));

    OPHandle oph = c_link.startOperation();
    MsgConsumer browser = c_link.getConsumer("b1", oph);
    assertEquals("one", text(c_link.receive(browser)));
    assertEquals("two", text(c_link.receive(browser)));
    // The browser sees both messages in order and then null.
    assertNull(c_link.receive(browser));
    MsgConsumer cons = c_link.getConsumer("c1", oph);
    // A receive by ID skips ahead to two, whose returned ID equals m2 and hashes alike; the next
    // plain receive still gets one.
    MgwMessage byId = (MgwMessage)c_link.receive(cons, m2);
    assertEquals("two", text(byId));
    assertEquals(m2, byId.getMsgId());
    assertEquals(m2.hashCode(), byId.getMsgId().hashCode());
    assertEquals("one", text(c_link.receive(cons)));
    // The rollback returns both messages, so a new operation can take one by ID.
    c_link.rollback(oph);

    oph = c_link.startOperation();
    cons = c_link.getConsumer("c1", oph);
    assertEquals("one", text(c_link.receive(cons, m1)));
    c_link.rollback(oph);

    oph = c_link.startOperation();
    assertTrue(c_link.removeMsg(oph, "c1", m1));
    // Removing the same ID twice within one operation reports false the second time.
    assertFalse(c_link.removeMsg(oph, "c1", m1));
    assertNotNull(c_link.moveToExceptionQueue(oph, "c1", exq, m2));
    c_link.commit(oph);
    // After the commit, one has been deleted and two moved, leaving c1's queue empty.
    assertEquals(0, c_link.getMsgCount("c1"));

    oph = c_link.startOperation();
    MgwMessage bad = (MgwMessage)c_link.receive(c_link.getConsumer("x1", oph));
    assertEquals("two", text(bad));
    // The moved message reads as a bad source message from the exception queue.
    assertTrue(bad.isBadSourceMessage());
    c_link.commit(oph);

    // The log message round-trips with its job ID and raw bytes, and the log set is then
    // unregistered.
    LogIdSet logSet = c_link.registerLogSet(2, null, "JOB1");
    oph = c_link.startLogOperation();
    c_link.send(new LogMessage("log".getBytes(), "JOB1"),
                c_link.getProducer(logSet.getProducerId(), oph));
    c_link.commit(oph);
    oph = c_link.startLogOperation();
    LogMessage log = (LogMessage)c_link.receive(c_link.getConsumer(logSet.getConsumerId(), oph));
    assertEquals("JOB1", log.getJobId());
    assertArrayEquals("log".getBytes(), log.getRawLog());
    c_link.commit(oph);
    c_link.unregisterLogSet(logSet);

    try
    {
      // Subscribing a queue consumer fails with code 211.
      c_link.subscribe("c1");
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(211, e.getCode());
    }
  }

  /** The body and ID of each message a plain receive gets, then commits or rolls back. */
  private static java.util.Set<String> receiveAll(String consId, boolean commit) throws Exception
  {
    // Collects body=ID pairs, so the check holds whatever order the receives return.
    java.util.Set<String> got = new java.util.HashSet<String>();
    OPHandle oph = c_link.startOperation();
    MgwMessage msg;
    while (null != (msg = (MgwMessage)c_link.receive(c_link.getConsumer(consId, oph))))
      got.add(text(msg) + "=" + msg.getMsgId().getIDAsString());
    if (commit)
      c_link.commit(oph);
    else
      c_link.rollback(oph);
    return got;
  }

  @Test
  public void rollbackOfGetsById() throws Exception
  {
    DestData q = register("Q3");
    c_link.registerProducer("p3", q, null, null);
    c_link.registerConsumer("c3", q, null, null, null, false, null);
    MessageID[] mids = {put("p3", "a"), put("p3", "b"), put("p3", "c")};
    java.util.Set<String> all = new java.util.HashSet<String>();
    for (int i = 0; i < 3; i++)
      all.add("abc".charAt(i) + "=" + mids[i].getIDAsString());

    OPHandle oph = c_link.startOperation();
    MsgConsumer cons = c_link.getConsumer("c3", oph);
    // Two gets by ID and one plain get take all three. After the rollback, every message is back
    // with the same ID.
    assertEquals("c", text(c_link.receive(cons, mids[2])));
    assertEquals("a", text(c_link.receive(cons, mids[0])));
    assertEquals("b", text(c_link.receive(cons)));
    c_link.rollback(oph);
    assertEquals(all, receiveAll("c3", false));

    oph = c_link.startOperation();
    assertTrue(c_link.removeMsg(oph, "c3", mids[0]));
    assertTrue(c_link.removeMsg(oph, "c3", mids[1]));
    // Rollback undoes removals by ID as well.
    c_link.rollback(oph);
    assertEquals(all, receiveAll("c3", false));

    oph = c_link.startOperation();
    assertTrue(c_link.removeMsg(oph, "c3", mids[0]));
    assertTrue(c_link.removeMsg(oph, "c3", mids[2]));
    c_link.commit(oph);
    // Only the committed removals stick: b alone remains, and this final receive commits it,
    // leaving Q3 empty.
    assertEquals(java.util.Collections.singleton("b=" + mids[1].getIDAsString()),
                 receiveAll("c3", true));
  }

  @Test
  public void configurationChanges() throws Exception
  {
    DestData q = register("Q2");
    c_link.registerProducer("p2", q, null, null);
    c_link.registerConsumer("c2", q, null, null, null, false, null);
    OPHandle oph = c_link.startOperation();
    // The consumer handed out before the change is kept to compare with the one handed out after.
    MsgConsumer before = c_link.getConsumer("c2", oph);
    c_link.commit(oph);
    java.util.Hashtable options = new java.util.Hashtable();
    options.put("MQ_openOptions", "0");
    c_link.alterConsumer("c2", null, null, options);
    c_link.alterProducer("p2", null, options);
    oph = c_link.startOperation();
    // Altering the consumer's options makes the link hand out a new consumer object.
    assertNotSame(before, c_link.getConsumer("c2", oph));
    c_link.commit(oph);

    c_link.alterLinkParams(c_link.getLinkParamsNFactory());
    c_link.handleEvent(new oracle.mgw.common.Event(1, "test"));
    // After the link parameters are reapplied and an event is handled, a put still reaches the
    // queue and c2 counts it.
    put("p2", "after");
    assertEquals(1, c_link.getMsgCount("c2"));
  }

  @Test
  public void errorPaths() throws Exception
  {
    OPHandle oph = c_link.startOperation();
    try
    {
      c_link.getConsumer("unknown", oph);
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(201, e.getCode());
    }
    finally
    {
      // The rollback in finally ends the operation even though the lookup failed.
      c_link.rollback(oph);
    }
    try
    {
      // A null handle gives code 203, and a handle the link did not create gives 204.
      c_link.commit(null);
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(203, e.getCode());
    }
    try
    {
      c_link.getProducer("p1", new OPHandle() {});
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(204, e.getCode());
    }
  }

  @Test
  public void unreachableHost() throws Exception
  {
    Properties props = new Properties();
    props.setProperty("queueManager", "QM1");
    props.setProperty("hostname", "127.0.0.1");
    props.setProperty("port", String.valueOf(EmbeddedBroker.freePort()));
    props.setProperty("interfaceType", "1");
    // Creating the link succeeds; registering a destination then fails with 900, since nothing
    // listens on the port.
    MQLink link = (MQLink)new MQLinkParamsNFactory("MQDEAD", props).createMsgLink(2);
    DestParams qp = new DestParams("QD", "QD", "MQDEAD", "QD", null, null);
    try
    {
      link.registerDestination(qp);
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(900, e.getCode());
    }
    props.setProperty("port", String.valueOf(c_broker.port));
    // Altering the same link to the broker's port lets the same destination register, as a queue.
    link.alterLinkParams(new MQLinkParamsNFactory("MQDEAD", props));
    assertFalse(link.registerDestination(qp).isTopic());
    link.close();
  }
}
