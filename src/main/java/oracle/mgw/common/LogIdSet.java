package oracle.mgw.common;

/**
 * The IDs of a registered log set: the producer, consumer and browser of one log.
 */
public class LogIdSet
{
  private String m_id;
  private String m_producerId;
  private String m_consumerId;
  private String m_browserId;

  /**
   * Each ID names one of the log's producer, consumer and browser on the link.
   */
  public LogIdSet(String id, String producerId, String consumerId, String browserId)
  {
    m_id         = id;
    m_producerId = producerId;
    m_consumerId = consumerId;
    m_browserId  = browserId;
  }

  public String getId()
  {
    return m_id;
  }

  public String getProducerId()
  {
    return m_producerId;
  }

  public String getConsumerId()
  {
    return m_consumerId;
  }

  public String getBrowserId()
  {
    return m_browserId;
  }
}
