package oracle.mgw.common;

import java.util.Hashtable;

/**
 * A destination as configured: its name (the destination ID), native name, link name,
 * GUID, topic flag (null when not set) and options.
 */
public class DestParams
{
  private String    m_name;
  private String    m_nativeName;
  private String    m_linkName;
  private String    m_guid;
  /**
   * null means not set. The agent always passes null here.
   */
  private Boolean   m_isTopic;
  /**
   * May be null, as the agent passes it.
   */
  private Hashtable m_options;

  public DestParams(String name, String nativeName, String linkName, String guid,
                    Boolean isTopic, Hashtable options)
  {
    m_name       = name;
    m_nativeName = nativeName;
    m_linkName   = linkName;
    m_guid       = guid;
    m_isTopic    = isTopic;
    m_options    = options;
  }

  /**
   * The destination ID is the configured name.
   */
  public String getDestID()
  {
    return m_name;
  }

  public String getNativeName()
  {
    return m_nativeName;
  }

  public String getLinkName()
  {
    return m_linkName;
  }

  public String getGuid()
  {
    return m_guid;
  }

  public Boolean isTopic()
  {
    return m_isTopic;
  }

  public Hashtable getOptions()
  {
    return m_options;
  }
}
