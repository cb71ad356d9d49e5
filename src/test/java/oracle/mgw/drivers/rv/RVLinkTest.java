package oracle.mgw.drivers.rv;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwBasicBody;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwRvBody;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.EmbeddedBroker;

public class RVLinkTest
{
  private static EmbeddedBroker c_broker;
  private static MsgLink c_link;

  @BeforeClass
  public static void start() throws Exception
  {
    c_broker = new EmbeddedBroker();
    Properties props = new Properties();
    props.setProperty("daemon", "tcp:127.0.0.1:" + c_broker.port);
    c_link = new RVLinkParamsNFactory("RVLINK", props).createMsgLink(2);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    c_link.close();
    c_broker.stop();
  }

  /**
   * Registers a destination whose name and subject are both the given subject, adds consumer
   * consId and subscribes it, so messages on that subject start counting toward getMsgCount.
   */
  private static DestData subscribed(String subject, String consId) throws Exception
  {
    DestData dest = c_link.registerDestination(new DestParams(subject, subject, "RVLINK",
                                                              subject, null, null));
    c_link.registerConsumer(consId, dest, "JOB", null, null, false, null);
    c_link.subscribe(consId);
    return dest;
  }

  /**
   * Polls up to 100 times with 50 ms sleeps, about 5 s, then asserts the exact count, so receiving
   * more messages than expected also fails.
   */
  private static void awaitCount(String consId, int count) throws Exception
  {
    for (int i = 0; i < 100 && c_link.getMsgCount(consId) < count; i++)
      Thread.sleep(50);
    assertEquals(count, c_link.getMsgCount(consId));
  }

  /**
   * A message sent with an MgwBasicBody text arrives as an MgwRvBody carrying that text in the raw
   * message field.
   */
  private static String raw(Object msg)
  {
    return (String)((MgwRvBody)((MgwMessage)msg).getMsgBody())
      .findRvField(MgwRvBody.RAW_MSG_FIELD_NAME).getValue();
  }

  @Test
  public void subjectJob() throws Exception
  {
    DestData subject = subscribed("RV.A", "c");
    subscribed("RV.EXC", "x");
    try
    {
      // Subscribing c a second time is expected to fail with 201.
      c_link.subscribe("c");
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(201, e.getCode());
    }
    c_link.registerProducer("p", subject, null, null);
    OPHandle oph = c_link.startOperation();
    MsgProducer prod = c_link.getProducer("p", oph);
    // Five sends in one operation are committed together; awaitCount then waits until all five
    // have reached c.
    for (String text : new String[] {"one", "two", "three", "four", "five"})
      c_link.send(new MgwMessage(null, null, new MgwBasicBody(null, text), true, 0, false), prod);
    c_link.commit(oph);
    awaitCount("c", 5);

    oph = c_link.startOperation();
    assertEquals("one", raw(c_link.receive(c_link.getConsumer("c", oph))));
    assertEquals("two", raw(c_link.receive(c_link.getConsumer("c", oph))));
    // Rolling back after taking "one" and "two" returns them, so the next operation receives from
    // "one" again.
    c_link.rollback(oph);
    oph = c_link.startOperation();
    for (String text : new String[] {"one", "two", "three"})
      assertEquals(text, raw(c_link.receive(c_link.getConsumer("c", oph))));
    c_link.commit(oph);
    oph = c_link.startOperation();
    MessageID four = ((MgwMessage)c_link.receive(c_link.getConsumer("c", oph))).getMsgId();
    MessageID five = ((MgwMessage)c_link.receive(c_link.getConsumer("c", oph))).getMsgId();
    // four and five are taken and then rolled back, so they stay counted: 5 sent minus 3 committed
    // gives 2.
    c_link.rollback(oph);
    assertEquals(2, c_link.getMsgCount("c"));

    oph = c_link.startOperation();
    // removeMsg takes four by ID and returns false on the second call, since it is gone. RV.EXC
    // was already registered by subscribed, and registering it again still yields a usable
    // DestData.
    assertTrue(c_link.removeMsg(oph, "c", four));
    assertFalse(c_link.removeMsg(oph, "c", four));
    DestData exc = c_link.registerDestination(new DestParams("RV.EXC", "RV.EXC", "RVLINK",
                                                             "RV.EXC", null, null));
    assertNotNull(c_link.moveToExceptionQueue(oph, "c", exc, five));
    c_link.commit(oph);
    // After the commit c is empty; five then reaches x asynchronously, flagged as a bad source
    // message and still carrying its text.
    assertEquals(0, c_link.getMsgCount("c"));
    awaitCount("x", 1);
    oph = c_link.startOperation();
    MgwMessage bad = (MgwMessage)c_link.receive(c_link.getConsumer("x", oph));
    assertTrue(bad.isBadSourceMessage());
    assertEquals("five", raw(bad));
    c_link.commit(oph);

    // Altering c's options and updating its subscription must not throw; after unsubscribe, c is
    // unknown, so getMsgCount fails with 201.
    Hashtable options = new Hashtable();
    options.put("RV_OPT", "1");
    c_link.alterConsumer("c", null, null, options);
    c_link.updateSub("c");
    c_link.unsubscribe("c");
    try
    {
      c_link.getMsgCount("c");
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(201, e.getCode());
    }
  }

  @Test
  public void wildcardSubjects() throws Exception
  {
    // A.B.> matches subjects with at least one more element after A.B, so of the six subjects sent
    // it gets A.B.C and A.B.C.D. A.* matches exactly one element after A, so it gets A.B and A.X.
    // A and A.X.Y match neither, so each consumer counts exactly 2 and receives them in send
    // order.
    subscribed("A.B.>", "gt");
    subscribed("A.*", "star");
    OPHandle oph = c_link.startOperation();
    // Each subject gets its own destination and a producer named after the subject, all sent
    // within one operation.
    for (String subject : new String[] {"A", "A.X.Y", "A.B", "A.B.C", "A.B.C.D", "A.X"})
    {
      DestData dest = c_link.registerDestination(new DestParams(subject, subject, "RVLINK",
                                                                subject, null, null));
      c_link.registerProducer(subject, dest, null, null);
      c_link.send(new MgwMessage(null, null, new MgwBasicBody(null, subject), true, 0, false),
                  c_link.getProducer(subject, oph));
    }
    c_link.commit(oph);
    awaitCount("gt", 2);
    awaitCount("star", 2);
    oph = c_link.startOperation();
    assertEquals("A.B.C", raw(c_link.receive(c_link.getConsumer("gt", oph))));
    assertEquals("A.B.C.D", raw(c_link.receive(c_link.getConsumer("gt", oph))));
    assertEquals("A.B", raw(c_link.receive(c_link.getConsumer("star", oph))));
    assertEquals("A.X", raw(c_link.receive(c_link.getConsumer("star", oph))));
    c_link.commit(oph);
  }

  @Test
  public void advisoryMessages() throws Exception
  {
    // System.err is swapped for an autoflushing stream over a buffer so that the link's output can
    // be read; the finally block restores it even when the test fails.
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
    System.setErr(new java.io.PrintStream(log, true));
    try
    {
      Properties props = new Properties();
      props.setProperty("daemon", "tcp:127.0.0.1:" + c_broker.port);
      // _RV.WARN.> is set as this link's advisory subjects, so a message published to
      // _RV.WARN.SYSTEM.X is expected to appear in the log as an advisory message.
      props.setProperty("RV_ADVSUBJECTS", "_RV.WARN.>");
      MsgLink link = new RVLinkParamsNFactory("RVADV", props).createMsgLink(1);
      DestData adv = link.registerDestination(new DestParams("ADV", "_RV.WARN.SYSTEM.X", "RVADV",
                                                             "ADV", null, null));
      link.registerProducer("p", adv, null, null);
      OPHandle oph = link.startOperation();
      link.send(new MgwMessage(null, null, new MgwBasicBody(null, "w"), true, 0, false),
                link.getProducer("p", oph));
      link.commit(oph);
      // Waits up to about 5 s, since the advisory arrives asynchronously.
      for (int i = 0; i < 100 && !log.toString().contains("advisory message"); i++)
        Thread.sleep(50);
      link.close();
    }
    finally
    {
      System.setErr(err);
    }
    assertTrue(log.toString().contains("advisory message _RV.WARN.SYSTEM.X"));
  }

  @Test
  public void handlesAndLogging() throws Exception
  {
    // Two operations can be open on c_link at once, and a third started while both are open fails
    // with 201; ending a and b afterwards frees the handles for the other tests.
    OPHandle a = c_link.startOperation();
    OPHandle b = c_link.startOperation();
    try
    {
      c_link.startOperation();
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(201, e.getCode());
    }
    c_link.commit(a);
    c_link.rollback(b);
    // c_link reports logging support as 0, and registering a log set on it fails with 201.
    assertEquals(0, c_link.loggingSupport());
    try
    {
      c_link.registerLogSet(2, null, "JOB");
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(201, e.getCode());
    }
  }
}
