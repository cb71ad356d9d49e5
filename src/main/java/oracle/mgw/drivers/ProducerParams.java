/*
 * Holds the parameters a producer was registered with: its ID, destination, transformation, log
 * flag and options. alterParamsCheck compares a new options table with the stored one and answers
 * with the cache codes shared with ConsumerParams.
 */
package oracle.mgw.drivers;

import java.util.Hashtable;
import java.util.Objects;

import oracle.mgw.common.DestData;

/**
 * The registered parameters of a producer.
 */
public class ProducerParams
{
  /** What a change of parameters means to the producers cached in handles. */
  public static final int NO_CHANGE        = ConsumerParams.NO_CHANGE;
  public static final int CACHE_CHANGE     = ConsumerParams.CACHE_CHANGE;
  public static final int CACHE_INVALIDATE = ConsumerParams.CACHE_INVALIDATE;

  /**
   * These fields are set only in the constructor; alterParamsCheck compares against m_options but
   * does not store the new table.
   */
  private String    m_id;
  private DestData  m_dest;
  private String    m_transformation;
  private boolean   m_isLogProducer;
  protected Hashtable m_options;

  public ProducerParams(String id, DestData dest, String transformation,
                        boolean isLogProducer, Hashtable options)
  {
    m_id             = id;
    m_dest           = dest;
    m_transformation = transformation;
    m_isLogProducer  = isLogProducer;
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

  /**
   * Null when there is no destination, so a trace of such a producer still prints.
   */
  public String getDestNativeName()
  {
    return (null == m_dest) ? null : m_dest.getDestParams().getNativeName();
  }

  public String getTransformation()
  {
    return m_transformation;
  }

  public boolean isLogProducer()
  {
    return m_isLogProducer;
  }

  public Hashtable getOptions()
  {
    return m_options;
  }

  /**
   * New options invalidate the cached producers, which open with them; the same options change
   * nothing.
   */
  public int alterParamsCheck(Hashtable options)
  {
    // Objects.equals takes two null tables as equal and otherwise uses Hashtable.equals, which
    // compares entries, so a new table with the same pairs gives NO_CHANGE while null against an
    // empty table gives CACHE_INVALIDATE.
    return Objects.equals(m_options, options) ? NO_CHANGE : CACHE_INVALIDATE;
  }

  public String toTraceString()
  {
    return new StringBuffer(150).append(" prodId=").append(m_id)
      .append("\n dest=").append(getDestNativeName())
      .append("\n transformation=").append(m_transformation)
      .append("\n isLogProducer=").append(m_isLogProducer)
      .append("\n options=").append(m_options).toString();
  }
}
