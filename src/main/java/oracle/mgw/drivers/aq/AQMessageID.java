/*
 * Wraps the raw bytes of a queue message ID, refusing null, and returns them as bytes or as a hex
 * string; equality and hash code go by array content, so two instances with equal bytes match as
 * map keys.
 */
package oracle.mgw.drivers.aq;

import java.util.Arrays;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

/**
 * The ID of a database queue message: its bytes, written as hex.
 */
public class AQMessageID implements MessageID
{
  private byte[] m_mid;

  public AQMessageID(byte[] mid) throws GatewayException
  {
    if (null == mid)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    m_mid = mid;
  }

  public byte[] getIDAsBytes()
  {
    return m_mid;
  }

  public String getIDAsString()
  {
    return MgwUtil.bytesToHex(m_mid);
  }

  @Override
  public boolean equals(Object mid)
  {
    return (mid instanceof AQMessageID) && Arrays.equals(m_mid, ((AQMessageID)mid).m_mid);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(m_mid);
  }
}
