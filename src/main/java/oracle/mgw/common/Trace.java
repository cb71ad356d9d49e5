/*
 * Wraps the shared MgwLog with a fixed component number and facility name, so callers trace, log
 * and report exceptions without passing either. A trace line is printed only when the component's
 * trace level is at least the requested level.
 */
package oracle.mgw.common;

/**
 * The tracer of one component: traces at or below the component's trace level.
 */
public class Trace
{
  protected MgwLog m_logger = MgwLog.getMgwLogger();
  protected int    m_component;
  protected String m_facility;

  public Trace(int component, String facility)
  {
    m_component = component;
    m_facility  = facility;
  }

  public boolean isLevel(int level)
  {
    return m_logger.traceLevel(m_component) >= level;
  }

  public void trace(String msg, int level)
  {
    m_logger.trace(m_facility, msg, level, m_component);
  }

  public void exception(Throwable ex)
  {
    m_logger.exception(m_facility, ex);
  }

  public void log(String msg)
  {
    m_logger.log(m_facility, msg);
  }
}
