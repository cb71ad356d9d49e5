package oracle.mgw.drivers.aq;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwMessage;
import oracle.mgw.common.MgwNameValue;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgExtHeader;
import oracle.mgw.common.MsgHeader;
import oracle.mgw.common.Trace;
import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T;
import oracle.mgw.drivers.aq.sqlj.MgwNameValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwRawValue_T;
import oracle.mgw.drivers.aq.sqlj.MgwTextValue_T;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Base class for classes mapping messages from {@link oracle.mgw.common.MgwMessage}
 * to {@link AQMessage}s.
 */
abstract public class MapProducerMsg
{
  protected static final boolean DEBUG = true;

  /** The small text maximum value set only at class loading time. */
  protected static final int s_smallTextMaxLength = getSmallTextMaxLength();

  /** The database connection instance. */
  protected Connection m_connection;

  /** Tracer instance. */
  protected Trace  m_tracer;

  /** Freeable temporary LOB instances. */
  private ArrayList m_lobList;

  /**
   * Constructor.
   *
   * @param  connection  Database connection object.
   * @param  tracer  Tracer object.
   */
  protected MapProducerMsg(Connection connection, Trace tracer)
  { 
    m_tracer = tracer;
    m_connection = connection;
  }

  /**
   * Maps an {@link oracle.mgw.common.MgwMessage MgwMessage} to an {@link AQMessage}.
   *
   * @param  msg  MgwMessage
   * @return  AQMessage
   * @exception MessageException  Message mapping failure.
   * @exception GatewayException  Other mapping parameter failure.
   */
  abstract protected AQMessage mapMessage(MgwMessage msg)
    throws MessageException, GatewayException;

  /**
   * Checks whether the payload for a message has to be stored in a temporary
   * LOB before the actual enqueue.
   * The default implementation returns *false*.
   *
   * @param  aqMsg  AQMessage
   * @return  always *false*
   * @exception GatewayException  Mapping parameter failure.
   */
  protected boolean remapPayloadUseLOB(AQMessage aqMsg)
    throws GatewayException
  {
    return false; 
  }

  /**
   * Frees temporary LOBs allocated during message mapping.
   */
  protected void freeTempLobs()
  {
    Object lob = null;
    if (null != m_lobList)
    {
      // Each entry is freed according to its LOB type. Entries that are null or neither BLOB nor
      // CLOB are skipped, then the list is cleared so the next message starts empty.
      for (int n = 0; (n < m_lobList.size()); n++)
      {
        lob = m_lobList.get(n);
        if (null != lob)
        {
          if (lob instanceof BLOB)
          {
            freeTempBlob((BLOB)lob);
          }
          else if (lob instanceof CLOB)
          {
            freeTempClob((CLOB)lob);
          }
        }
      }
      m_lobList.clear();
    }
  }

  /**
   * Adds an allocated temporary LOB to the LOB list.
   * The LOB list is lazy-initialized.
   *
   * @param  lob  Either BLOB or CLOB object.
   */
  protected void addTempLOB(Object lob)
  {
    if (null == m_lobList)
    {
      // The list is created only on first use, so mappings that never create a LOB allocate
      // nothing.
      m_lobList = new ArrayList(5);
    }
    m_lobList.add(lob);
  }

  /**
   * Returns the database connection.
   *
   * @return  Database connection object.
   * @exception GatewayException  No active database connection error.
   */
  protected Connection connection()
    throws GatewayException
  {
    if (null == m_connection)
    {
      // Fails with a GatewayException when no connection was supplied, instead of a
      // NullPointerException inside LOB creation.
      throw MgwUtil.GatewayException(null, 203, "JDBC Connection");
    }
    return m_connection;
  }

  /**
   * Creates and populates an MGW_AQ_MESSAGE_PROPS_T instance using standard OMG queue 
   * meta data.
   *
   * @param  msg  MgwMessage
   * @return  MGW_AQ_MESSAGE_PROPS_T
   * @exception SQLException  Database access error.
   */
  protected MgwAqMessageProps_T stdAQMessageProps(MgwMessage msg)
    throws SQLException
  {
    // Reasonable defaults.
    MgwAqMessageProps_T props = new MgwAqMessageProps_T();
    // Defaults are priority 1, no delay, and expiration -1 (none). They apply when the message or
    // its AQ header is null; correlation and exception queue then stay unset.
    props.setPriority(new Integer(1));
    props.setDelay(new Integer(0));
    props.setExpiration(new Integer(-1));
    if (null != msg)
    {
      MsgHeader msgHdr = msg.getAQHeader();
      if (null != msgHdr)
      {
        props.setPriority(new Integer(msgHdr.getPriority()));
        props.setDelay(new Integer(msgHdr.getDelay()));
        props.setExpiration(new Integer(msgHdr.getExpiration()));
        props.setCorrelation(msgHdr.getCorrelationId());
        props.setExceptionQueue(msgHdr.getExceptionQueue());
      }
    }
    return props;
  }

  /**
   * Maps an instance of {@link oracle.mgw.common.MsgExtHeader MsgExtHeader} into an
   * {@link oracle.mgw.drivers.aq.sqlj.MgwNameValueArray_T MgwNameValueArray_T}.
   * In case of an error a MessageException will be thrown, the MessageID passed to this
   * method will be used.
   *
   * @param extHdr  MsgExtHeader
   * @param midError  MessageID
   * @return  NVP array.
   * @exception MessageException  Internal message property error (e.g. null value).
   * @exception GatewayException  Message scope parameter error.
   * @exception SQLException  Database access error.
   */
  protected MgwNameValueArray_T iExtHdr_to_adtNameValueArray(MsgExtHeader extHdr,
                                                             MessageID midError)
    throws SQLException, MessageException, GatewayException
  {
    if (null == extHdr) {
      return null;
    }
    int count = extHdr.size();
    if (0 == count) {
      return null;
    }
    MgwNameValue_T[] adtArray = new MgwNameValue_T[count];
    MgwNameValue_T adtNV;
    Enumeration en = extHdr.keys();
    String name;
    Object obj;
    int idx = 0;
    // Entries follow the key enumeration order, not insertion order. The array is sized from
    // size(), so the number of keys must match count.
    while (en.hasMoreElements()) 
    {
      name = (String)en.nextElement();
      obj = extHdr.get(name);
      // Null values and values that are not MgwNameValue are rejected with the entry name, so no
      // array slot is left null.
      if (null == obj) 
      {
        String errm = MgwUtil.format("NULL element value; name: {0}", name);
        throw MgwUtil.MessageException(midError, null, 201, errm);
      }
      else if (!(obj instanceof MgwNameValue)) 
      {
        String errm = MgwUtil.format("unknown element type; name: {0}, type: {1}",
                                    name, obj.getClass().getName());
        throw MgwUtil.MessageException(midError, null, 201, errm);
      }
      adtNV = iNameValue_to_adtNameValue((MgwNameValue)obj, midError);
      adtArray[idx] = adtNV;
      idx++;
    }
    return new MgwNameValueArray_T(adtArray);
  }

  /**
   * Maps an instance of {@link oracle.mgw.common.MgwNameValue MgwNameValue} into an 
   * {@link oracle.mgw.drivers.aq.sqlj.MgwNameValue_T MgwNameValue_T}.
   * In case of an error a MessageException will be thrown, the MessageID passed to this
   * method will be used.
   *
   * @param  mgwNV  MgwNameValue
   * @param  midError  MessageID
   * @return  Name/value pair sql object.
   * @exception MessageException  Internal message property error.
   * @exception SQLException  Database access error.
   */
  protected MgwNameValue_T iNameValue_to_adtNameValue(MgwNameValue mgwNV,
                                                      MessageID midError)
    throws SQLException, MessageException
  {
    MgwNameValue_T adtNV = null;
    if (null == mgwNV) 
    {
      return null;
    }
    adtNV = new MgwNameValue_T();
    String name = mgwNV.getName();
    if (null == name) 
    {
      String errm = "name is NULL";
      throw MgwUtil.MessageException(midError, null, 201, errm);
    }
    adtNV.setName(name);
    Object mgwValue = mgwNV.getValue();
    final int mgwType = mgwNV.getValueType();
    int adtType;
    int intval;
    BigDecimal bigdec;
    try 
    {
      switch (mgwType) 
      {
        case MgwNameValue.BOOLEAN_VALUE:
          adtType = 3;
          if (null != mgwValue) 
          {
            intval = (((Boolean)mgwValue).booleanValue()) ? 1 : 0;
            adtNV.setIntegerValue(new Integer(intval));
          }
          break;
        case MgwNameValue.BYTE_VALUE:
          adtType = 4;
          if (null != mgwValue) 
          {
            intval = ((Byte)mgwValue).intValue();
            adtNV.setIntegerValue(new Integer(intval));
          }
          break;
        case MgwNameValue.SHORT_VALUE:
          adtType = 5;
          if (null != mgwValue) 
          {
            intval = ((Short)mgwValue).intValue();
            adtNV.setIntegerValue(new Integer(intval));
          }
          break;
        case MgwNameValue.INTEGER_VALUE:
          adtType = 6;
          if (null != mgwValue) 
          {
            adtNV.setIntegerValue((Integer)mgwValue);
          }
          break;
        case MgwNameValue.LONG_VALUE:
          adtType = 7;
          if (null != mgwValue) 
          {
            bigdec = Long2BigDecimal((Long)mgwValue);
            adtNV.setNumberValue(bigdec);
          }
          break;
        case MgwNameValue.FLOAT_VALUE:
          adtType = 8;
          if (null != mgwValue) 
          {
            // new BigDecimal(double) keeps the exact binary expansion, so 0.1f becomes a long
            // decimal such as 0.100000001490116119384765625.
            bigdec = new BigDecimal(((Float)mgwValue).doubleValue());
            adtNV.setNumberValue(bigdec);
          }
          break;
        case MgwNameValue.DOUBLE_VALUE:
          adtType = 9;
          if (null != mgwValue) 
          {
            bigdec = new BigDecimal(((Double)mgwValue).doubleValue());
            adtNV.setNumberValue(bigdec);
          }
          break;
        case MgwNameValue.DATE_VALUE:
          adtType = 10;
          if (null != mgwValue) 
          {
            adtNV.setDateValue((Timestamp)mgwValue);
          }
          break;
        case MgwNameValue.RAW_VALUE:
          adtType = 2;
          if (null != mgwValue) 
          {
            adtNV.setRawValue((byte[])mgwValue);
          }
          break;
        case MgwNameValue.TEXT_VALUE:
          adtType = 1;
          if (null != mgwValue) 
          {
            adtNV.setTextValue((String)mgwValue);
          }
          break;
        default:
          String errm = MgwUtil.format("unknown value type: {0}", String.valueOf(mgwType));
          throw MgwUtil.MessageException(midError, null, 201, errm);
      }
    }
    catch (ClassCastException castE) 
    {
      String errm = MgwUtil.format("value for type {0} is instance of: {1}", 
                                   String.valueOf(mgwType), mgwValue.getClass().getName());
      throw MgwUtil.MessageException(midError, castE, 201, errm);
    }
    // The type is set after the switch, so every path that reaches here has assigned adtType; the
    // default branch throws instead.
    adtNV.setType(new Integer(adtType));
    return adtNV;
  }

  /**
   * Creates an {@link oracle.mgw.drivers.aq.sqlj.MgwRawValue_T MgwRawValue_T} sql object and
   * populates the *SMALL* or *LARGE* attribute. A *LARGE* value will be created
   * using a temporary {@link oracle.sql.BLOB BLOB}, which is registered in the
   * temporary LOB list and released by {@link #freeTempLobs()}.
   *
   * @param  data  Byte array value.
   * @param  alwaysLarge  If true the value will be stored into a temporary BLOB on
   *                      any condition (does NOT depend on maximum size for SMALL value).
   * @return  MgwRawValue_T
   * @exception SQLException  Database access error.
   * @exception GatewayException  Value retrieval error (no active database connection present).
   */
  protected MgwRawValue_T toMgwRawValue_T(byte[] data, boolean alwaysLarge)
    throws SQLException, GatewayException
  {
    MgwRawValue_T adt = new MgwRawValue_T();
    if (null != data)
    {
      // Byte values longer than 2000 go to a temporary BLOB; 2000 bytes or fewer are stored inline
      // in SMALL. A null array leaves both attributes unset.
      if ((alwaysLarge) || (data.length > 2000))
      {
        adt.setLargeValue(bytesToBlob(data, connection()));  
      }
      else
      {
        adt.setSmallValue(data);
      }
    }
    return adt;
  }

  /**
   * Creates an {@link oracle.mgw.drivers.aq.sqlj.MgwTextValue_T MgwTextValue_T} sql object
   * and populates the *SMALL* or *LARGE* attribute. A *LARGE* value will be created
   * using a temporary {@link oracle.sql.CLOB CLOB}, which is registered in the
   * temporary LOB list and released by {@link #freeTempLobs()}.
   *
   * @param  data  String value.
   * @param  alwaysLarge  If true the value will be stored into a temporary CLOB on
   *                      any condition (does NOT depend on maximum size for SMALL value).
   * @return  MgwTextValue_T
   * @exception SQLException  Database access error.
   * @exception GatewayException  Value retrieval error (no active database connection present).
   */
  protected MgwTextValue_T toMgwTextValue_T(String data, boolean alwaysLarge)
    throws SQLException, GatewayException
  {
    MgwTextValue_T adt = new MgwTextValue_T();
    if (null != data)
    {
      // Text longer than smallTextMaxLength() goes to a temporary CLOB. With the 4000 default, a
      // 4001-character string uses LARGE.
      if ((alwaysLarge) || (data.length() > smallTextMaxLength()))
      {
        adt.setLargeValue(stringToClob(data, connection()));
      }
      else
      {
        adt.setSmallValue(data);
      }
    }
    return adt;
  }

  /**
   * Maps a {@link Double} value (for a JDBC parameter in an ADT constructor) 
   * to a {@link BigDecimal} value; returns *null* if *value* is *null*.
   * @param value  Double
   * @return  BigDecimal
   */
  static protected BigDecimal Double2BigDecimal(Double value)
  {
    return (null == value) ? null : new BigDecimal(value.doubleValue());
  }

  /**
   * Maps a {@link Long} value (for a JDBC parameter in an ADT constructor) 
   * to a {@link BigDecimal} value; returns *null* if *value* is *null*.
   * @param value  Long
   * @return  BigDecimal
   */
  static protected BigDecimal Long2BigDecimal(Long value)
  {
    // valueOf converts the long exactly, unlike Double2BigDecimal, which goes through a double.
    return (null == value) ? null : BigDecimal.valueOf(value.longValue());
  }

 /**
  * Maps a byte array to a temporary {@link oracle.sql.BLOB BLOB}.
  *
  * @param data  Binary value.
  * @param connection  Active database connection object.
  * @return  Temporary BLOB instance (null if *data* is null).
  * @exception SQLException  Database access error.
  * @exception GatewayException  Error writing LOB value.
  */
  protected BLOB bytesToBlob(byte[] data, Connection connection)
    throws SQLException, GatewayException
  {
    BLOB blob = null;
    if (null == data)
    {
      return null;
    }
    // A session-duration temporary LOB stays allocated until it is freed explicitly. It is freed
    // here on write failure, or later through the LOB list.
    blob = BLOB.createTemporary(connection, false, BLOB.DURATION_SESSION);
    OutputStream outstream = blob.getBinaryOutputStream();
    Exception saveEx = null;
    try
    {
      outstream.write(data, 0, data.length);
    }
    catch (IOException ioEx)
    {
      saveEx = ioEx;
    }
    finally
    {
      // Close is always attempted. A close failure is reported only when the write itself
      // succeeded, so the first error is kept.
      try { outstream.close(); } catch (IOException ioEx2) { if (null == saveEx) saveEx = ioEx2; }
    }
    if (null != saveEx)
    {
      // The LOB was never registered, so it has to be freed here; a failure to free it is ignored
      // so the write error is the one thrown.
      try { blob.freeTemporary(); } catch (SQLException sqlE) { }
      String errm = MgwUtil.format("error writing {0} bytes to temporary BLOB",
                                   String.valueOf(data.length));
      throw MgwUtil.GatewayException(saveEx, 201, errm);
    }
    if (m_tracer.isLevel(3))
    {
      String trcm = new StringBuffer(150).append(
        "created temp BLOB: size=").append(blob.length()).append(", for: ").append(this)
        .toString();
      m_tracer.trace(trcm, 3);
    }
    // Registration comes only after a successful write, so freeTempLobs releases only fully
    // written LOBs.
    addTempLOB(blob);
    return blob;
  }

 /**
  * Maps a String to a temporary {@link oracle.sql.CLOB CLOB}.
  *
  * @param data  Character value.
  * @param connection  Active database connection object.
  * @return  Temporary CLOB instance (null if *data* is null).
  * @exception SQLException  Database access error.
  * @exception GatewayException  Error writing LOB value.
  */
  protected CLOB stringToClob(String data, Connection connection)
    throws SQLException, GatewayException
  {
    CLOB clob = null;
    if (null == data)
    {
      return null;
    }
    // Same lifecycle as bytesToBlob: session-duration temporary LOB, freed on failure or through
    // the LOB list.
    clob = CLOB.createTemporary(connection, false, CLOB.DURATION_SESSION);
    Writer writer = clob.getCharacterOutputStream();
    Exception saveEx = null;
    try
    {
      writer.write(data, 0, data.length());
    }
    catch (IOException ioEx) 
    {
      saveEx = ioEx;
    }
    finally
    {
      // Close failures are recorded only when no write error was already saved.
      try { writer.close(); } catch (IOException ioEx2) { if (null == saveEx) saveEx = ioEx2; }
    }
    if (null != saveEx)
    {
      // The unregistered CLOB is freed here and the original write error is preserved.
      try { clob.freeTemporary(); } catch (SQLException sqlE) { }
      String errm = MgwUtil.format("error writing {0} characters to temporary CLOB",
                                   String.valueOf(data.length()));
      throw MgwUtil.GatewayException(saveEx, 201, errm);
    }
    if (m_tracer.isLevel(3))
    {
      String trcm = new StringBuffer(150).append(
        "created temp CLOB: size=").append(clob.length()).append(", for: ").append(this)
        .toString();
      m_tracer.trace(trcm, 3);
    }
    // Registration happens only after a successful write.
    addTempLOB(clob);
    return clob;
  }

  /**
   * Frees a temporary AQ mapping LOB.
   * In contrast to a permanent LOB, temporary LOBs have to be freed explicitly in order to be released.
   *
   * @param  blob  BLOB
   */
  /*package*/ void freeTempBlob(BLOB blob)
  {
    if (null == blob)
    {
      return;
    }
    try 
    { 
      // Only temporary LOBs are freed; a permanent LOB passed in is left untouched. SQL errors are
      // traced rather than thrown so cleanup of the rest of the list continues.
      if (blob.isTemporary())
      {
        if (m_tracer.isLevel(3))
        {
          String trcm = new StringBuffer(150).append(
            "freeing temp BLOB: size=").append(blob.length()).append(", for: ").append(this)
            .toString();
          m_tracer.trace(trcm, 3);
        }
        blob.freeTemporary(); 
      }
    } 
    catch (SQLException sqlE) 
    {
      m_tracer.exception(sqlE);
    }
  }

  /**
   * Frees a temporary AQ mapping LOB.
   * In contrast to a permanent LOB, temporary LOBs have to be freed explicitly in order to be released.
   *
   * @param  clob  CLOB
   */
  /*package*/ void freeTempClob(CLOB clob)
  {
    if (null == clob)
    {
      return;
    }
    try 
    { 
      // Same rule as for BLOBs: only temporary CLOBs are freed, and errors are traced rather than
      // thrown.
      if (clob.isTemporary())
      {
        if (m_tracer.isLevel(3))
        {
          String trcm = new StringBuffer(150).append(
            "freeing temp CLOB: size=").append(clob.length()).append(", for: ").append(this)
            .toString();
          m_tracer.trace(trcm, 3);
        }
        clob.freeTemporary();
      }
    }
    catch (SQLException sqlE) 
    {
      m_tracer.exception(sqlE); 
    }
  }

  /**
   * Returns the maximum size for a text message to be stored into 
   * a SYS.MGW_TEXT_VALUE attribute.
   * The maximum value can be changed by setting the configuration property
   * *oracle.mgw.small_text_max_length* (default value is 4000).
   *
   * @return  The small text maximum size currently used for this mapping class instance.
   */
  protected int smallTextMaxLength()
  {
    return s_smallTextMaxLength;
  }

  /**
   * Returns the maximum size for a text message to be stored into 
   * a SYS.MGW_TEXT_VALUE attribute.
   * The maximum value can be changed by setting the configuration property
   * *oracle.mgw.small_text_max_length* (default value is 4000); it is limited
   * to the range 0 to 4000.
   *
   * @return  The small text maximum size.
   */
  static public int getSmallTextMaxLength()
  {
    int maxLen = MgwUtil.getIntProperty("oracle.mgw.small_text_max_length", 
                                        4000);
    // Clamps the configured value to 0..4000; e.g. 5000 becomes 4000 and -5 becomes 0. The value
    // is read once, when the class loads, through s_smallTextMaxLength.
    if (maxLen < 0)
    {
      maxLen = 0;
    }
    else if (maxLen > 4000)
    {
      maxLen = 4000;
    }
    return maxLen;
  }
}
