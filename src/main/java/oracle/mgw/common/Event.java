package oracle.mgw.common;

/**
 * An event that the gateway hands to its links.
 */
public class Event
{
  private int    m_type;
  private String m_text;

  public Event(int type, String text)
  {
    m_type = type;
    m_text = text;
  }

  public String trcString()
  {
    // Form used for tracing.
    return "Event type=" + m_type + ", text=" + m_text;
  }
}
