/*
 * Stand-in for the MQ base Java classes' message: the descriptor fields the gateway uses,
 * string properties, and a data buffer written and read in order.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class MQMessage
{
  public byte[] messageId     = new byte[24];
  public byte[] correlationId = new byte[24];
  public int    priority      = MQC.MQPRI_PRIORITY_AS_Q_DEF;
  public int    expiry        = MQC.MQEI_UNLIMITED;
  public String format        = MQC.MQFMT_NONE;

  Hashtable properties = new Hashtable();
  private ByteArrayOutputStream m_data = new ByteArrayOutputStream();
  private int m_readPos = 0;

  public void write(byte[] b)
  {
    m_data.write(b, 0, b.length);
  }

  /**
   * Always encodes as UTF-8 in this stub; the MQ class converts using the message's characterSet
   * field.
   */
  public void writeString(String s)
  {
    write(s.getBytes(StandardCharsets.UTF_8));
  }

  public int getMessageLength()
  {
    return m_data.size();
  }

  public int getDataLength()
  {
    return m_data.size() - m_readPos;
  }

  public void seek(int pos)
  {
    m_readPos = pos;
  }

  public void readFully(byte[] b)
  {
    byte[] all = m_data.toByteArray();
    System.arraycopy(all, m_readPos, b, 0, b.length);
    m_readPos += b.length;
  }

  public String readStringOfByteLength(int len)
  {
    byte[] b = new byte[len];
    readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  public void clearMessage()
  {
    m_data.reset();
    m_readPos = 0;
  }

  public void setStringProperty(String name, String value)
  {
    properties.put(name, value);
  }

  public String getStringProperty(String name) throws MQException
  {
    String value = (String)properties.get(name);
    if (null == value)
      throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_PROPERTY_NOT_AVAILABLE, this);
    return value;
  }

  byte[] data()
  {
    return m_data.toByteArray();
  }

}
