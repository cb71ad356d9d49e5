/*
 * Tests the AQ mapping rules that the consumer and producer base classes share, through subclasses
 * whose mapMessage is never called. It covers the time to live taken from AQ message properties,
 * name-value headers in both directions, and the switch from inline values to LOBs by length. An
 * in-memory H2 connection supplies the temporary LOBs.
 */
package oracle.mgw.drivers.aq;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

import oracle.mgw.common.MessageException;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwNameValue;
import oracle.mgw.common.MsgExtHeader;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwRawValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwTextValue_T;

public class AQMappingTest
{
  /** The mapping rules of the base classes; mapMessage is not used. */
  static class ConsumerMapper extends MapConsumerMsg
  {
    ConsumerMapper()
    {
      super(new Trace(0, "TEST"));
    }

    protected MgwMessage mapMessage(AQMessage aqMsg)
    {
      throw new UnsupportedOperationException();
    }
  }

  static class ProducerMapper extends MapProducerMsg
  {
    ProducerMapper(Connection conn)
    {
      super(conn, new Trace(0, "TEST"));
    }

    protected AQMessage mapMessage(MgwMessage msg)
    {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Builds properties enqueued at 100 s and dequeued elapsedMs later, with expiration and delay
   * counted in seconds.
   */
  private static MgwAqMessageProps_T props(int expiration, int delay, long elapsedMs)
    throws SQLException
  {
    MgwAqMessageProps_T props = new MgwAqMessageProps_T();
    props.setPriority(2);
    props.setExpiration(expiration);
    props.setDelay(delay);
    props.setCorrelation("CID");
    props.setMessageId(new byte[] {1, 2});
    props.setEnqueueTime(new Timestamp(100000));
    props.setDequeueTime(new Timestamp(100000 + elapsedMs));
    return props;
  }

  @Test
  public void timeToLiveWithDelay() throws Exception
  {
    ConsumerMapper mapper = new ConsumerMapper();
    // 25.9 s have passed and the first 10 were delay, so 45 of the 60 seconds remain. Still within
    // the delay, as at 9 s, the whole 60 remain.
    assertEquals(45, mapper.calcTimeToLive(props(60, 10, 25900)));
    assertEquals(60, mapper.calcTimeToLive(props(60, 10, 9000)));
    // A passed expiration gives 0. No expiration, or a dequeue time before the enqueue time, gives
    // -1.
    assertEquals(0, mapper.calcTimeToLive(props(60, 0, 120000)));
    assertEquals(-1, mapper.calcTimeToLive(props(-1, 0, 1000)));
    assertEquals(-1, mapper.calcTimeToLive(props(60, 0, -1000)));

    MgwMessage msg = mapper.toMgwMessage(props(60, 10, 25900), null);
    assertTrue(msg.expires());
    assertEquals(45, msg.getTimeToLive());
    // The AQ message ID bytes 1 and 2 become the hex text 0102.
    assertEquals("0102", msg.getMsgId().getIDAsString());
    MsgHeader hdr = msg.getAQHeader();
    assertEquals(2, hdr.getPriority());
    assertEquals("CID", hdr.getCorrelationId());
    assertFalse(mapper.toMgwMessage(props(-1, 0, 0), null).expires());

    // Mapping back yields the original expiration and delay rather than the 45 seconds left. A
    // null message gets priority 1.
    MgwAqMessageProps_T back = new ProducerMapper(null).stdAQMessageProps(msg);
    assertEquals(Integer.valueOf(60), back.getExpiration());
    assertEquals(Integer.valueOf(10), back.getDelay());
    assertEquals(Integer.valueOf(1), new ProducerMapper(null).stdAQMessageProps(null).getPriority());
  }

  @Test
  public void nameValueTypesBothWays() throws Exception
  {
    Object[] values = {"text", new byte[] {1, 2}, Boolean.TRUE, (byte)-3, (short)300, 70000,
                       (1L << 53) + 1, 1.5f, 2.25d, new Timestamp(5000)};
    MsgExtHeader hdr = new MsgExtHeader();
    for (int i = 0; i < values.length; i++)
      hdr.putMgwNameValue(new MgwNameValue("n" + i, values[i]));
    // The test expects this entry back with type 6 and a null value.
    hdr.putMgwNameValue(new MgwNameValue("nullInt", 6));
    ProducerMapper producer = new ProducerMapper(null);
    MgwNameValueArray_T adt = producer.iExtHdr_to_adtNameValueArray(hdr, null);
    assertEquals(values.length + 1, adt.length());
    MsgExtHeader mapped = new ConsumerMapper().adtNameValueArray_to_iMsgExtHeader(adt, null);
    for (int i = 0; i < values.length; i++)
    {
      MgwNameValue nv = (MgwNameValue)mapped.get("n" + i);
      assertEquals(i + 1, nv.getValueType());
      // Wrapping both sides in arrays lets deepEquals compare the byte array by content.
      assertTrue(Arrays.deepEquals(new Object[] {values[i]}, new Object[] {nv.getValue()}));
    }
    MgwNameValue nullInt = (MgwNameValue)mapped.get("nullInt");
    assertEquals(6, nullInt.getValueType());
    assertNull(nullInt.getValue());

    MgwNameValue_T unknown = new MgwNameValue_T();
    unknown.setName("u");
    unknown.setType(11);
    try
    {
      // Type code 11 is unknown to the consumer side and raises code 730.
      new ConsumerMapper().adtNameValue_to_iNameValue(unknown, null);
      fail();
    }
    catch (MessageException e)
    {
      assertEquals(730, e.getCode());
    }
    try
    {
      // A value that claims type 7 while holding a String is refused by the producer side with
      // code 201.
      producer.iNameValue_to_adtNameValue(new MgwNameValue("s", "x")
      {
        public int getValueType()
        {
          return 7;
        }
      }, null);
      fail();
    }
    catch (MessageException e)
    {
      assertEquals(201, e.getCode());
    }
  }

  @Test
  public void smallOrLobValuesByLength() throws Exception
  {
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:lobs", "sa", ""))
    {
      ProducerMapper producer = new ProducerMapper(conn);
      ConsumerMapper consumer = new ConsumerMapper();
      char[] chars = new char[4001];
      Arrays.fill(chars, 'a');
      String large = new String(chars);
      // 4000 characters stay in the small field and 4001 go to a CLOB. Forcing the LOB flag uses a
      // CLOB even for one character.
      MgwTextValue_T small = producer.toMgwTextValue_T(large.substring(1), false);
      assertEquals(4000, small.getSmallValue().length());
      assertNull(small.getLargeValue());
      MgwTextValue_T lob = producer.toMgwTextValue_T(large, false);
      assertNull(lob.getSmallValue());
      assertEquals(large, consumer.clobToString(lob.getLargeValue()));
      assertNotNull(producer.toMgwTextValue_T("x", true).getLargeValue());

      // Raw values switch at 2000 bytes: 2000 stay inline, and 2001 go to a BLOB that reads back
      // unchanged.
      MgwRawValue_T smallRaw = producer.toMgwRawValue_T(new byte[2000], false);
      assertEquals(2000, smallRaw.getSmallValue().length);
      MgwRawValue_T lobRaw = producer.toMgwRawValue_T(new byte[2001], false);
      assertArrayEquals(new byte[2001], consumer.blobToBytes(lobRaw.getLargeValue()));
      producer.freeTempLobs();

      try
      {
        // A forced LOB with no connection fails with code 203.
        new ProducerMapper(null).toMgwRawValue_T(new byte[1], true);
        fail();
      }
      catch (oracle.mgw.common.GatewayException e)
      {
        assertEquals(203, e.getCode());
      }
    }
  }
}
