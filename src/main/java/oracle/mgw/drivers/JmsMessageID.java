/*
 * Wraps a JMS message ID string as a MessageID and converts between the string and its UTF-8 bytes
 * both ways. IDs compare by their strings.
 */
package oracle.mgw.drivers;

import java.nio.charset.StandardCharsets;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

/**
 * A JMS message ID: the provider's ID string; its bytes are the string's UTF-8 bytes.
 */
public class JmsMessageID implements MessageID
{
  private String m_mid;

  public JmsMessageID(String mid) throws GatewayException
  {
    // Both constructors refuse a null ID with error 203, so m_mid is set from a non-null value and
    // the other methods do not check it for null.
    if (null == mid)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    m_mid = mid;
  }

  public JmsMessageID(byte[] mid) throws GatewayException
  {
    if (null == mid)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    // Bytes from getIDAsBytes give back the same string here.
    m_mid = new String(mid, StandardCharsets.UTF_8);
  }

  public byte[] getIDAsBytes()
  {
    return m_mid.getBytes(StandardCharsets.UTF_8);
  }

  public String getIDAsString()
  {
    return m_mid;
  }

  @Override
  public boolean equals(Object mid)
  {
    // Equal only to another JmsMessageID with the same string, which matches hashCode.
    return (mid instanceof JmsMessageID) && m_mid.equals(((JmsMessageID)mid).m_mid);
  }

  @Override
  public int hashCode()
  {
    return m_mid.hashCode();
  }

  @Override
  public String toString()
  {
    return m_mid;
  }
}
