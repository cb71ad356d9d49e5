package oracle.mgw.drivers.mq;

import java.util.Arrays;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

/**
 *  MQ Series message id, held as a byte array.
 */
public class MQMessageID implements MessageID  
{
  /**
   * The array is stored as given, not copied; later changes to it change this ID.
   */
  byte[] m_mid;

  MQMessageID(byte[] mid) throws GatewayException
  {
    if (mid == null)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    m_mid = mid;
  }

  /**
   *  Creates the id from its hex string form.
   */
  MQMessageID(String mid) throws GatewayException
  {
    if (mid == null)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    // The hex form is converted back to bytes, the reverse of getIDAsString.
    m_mid = MgwUtil.hexToBytes(mid);
  }
  
  /**   
   *  Returns the byte array representing this particular message
   */
  public byte[] getIDAsBytes()
  {
    // Returns the internal array itself, not a copy.
    return m_mid;
  }
  
  /**   
   *  Returns the hex String representing this particular message
   */
  public String getIDAsString()
  {
    return MgwUtil.bytesToHex(m_mid);
  }
 
  @Override
  public boolean equals(Object mid)
  {
    // Equality compares the hex forms, so two IDs with the same bytes are equal.
    if (mid == null || !(mid instanceof MQMessageID))
      return false;
    return getIDAsString().equals(((MQMessageID)mid).getIDAsString());
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(m_mid);
  }

  @Override
  public String toString()
  {
    return getIDAsString();
  }
}
