/*
 * Checks the shared helpers' rules: hex conversion, number and flag parsing, body sizes, and the
 * text form of bad-message flags. It also covers how exceptions are wrapped and given catalog
 * text, and how a JMS message's expiration becomes a time to live.
 */
package oracle.mgw.common;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

public class CommonRulesTest
{
  @Test
  public void hexRoundTripAndErrors()
  {
    byte[] bytes = {0x01, 0x02, 0x0a, (byte)0xf0, (byte)0xff};
    assertEquals("01020af0ff", MgwUtil.bytesToHex(bytes));
    // Parsing accepts either letter case. An odd-length string such as abc gives null, while a
    // non-hex character throws.
    assertArrayEquals(bytes, MgwUtil.hexToBytes("01020AF0ff"));
    assertNull(MgwUtil.hexToBytes("abc"));
    assertNull(MgwUtil.bytesToHex(null));
    try
    {
      MgwUtil.hexToBytes("zz");
      fail();
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void numberAndFlagParsing()
  {
    // A leading 0 reads octal, so 010 is 8, and 0x reads hex; text that is no number gives the
    // default.
    assertEquals(8, MgwUtil.str2int("010", 0));
    assertEquals(255, MgwUtil.str2int("0xff", 0));
    assertEquals(-1, MgwUtil.str2int("x", -1));
    assertTrue(MgwUtil.str2boolean("TRUE", false));
    // TRUE matches regardless of case. yes is read as false rather than as the default, and null
    // returns the default.
    assertFalse(MgwUtil.str2boolean("yes", true));
    assertTrue(MgwUtil.str2boolean(null, true));
    assertEquals("a,b", MgwUtil.concat("a", "b", ","));
    // A null first part drops the separator.
    assertEquals("b", MgwUtil.concat(null, "b", ","));
  }

  @Test
  public void bodyFlagsAndSizes()
  {
    // A body built with a null text still reports a text value; after reset it reports neither
    // kind.
    MgwBasicBody body = new MgwBasicBody(null, (String)null);
    assertTrue(body.hasTextValue());
    assertFalse(body.hasRawValue());
    body.setRawValue(new byte[10]);
    body.setTextValue("abc");
    // The size adds both values: 10 raw bytes plus 3 characters.
    assertEquals(13, body.size());
    body.reset();
    assertFalse(body.hasTextValue() || body.hasRawValue());

    ArrayList fields = new ArrayList();
    fields.add(new MgwRvField("A", "xy"));
    fields.add(new MgwRvField(MgwRvBody.RAW_MSG_FIELD_NAME, new byte[4]));
    MgwRvBody rv = new MgwRvBody("ab", null, null, null, 7L, fields);
    // The expected RV body size is written as four terms totalling 28. A message wrapping that
    // body reports the same 28, and an empty message reports 0.
    assertEquals(2 + 8 + 3 + 15, rv.size());
    assertSame(fields.get(1), rv.findRvField(MgwRvBody.RAW_MSG_FIELD_NAME));
    assertNull(rv.findRvField("B"));
    assertEquals(28, new MgwMessage(null, null, rv, true, 0, false).size());
    assertEquals(0, new MgwMessage().size());
  }

  @Test
  public void badMessageStrings()
  {
    String s = MgwMessage.badMsgFlagsToString(MgwMessage.BAD_SOURCE_MESSAGE
                                              | MgwMessage.BAD_DESTINATION_MESSAGE);
    // The source and destination flags OR to 3, written as BAD=0x3. Parsing takes hex or decimal
    // and gives 0 for a bad number or for any prefix other than BAD=.
    assertEquals("BAD=0x3", s);
    assertEquals(3, MgwMessage.badMsgStringToFlags(s));
    assertEquals(5, MgwMessage.badMsgStringToFlags("BAD=5"));
    assertEquals(0, MgwMessage.badMsgStringToFlags("BAD=zz"));
    assertEquals(0, MgwMessage.badMsgStringToFlags("GOOD=1"));
    MgwMessage msg = new MgwMessage();
    msg.setBadMsgFlags(MgwMessage.badMsgStringToFlags("BAD=0x1"));
    assertTrue(msg.isBadSourceMessage());
    assertFalse(msg.isBadDestinationMessage());
  }

  @Test
  public void exceptionWrappingAndCatalog()
  {
    JMSException jmsE = new JMSException("jms");
    GatewayException ge = MgwUtil.GatewayException(jmsE, 221, "AQ", "Q1");
    assertEquals(221, ge.getCode());
    assertEquals("AQ queue Q1 not found", ge.getReason());
    assertTrue(ge.getLinkedException() instanceof JMSWrapException);
    // A JMSException is linked through a JMSWrapException and an SQLException through an
    // SQLWrapException. A RuntimeException is linked as is, and null leaves no link.
    assertSame(jmsE, ((LinkWrapperException)ge.getLinkedException()).getWrappedException());

    SQLException sqlE = new SQLException("sql", "x", 24035);
    MessageException me = MgwUtil.MessageException(null, sqlE, 201, "t");
    assertSame(sqlE, ((SQLWrapException)me.getLinkedException()).getWrappedException());

    RuntimeException other = new RuntimeException();
    assertSame(other, MgwUtil.FatalException(other, 1008).getLinkedException());
    assertNull(MgwUtil.GatewayException(null, 203, "x").getLinkedException());

    try
    {
      // An unknown class name surfaces as code 205.
      MgwUtil.getObjInstance("no.such.Class");
      fail();
    }
    catch (GatewayException e)
    {
      assertEquals(205, e.getCode());
    }
  }

  @Test
  public void jmsMessageTimeToLive() throws Exception
  {
    ActiveMQTextMessage jms = new ActiveMQTextMessage();
    jms.setJMSMessageID("ID:host-1:1:1:1");
    jms.setJMSDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
    // With no expiration set, the wrapper reports no expiry.
    JmsMessage never = new JmsMessage(jms);
    assertFalse(never.expires());
    assertFalse(never.isPersistent());
    assertEquals("ID:host-1:1:1:1", never.getMsgId().getIDAsString());

    jms.setJMSExpiration(System.currentTimeMillis() + 60000);
    JmsMessage expiring = new JmsMessage(jms);
    assertTrue(expiring.expires());
    // A 60 second expiration yields a time to live in milliseconds a little under 60000.
    assertTrue(expiring.getTimeToLive() > 50000 && expiring.getTimeToLive() <= 60000);

    jms.setJMSExpiration(System.currentTimeMillis() - 1000);
    // An expiration already in the past is reported as not expiring.
    assertFalse(new JmsMessage(jms).expires());

    assertFalse(expiring.isBadSourceMessage());
    jms.setStringProperty(JmsMessage.BAD_SRC_MSG_PROP, "BAD=0x1");
    // The bad-source property uses the same BAD= text form as the flags.
    assertTrue(new JmsMessage(jms).isBadSourceMessage());
  }
}
