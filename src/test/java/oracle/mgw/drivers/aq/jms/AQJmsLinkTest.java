/*
 * Exercises the AQ JMS link against an H2 database seeded with queue dictionary rows and an
 * embedded broker whose URL reaches the link through a system property. The tests cover queue and
 * topic jobs, removal and moving to exception queues, log sets, subscriptions, payload type checks
 * and an unreachable broker. Each test builds its own link under a distinct name, while the
 * class-wide database and broker are shared by all tests.
 */
package oracle.mgw.drivers.aq.jms;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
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
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.EmbeddedBroker;
import oracle.mgw.drivers.JmsSession;
import oracle.mgw.drivers.aq.AQLinkParamsNFactory;

public class AQJmsLinkTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while the links open and close their own
   * connections. The INIT script creates the dictionary tables that are filled in below.
   */
  static final String DB_URL = "jdbc:h2:mem:aqtest;DB_CLOSE_DELAY=-1;"
    + "INIT=RUNSCRIPT FROM 'stubs/aq_dictionary.sql'";
  private static EmbeddedBroker c_broker;
  private static Connection c_db;

  @BeforeClass
  public static void start() throws Exception
  {
    c_broker = new EmbeddedBroker();
    System.setProperty("oracle.jms.broker.url", c_broker.url());
    c_db = DriverManager.getConnection(DB_URL, "sa", "");
    try (Statement stmt = c_db.createStatement())
    {
      // Each queue table sets a payload type and SINGLE or MULTIPLE consumers. Queues in MULTIPLE
      // tables register as topics, and QTX carries the user type SA.MY_TYPE.
      stmt.execute("INSERT INTO ALL_QUEUE_TABLES VALUES ('SA', 'QT1', 'SYS.AQ$_JMS_TEXT_MESSAGE', 'SINGLE'),"
                   + " ('SA', 'QTM', 'SYS.AQ$_JMS_TEXT_MESSAGE', 'MULTIPLE'),"
                   + " ('SA', 'QTX', 'SA.MY_TYPE', 'SINGLE'),"
                   + " ('SA', 'QTL', 'SYS.AQ$_JMS_BYTES_MESSAGE', 'SINGLE'),"
                   + " ('SA', 'QTLM', 'SYS.AQ$_JMS_MESSAGE', 'MULTIPLE')");
      stmt.execute("INSERT INTO ALL_QUEUES VALUES ('SA', 'Q1', 'QT1'), ('SA', 'EXQ', 'QT1'),"
                   + " ('SA', 'LOGQ', 'QTL'), ('SA', 'T1', 'QTM'), ('SA', 'LOGT', 'QTLM'),"
                   + " ('SA', 'XQ', 'QTX'), ('SA', 'T2', 'QTM'), ('SA', 'Q2', 'QT1')");
    }
  }

  @AfterClass
  public static void stop() throws Exception
  {
    c_db.close();
    c_broker.stop();
  }

  /**
   * All link settings come from properties; each test chooses the log destination and whether it
   * is a topic.
   */
  static MsgLink link(String name, String connType, String logQueue, boolean logTopic)
    throws GatewayException
  {
    Properties props = new Properties();
    props.setProperty("jdbcUrl", DB_URL);
    props.setProperty("user", "sa");
    props.setProperty("password", "");
    props.setProperty("connectionType", connType);
    props.setProperty("outboundLogQueue", logQueue);
    props.setProperty("logTopic", String.valueOf(logTopic));
    return new AQLinkParamsNFactory(name, props).createMsgLink(2);
  }

  static DestData register(MsgLink link, String name) throws GatewayException
  {
    return link.registerDestination(new DestParams(name, name, "AQ", name, null, null));
  }

  static MessageID send(MsgLink link, String prodId, String text) throws Exception
  {
    OPHandle oph = link.startOperation();
    TextMessage jms = ((JmsSession)oph).getJmsSession().createTextMessage(text);
    MessageID mid = link.send(new JmsMessage(jms), link.getProducer(prodId, oph));
    link.commit(oph);
    return mid;
  }

  static String text(Object msg) throws Exception
  {
    return ((TextMessage)((JmsMessage)msg).getMessage()).getText();
  }

  /**
   * Returns 0 when registration succeeds, else the error code.
   */
  static int code(MsgLink link, String name)
  {
    try
    {
      register(link, name);
      return 0;
    }
    catch (GatewayException e)
    {
      return e.getCode();
    }
  }

  @Test
  public void queueJob() throws Exception
  {
    MsgLink link = link("AQLINK", "JDBC_THIN", "LOGQ", false);
    AQJmsDestData q = (AQJmsDestData)register(link, "Q1");
    assertEquals("SYS.AQ$_JMS_TEXT_MESSAGE", q.getPayloadType());
    assertFalse(q.isTopic());
    // An unlisted queue gives code 221, and a queue whose table holds SA.MY_TYPE gives 720.
    assertEquals(221, code(link, "NOQ"));
    assertEquals(720, code(link, "SA.XQ"));
    DestData exq = register(link, "SA.EXQ");
    link.registerProducer("p", q, null, null);
    link.registerConsumer("c", q, "JOB", null, null, false, null);
    link.registerConsumer("x", exq, "JOB", null, null, false, null);
    MessageID m1 = send(link, "p", "one");
    MessageID m2 = send(link, "p", "two");

    OPHandle oph = link.startOperation();
    assertNotNull(link.receive(link.getConsumer("c", oph)));
    // Rolling back the receive leaves the message in place for the removal below.
    link.rollback(oph);
    oph = link.startOperation();
    // In one operation, m1 is deleted by ID and m2 is moved to the exception queue, so after the
    // commit c finds nothing.
    assertTrue(link.removeMsg(oph, "c", m1));
    assertNotNull(link.moveToExceptionQueue(oph, "c", exq, m2));
    link.commit(oph);
    oph = link.startOperation();
    assertNull(link.receive(link.getConsumer("c", oph)));
    JmsMessage bad = (JmsMessage)link.receive(link.getConsumer("x", oph));
    assertEquals("two", text(bad));
    // The moved message is marked as a bad source message when read from the exception queue.
    assertTrue(bad.isBadSourceMessage());
    // Sending it back to the exception queue and committing makes it receivable there once more.
    assertNotNull(link.sendToExceptionQueue(oph, exq, bad));
    link.commit(oph);
    oph = link.startOperation();
    assertEquals("two", text(link.receive(link.getConsumer("x", oph))));
    link.commit(oph);

    // Log sets use their own operations. On a queue, the message read back carries the job ID it
    // was sent with.
    LogIdSet logSet = link.registerLogSet(2, null, "JOB1");
    oph = link.startLogOperation();
    link.send(new LogMessage("log".getBytes(), "JOB1"), link.getProducer(logSet.getProducerId(), oph));
    link.commit(oph);
    oph = link.startLogOperation();
    assertEquals("JOB1", ((LogMessage)link.receive(link.getConsumer(logSet.getConsumerId(), oph))).getJobId());
    link.commit(oph);
    link.close();
  }

  @Test
  public void topicJob() throws Exception
  {
    MsgLink link = link("AQTOPIC", "JDBC_OCI", "LOGT", true);
    DestData t = register(link, "T1");
    // T1 lives in a MULTIPLE table, so it registers as a topic.
    assertTrue(t.isTopic());
    link.registerProducer("p", t, null, null);
    link.registerConsumer("s", t, "JOB", null, null, false, null);
    link.subscribe("s");
    send(link, "p", "one");
    OPHandle oph = link.startOperation();
    assertEquals("one", text(link.receive(link.getConsumer("s", oph))));
    link.commit(oph);
    link.unsubscribe("s");
    // A second unsubscribe of the same consumer must not throw.
    link.unsubscribe("s");

    LogIdSet logSet = link.registerLogSet(2, "JOB1", "JOB1");
    oph = link.startLogOperation();
    // The log consumer finds nothing until a log message is sent.
    assertNull(link.receive(link.getConsumer(logSet.getConsumerId(), oph)));
    link.commit(oph);
    oph = link.startLogOperation();
    link.send(new LogMessage("log".getBytes(), "JOB1"), link.getProducer(logSet.getProducerId(), oph));
    link.commit(oph);
    oph = link.startLogOperation();
    LogMessage log = (LogMessage)link.receive(link.getConsumer(logSet.getConsumerId(), oph));
    assertArrayEquals("log".getBytes(), log.getRawLog());
    link.commit(oph);
    link.close();

    try
    {
      // Asking for a log topic while LOGQ sits in a SINGLE table fails with code 201.
      link("AQBADLOG", "JDBC_THIN", "LOGQ", true).registerLogSet(2, null, "JOB1");
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(201, e.getCode());
    }
  }

  private static DestData subscribed(MsgLink link, String queue, String subName)
    throws Exception
  {
    DestData dest = register(link, queue);
    link.registerProducer("p" + queue, dest, null, null);
    link.registerConsumer("s" + queue, dest, subName, null, null, false, null);
    link.subscribe("s" + queue);
    return dest;
  }

  private static String receive(MsgLink link, String consId) throws Exception
  {
    OPHandle oph = link.startOperation();
    StringBuilder got = new StringBuilder();
    // Receives until null and joins the texts with spaces, committing at the end.
    for (Object msg; null != (msg = link.receive(link.getConsumer(consId, oph))); )
      got.append(text(msg)).append(' ');
    link.commit(oph);
    return got.toString().trim();
  }

  @Test
  public void subscribers() throws Exception
  {
    MsgLink link = link("AQSUB1", "JDBC_THIN", "LOGQ", false);
    // Both links log in as the same user and subscribe under the same name S, but to different
    // topics, so each must see only its own messages.
    MsgLink sameUser = link("AQSUB2", "JDBC_THIN", "LOGQ", false);
    subscribed(link, "T1", "S");
    subscribed(sameUser, "T2", "S");
    MessageID[] mids = {send(link, "pT1", "one"), send(link, "pT1", "two"),
                        send(link, "pT1", "three")};
    send(sameUser, "pT2", "other");
    OPHandle oph = link.startOperation();
    // The middle message is removed by ID before anything is read, so the subscriber gets only the
    // first and third.
    assertTrue(link.removeMsg(oph, "sT1", mids[1]));
    link.commit(oph);
    assertEquals("one three", receive(link, "sT1"));
    assertEquals("other", receive(sameUser, "sT2"));

    link.unsubscribe("sT1");
    send(link, "pT1", "late");
    link.subscribe("sT1");
    // A message sent while unsubscribed is not delivered after subscribing again.
    assertEquals("", receive(link, "sT1"));
    link.unsubscribe("sT1");
    sameUser.unsubscribe("sT2");
    sameUser.close();
    link.close();
  }

  @Test
  public void payloadTypes() throws Exception
  {
    MsgLink link = link("AQPAYLOAD", "JDBC_THIN", "LOGQ", false);
    DestData q = register(link, "Q2");
    link.registerProducer("p", q, null, null);
    link.registerConsumer("c", q, "JOB", null, null, false, null);
    OPHandle oph = link.startOperation();
    javax.jms.BytesMessage bytes = ((JmsSession)oph).getJmsSession().createBytesMessage();
    try
    {
      // Q2 takes text payloads, so a bytes message is refused with code 1000. The rollback clears
      // the failed operation before a text message goes through.
      link.send(new JmsMessage(bytes), link.getProducer("p", oph));
      fail();
    }
    catch (MessageException e)
    {
      assertEquals(1000, e.getCode());
    }
    link.rollback(oph);
    send(link, "p", "text");
    assertEquals("text", receive(link, "c"));
    link.close();
  }

  @Test
  public void unreachableBroker() throws Exception
  {
    // No socket listens on a free port. The finally block restores the shared broker URL so later
    // tests still reach the broker.
    System.setProperty("oracle.jms.broker.url", "tcp://127.0.0.1:" + EmbeddedBroker.freePort());
    try
    {
      MsgLink link = link("AQDEAD", "JDBC_THIN", "LOGQ", false);
      // Creating the link succeeds; the failure, code 900, comes at registration.
      assertEquals(900, code(link, "Q1"));
      link.close();
    }
    finally
    {
      System.setProperty("oracle.jms.broker.url", c_broker.url());
    }
  }
}
