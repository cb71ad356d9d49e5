/*
 * Holds the registered parameters of one consumer: its ID, destination, subscriber name, filter,
 * transformation, browser and log flags, and options. The constructor sets every value and the
 * getters read them. alterParamsCheck compares new options with the held ones and returns one of
 * the change codes, which tells what the change means to consumers cached in handles.
 */
package oracle.mgw.drivers;

import java.util.Hashtable;
import java.util.Objects;

import oracle.mgw.common.DestData;

/**
 * The registered parameters of a consumer.
 */
public class ConsumerParams
{
  /** What a change of parameters means to the consumers cached in handles. */
  public static final int NO_CHANGE        = 0;
  /**
   * The codes rise with the effect: 0 leaves cached consumers as they are and 2 invalidates them.
   * This class itself returns only 0 or 2.
   */
  public static final int CACHE_CHANGE     = 1;
  public static final int CACHE_INVALIDATE = 2;

  private String    m_id;
  private DestData  m_dest;
  private String    m_subName;
  private String    m_filter;
  private String    m_transformation;
  private boolean   m_isBrowser;
  private boolean   m_isLogConsumer;
  protected Hashtable m_options;

  public ConsumerParams(String id, DestData dest, String subName, String filter,
                        String transformation, boolean isBrowser, boolean isLogConsumer,
                        Hashtable options)
  {
    m_id             = id;
    m_dest           = dest;
    m_subName        = subName;
    m_filter         = filter;
    m_transformation = transformation;
    m_isBrowser      = isBrowser;
    m_isLogConsumer  = isLogConsumer;
    m_options        = options;
  }

  public String getId()
  {
    return m_id;
  }

  public DestData getDestination()
  {
    return m_dest;
  }

  public String getDestNativeName()
  {
    // Null when no destination was given; otherwise the native name from the destination's
    // parameters.
    return (null == m_dest) ? null : m_dest.getDestParams().getNativeName();
  }

  public String getSubName()
  {
    return m_subName;
  }

  public String getFilter()
  {
    return m_filter;
  }

  public String getTransformation()
  {
    return m_transformation;
  }

  public boolean isBrowser()
  {
    return m_isBrowser;
  }

  public boolean isLogConsumer()
  {
    return m_isLogConsumer;
  }

  public Hashtable getOptions()
  {
    return m_options;
  }

  /**
   * New options invalidate the cached consumers, which open with them; the same options change
   * nothing.
   */
  public int alterParamsCheck(Hashtable options)
  {
    // Objects.equals counts two null tables as equal, so null to null gives NO_CHANGE, while null
    // to an empty table gives CACHE_INVALIDATE. Hashtable equality compares the entries, not the
    // table objects.
    return Objects.equals(m_options, options) ? NO_CHANGE : CACHE_INVALIDATE;
  }

  public String toTraceString()
  {
    // Each value after the ID starts on its own line, and a null field prints as the text null.
    return new StringBuffer(200).append(" consId=").append(m_id)
      .append("\n dest=").append(getDestNativeName())
      .append("\n subName=").append(m_subName)
      .append("\n filter=").append(m_filter)
      .append("\n transformation=").append(m_transformation)
      .append("\n isBrowser=").append(m_isBrowser)
      .append("\n isLogConsumer=").append(m_isLogConsumer)
      .append("\n options=").append(m_options).toString();
  }
}
