package oracle.mgw.drivers.rv;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import oracle.mgw.common.GatewayException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;

/**
 * The ID that a Rendezvous link gives a message it receives or sends; its bytes are the
 * UTF-8 bytes of its text.
 */
public class RVMessageID implements MessageID
{
  /**
   * The start time in the prefix keeps IDs of separate runs apart, unless two runs start in the
   * same millisecond. IDs look like "RV<millis>-1", "RV<millis>-2".
   */
  private static final String c_prefix = "RV" + System.currentTimeMillis() + "-";
  private static final AtomicLong c_seq = new AtomicLong();

  private String m_mid;

  private RVMessageID(String mid)
  {
    m_mid = mid;
  }

  /**
   * A new ID, unique in this process.
   */
  static RVMessageID newRVMsgID()
  {
    // incrementAndGet keeps IDs distinct across threads.
    return new RVMessageID(c_prefix + c_seq.incrementAndGet());
  }

  public static RVMessageID makeRVMsgID(byte[] mid) throws GatewayException
  {
    if (null == mid)
      throw MgwUtil.GatewayException(null, 203, "messageId");
    // Reverses getIDAsBytes, so an ID survives a round trip through bytes.
    return new RVMessageID(new String(mid, StandardCharsets.UTF_8));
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
    // IDs are equal when their text is equal; hashCode uses the same text.
    return (mid instanceof RVMessageID) && m_mid.equals(((RVMessageID)mid).m_mid);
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
