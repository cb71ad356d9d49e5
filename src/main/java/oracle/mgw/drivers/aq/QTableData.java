package oracle.mgw.drivers.aq;

/**
 * A queue table as the database dictionary names it: its payload object type and whether
 * its queues have multiple consumers.
 */
public class QTableData
{
  private String  m_payloadObjectType;
  private boolean m_isMultipleConsumers;

  /**
   * Filled from ALL_QUEUE_TABLES by AQBaseLink.retrieveQueueNTableData.
   */
  public QTableData(String payloadObjectType, boolean isMultipleConsumers)
  {
    m_payloadObjectType   = payloadObjectType;
    m_isMultipleConsumers = isMultipleConsumers;
  }

  public String getPayloadObjectType()
  {
    return m_payloadObjectType;
  }

  public boolean isMultipleConsumers()
  {
    return m_isMultipleConsumers;
  }
}
