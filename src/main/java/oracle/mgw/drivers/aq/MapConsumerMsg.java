package oracle.mgw.drivers.aq;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwNameValue;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgBody;
import oracle.mgw.common.MsgExtHeader;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValue_T;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Abstract base class for classes mapping dequeued Oracle Advanced Queuing messages to 
 * {@link MgwMessage} objects.
 */
abstract public class MapConsumerMsg
{
  protected static final boolean DEBUG = true;

  /** Tracer instance. */
  protected Trace m_tracer;

  /**
   * Constructor.
   *
   * @param  tracer  Tracer instance.
   */
  protected MapConsumerMsg(Trace tracer)
  { 
    m_tracer = tracer;
  }

  /**
   * Maps an {@link AQMessage} to an {@link MgwMessage}.
   *
   * @param  aqMsg  Dequeued AQ message.
   * @return  Oracle MGW Gateway message object.
   * @exception MessageException  Message mapping failure.
   * @exception GatewayException  Other mapping parameter failure.
   */
  abstract protected MgwMessage mapMessage(AQMessage aqMsg) 
    throws MessageException, GatewayException;

  /**
   * Maps an MGW_AQ_MESSAGE_PROPS_T value to an MgwMessage.
   *
   * @param aqMsgProps  SQL ADT
   * @param payload  Message payload
   * @return MgwMessage  oracle.mgw.common.MgwMessage object
   * @exception SQLException  Database access error.
   * @exception GatewayException  Other mapping parameter failure.
   */
  protected MgwMessage toMgwMessage(MgwAqMessageProps_T aqMsgProps, MsgBody payload)
    throws SQLException, GatewayException
  {
    final int toTime = aqMsgProps.getExpiration();
    // This uses the same expiration test as calcTimeToLive, so hasExpiration is true exactly when
    // a TTL calculation is attempted.
    final boolean  hasExpiration = ((-1!= toTime) && (toTime >= 0));
    return new MgwMessage(
      toMessageID(aqMsgProps.getMessageId()), // message id
      adtMsgProps_to_iMsgHeader(aqMsgProps),  // message header
      payload,                                // message payload
      true,
      calcTimeToLive(aqMsgProps),             // message's TTL 
      hasExpiration);                         // has expiration?
  }

  /**
   * Maps a byte array created from the AQ message ID to a 
   * {@link oracle.mgw.common.MessageID MessageID} instance.
   *
   * @param  msgid  Byte array representing AQ message ID.
   * @return  Message ID object.
   * @exception  GatewayException  MessageID creation error.
   */
  protected MessageID toMessageID(byte[] msgid)
    throws GatewayException
  {
    if (null == msgid)
    {
      return null;
    }
    return new AQMessageID(msgid);
  }

  /**
   * Maps an MGW_AQ_MESSAGE_PROPS_T value to a {@link MsgHeader} object.
   *
   * @param aqMsgProps  MGW_AQ_MESSAGE_PROPS_T value.
   * @return MsgHeader  Message header.
   * @exception SQLException  Database access error.
   * @exception GatewayException  Other mapping parameter failure.
   */
  protected MsgHeader adtMsgProps_to_iMsgHeader(MgwAqMessageProps_T aqMsgProps)
    throws SQLException, GatewayException
  {
    if (null == aqMsgProps) {
      return null;
    }

    // The BigDecimal/Integer getters are unboxed directly, so a null priority, expiration or delay
    // here throws NullPointerException rather than defaulting.
    int priority =         aqMsgProps.getPriority().intValue();
    int expiration =       aqMsgProps.getExpiration().intValue();
    String correlationId = aqMsgProps.getCorrelation();
    int delay =            aqMsgProps.getDelay().intValue();
    String exceptionQueue =aqMsgProps.getExceptionQueue();
    Timestamp enqueueTime =aqMsgProps.getEnqueueTime();
    // A missing original message id maps to a null MessageID rather than failing.
    MessageID origMsgId =  toMessageID(aqMsgProps.getOriginalMsgid());
    // Create message header.
    return new MsgHeader(priority, expiration, correlationId, delay, 
      exceptionQueue, enqueueTime, origMsgId);
  }

  /**
   * Calculates the time-to-live value for the dequeued message.
   * If no enqueue or dequeue time or no proper expiration is available -1 will be returned.
   * Delay time will be substracted from calculated TTL.
   *
   * @param  aqMsgProps  AQ message properties ADT.
   * @return  TTL in seconds; -1 if not available.
   * @throws  SQLException  Database access error or other error.
   */
  protected int calcTimeToLive(MgwAqMessageProps_T aqMsgProps)
    throws SQLException
  {
    int ttl = MgwMessage.EXPIRATION_NEVER;
    int expir = aqMsgProps.getExpiration();
    // Is expiration present and >= 0
    if ((-1 != expir) && (expir >= 0))
    {
      Timestamp enqTime = aqMsgProps.getEnqueueTime();
      Timestamp deqTime = aqMsgProps.getDequeueTime();
      if ((null != enqTime) && (null != deqTime))
      {
        long enqMsec = enqTime.getTime();
        long deqMsec = deqTime.getTime();
        // A dequeue time earlier than the enqueue time gives no usable interval, and -1 is
        // returned.
        if (deqMsec >= enqMsec)
        {
          int delay = aqMsgProps.getDelay();
          // Zero and negative delays are treated alike, so the elapsed-time comparison below
          // always uses a non-negative delay.
          if ((0 == delay) || (delay < 0))
          {
            delay = 0; 
          }
          // Elapsed seconds from enqueue to dequeue, truncated toward zero by the integer
          // division; e.g. 12,900 ms becomes 12.
          ttl = (int)((deqMsec - enqMsec)/1000);
          if (ttl <= delay)
          {
            ttl = expir; // elapsed time not beyond delay: full expiration remains
          }
          else
          {
            // The delay is excluded from elapsed time because the expiration window starts only
            // once the delay has passed. Example: expir=60, delay=10, elapsed=25 gives
            // 60-(25-10)=45. The result is clamped at 0 so an overdue message reports 0, not a
            // negative TTL.
            ttl = Math.max(0, (expir - (ttl - delay)));
          }
        }
      }
    }
    return ttl;
  }

  /**
   * Maps a {@link BigDecimal} value to a {@link Byte} value.
   * @param bigdec  BigDecimal value.
   * @return Byte  Byte value (null if *bigdec* is null).
   */
  protected static Byte BigDecimal2Byte(BigDecimal bigdec)
  {
    return ((null == bigdec) ? null : new Byte(bigdec.byteValue()));
  }

  /**
   * Maps a {@link BigDecimal} value to a {@link Short} value.
   * @param bigdec  BigDecimal value.
   * @return Short  Short value (null if *bigdec* is null).
   */
  protected static Short BigDecimal2Short(BigDecimal bigdec)
  {
    return ((null == bigdec) ? null : new Short(bigdec.shortValue()));
  }

  /**
   * Maps a {@link BigDecimal} value to an {@link Integer} value.
   * @param bigdec  BigDecimal value.
   * @return  Integer value (null if *bigdec* is null).
   */
  protected static Integer BigDecimal2Integer(BigDecimal bigdec)
  {
    return ((null == bigdec) ? null :  new Integer(bigdec.intValue()));
  }

  /**
   * Maps a {@link BigDecimal} value to a {@link Long} value.
   * @param bigdec  BigDecimal value.
   * @return  Long value (null if *bigdec* is null).
   */
  protected static Long BigDecimal2Long(BigDecimal bigdec)
  {
    return ((null == bigdec) ? null :  new Long(bigdec.longValue()));
  }

  /**
   * Maps a {@link BigDecimal} value to a {@link Float} value.
   * @param bigdec  BigDecimal value.
   * @return  Float value (null if *bigdec* is null).
   */
  protected static Float BigDecimal2Float(BigDecimal bigdec)
  {
    return ((null == bigdec) ? null :  new Float(bigdec.floatValue()));
  }

  /**
   * Maps a {@link BigDecimal} value to a {@link Double} value.
   * @param bigdec  BigDecimal value.
   * @return  Double value (null if *bigdec* is null).
   */
  protected static Double BigDecimal2Double(BigDecimal bigdec)
  {
    return ((null == bigdec) ? null :  new Double(bigdec.doubleValue()));
  }

  /**
   * Maps a {@link oracle.sql.BLOB BLOB} value to a byte array.
   *
   * @param blob  BLOB
   * @return  Byte array
   * @exception SQLException  Database or BLOB access error.
   */
  protected byte[] blobToBytes(BLOB blob)
    throws SQLException 
  {
    byte[] bytes = null;
    if (null != blob) 
    {
      // The open/close pair brackets the read.
      blob.open(BLOB.MODE_READONLY);
      try
      {
        // Reads the whole BLOB in one call; positions are 1-based. The (int) cast assumes the
        // length fits in an int.
        bytes = blob.getBytes(1, (int)blob.length());
      }
      finally
      {
        blob.close();
      }
    }
    return bytes;
  }

  /**
   * Maps a {@link oracle.sql.CLOB CLOB} value to a String.
   *
   * @param clob  CLOB
   * @return  String
   * @exception SQLException  Database or CLOB access error.
   */
  protected String clobToString(CLOB clob)
    throws SQLException 
  {
    String str = null;
    if (null != clob) 
    {
      clob.open(CLOB.MODE_READONLY);
      try
      {
        // Reads the whole CLOB as one string, starting at the 1-based first character.
        str = clob.getSubString(1, (int)clob.length());
      }
      finally
      {
        clob.close();
      }
    }
    return str;
  }

  /**
   * Maps an {@link oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T MgwNameValueArray_T} SQL object
   * to an instance of {@link oracle.mgw.common.MsgExtHeader MsgExtHeader}.
   * In case of an mapping error a MessageException instance will be thrown; the passed in 
   * messageID will be used.
   *
   * @param  adtNVA  MgwNameValueArray_T
   * @param  midError  Message ID for a possible MessageException.
   * @return  Extended message header.
   * @exception MessageException  Internal message property error.
   * @exception SQLException  Any other database access error.
   */
  protected MsgExtHeader adtNameValueArray_to_iMsgExtHeader(MgwNameValueArray_T adtNVA,
                                                            MessageID midError)
    throws SQLException, MessageException 
  {
    MsgExtHeader extHdr = null;

    // A null array and an empty array both yield null rather than an empty header, so callers
    // never see an empty MsgExtHeader.
    if (null == adtNVA) {
      return null;
    }

    int count = adtNVA.length();
    if (0 == count) {
      return null;
    }
    extHdr = new MsgExtHeader();
    MgwNameValue_T adtNV;
    MgwNameValue mgwNV;
    for (int idx=0; idx<count; idx++) 
    {
      adtNV = adtNVA.getElement(idx);
      // Any element that fails to map throws a MessageException tagged with midError. Entries
      // already added are then discarded along with the partial header.
      mgwNV = adtNameValue_to_iNameValue(adtNV, midError);
      extHdr.putMgwNameValue(mgwNV);
    }
    return extHdr;
  }

  /**
   * Maps a {@link oracle.mgw.drivers.aq.sqlj.MgwNameValue_T MgwNameValue_T} SQL object
   * to an instance of {@link oracle.mgw.common.MgwNameValue MgwNameValue}.
   * In case of an mapping error a MessageException instance will be thrown; the passed in 
   * messageID will be used.
   *
   * @param adtNV  MgwNameValue_T
   * @param midError  Message ID for a possible MessageException.
   * @return MgwNameValue
   * @exception MessageException  Internal message property error.
   * @exception SQLException  Any other database access error.
   */
  protected MgwNameValue adtNameValue_to_iNameValue(MgwNameValue_T adtNV, 
                                                    MessageID midError)
    throws SQLException, MessageException 
  {
    final String name = adtNV.getName();
    // A name is mandatory because the pair is keyed by it; the error reports the ADT attribute
    // that was NULL.
    if (null == name) {
      throw MgwUtil.MessageException(midError, null, 730,
                    "NULL", "SYS.MGW_NAME_VALUE_T.NAME");
    }
    final Integer adtType =  adtNV.getType();
    if (null == adtType) {
      throw MgwUtil.MessageException(midError, null, 730,
                    "NULL", "SYS.MGW_NAME_VALUE_T.TYPE");
    }
    Object mgwValue = null;
    int    mgwType = 0;
    Integer intObj;
    // Type codes 1 to 10 map one-to-one onto the same MgwNameValue type codes. Any other code is
    // rejected with the offending value in the error.
    switch (adtType.intValue()) 
    {
      case 1: // text
        mgwType = MgwNameValue.TEXT_VALUE;
        mgwValue = adtNV.getTextValue();
        break;
      case 2: // raw
        mgwType = MgwNameValue.RAW_VALUE;
        mgwValue = adtNV.getRawValue();
        break;
      case 3: // boolean
        mgwType = MgwNameValue.BOOLEAN_VALUE;
        intObj = adtNV.getIntegerValue();
        if (null != intObj) {
          // Any non-zero integer is read as true; only 0 is false.
          mgwValue = new Boolean(0 != intObj.intValue());
        }
        break;
      case 4: // byte
        mgwType = MgwNameValue.BYTE_VALUE;
        intObj = adtNV.getIntegerValue();
        if (null != intObj) {
          // Narrowing keeps only the low-order bits, so out-of-range stored values wrap; e.g. 200
          // becomes -56.
          mgwValue = new Byte(intObj.byteValue());
        }
        break;
      case 5: // short
        mgwType = MgwNameValue.SHORT_VALUE;
        intObj = adtNV.getIntegerValue();
        if (null != intObj) {
          // Narrowing to 16 bits wraps out-of-range values the same way; e.g. 40000 becomes
          // -25536.
          mgwValue = new Short(intObj.shortValue());
        }
        break;
      case 6: // int
        mgwType = MgwNameValue.INTEGER_VALUE;
        mgwValue = adtNV.getIntegerValue();
        break;
      case 7: // long
        mgwType = MgwNameValue.LONG_VALUE;
        mgwValue = BigDecimal2Long(adtNV.getNumberValue());
        break;
      case 8: // float
        mgwType = MgwNameValue.FLOAT_VALUE;
        mgwValue = BigDecimal2Float(adtNV.getNumberValue());
        break;
      case 9: // double
        mgwType = MgwNameValue.DOUBLE_VALUE;
        mgwValue = BigDecimal2Double(adtNV.getNumberValue());
        break;
      case 10: // date
        mgwType = MgwNameValue.DATE_VALUE;
        mgwValue = adtNV.getDateValue();
        break;
      default:
        throw MgwUtil.MessageException(midError, null, 730, 
                    adtType.toString(), "SYS.MGW_NAME_VALUE_T.TYPE");
    }
    // A null value still keeps its declared type by using the type-only constructor, so the type
    // survives a round trip.
    if (null == mgwValue) {
      return new MgwNameValue(name, mgwType);
    }
    return new MgwNameValue(name, mgwValue);
  }
}
