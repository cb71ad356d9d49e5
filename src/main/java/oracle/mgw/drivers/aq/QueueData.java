package oracle.mgw.drivers.aq;

/**
 * A queue as the database dictionary names it: name, owner and queue table.
 */
public class QueueData
{
  private String m_queueName;
  private String m_owner;
  private String m_queueTable;

  /**
   * Filled from the NAME, OWNER and QUEUE_TABLE columns of ALL_QUEUES by
   * AQBaseLink.retrieveQueueNTableData.
   */
  public QueueData(String queueName, String owner, String queueTable)
  {
    m_queueName  = queueName;
    m_owner      = owner;
    m_queueTable = queueTable;
  }

  public String getQueueName()
  {
    return m_queueName;
  }

  public String getOwner()
  {
    return m_owner;
  }

  public String getQueueTable()
  {
    return m_queueTable;
  }
}
