package oracle.mgw.common;

/**
 * A destination registered on a link: its DestParams, the link and what the link found it
 * to be (transactional, topic).
 */
public class DestData
{
  private DestParams m_destParams;
  private MsgLink    m_link;
  private boolean    m_isTransactional;
  private boolean    m_isTopic;

  /**
   * isTransactional and isTopic hold what the link found when it registered the destination.
   */
  public DestData(DestParams destParams, MsgLink link, boolean isTransactional, boolean isTopic)
  {
    m_destParams      = destParams;
    m_link            = link;
    m_isTransactional = isTransactional;
    m_isTopic         = isTopic;
  }

  public DestParams getDestParams()
  {
    return m_destParams;
  }

  public MsgLink getLink()
  {
    return m_link;
  }

  public boolean isTransactional()
  {
    return m_isTransactional;
  }

  public boolean isTopic()
  {
    return m_isTopic;
  }

  /**
   * The ID is the name of the DestParams.
   */
  public String getDestID()
  {
    return m_destParams.getDestID();
  }
}
