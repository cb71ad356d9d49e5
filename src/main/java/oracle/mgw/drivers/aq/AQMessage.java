package oracle.mgw.drivers.aq;

import oracle.mgw.drivers.aq.sqlj.MgwAqMessageProps_T;

/**
 * A database queue message as the mapping classes see it: its message properties and its
 * payload.
 */
public class AQMessage
{
  private MgwAqMessageProps_T m_props;
  private Object              m_payload;

  /**
   * Keeps both as given, without copying.
   */
  public AQMessage(MgwAqMessageProps_T props, Object payload)
  {
    m_props   = props;
    m_payload = payload;
  }

  public MgwAqMessageProps_T getMessageProps()
  {
    return m_props;
  }

  public Object getPayload()
  {
    return m_payload;
  }
}
