package oracle.mgw.common;

import java.util.Hashtable;

/**
 * The foreign (name/value) header of a message: MgwNameValue entries keyed by their name.
 */
public class MsgExtHeader extends Hashtable
{
  public MsgExtHeader()
  {
  }

  /**
   * Adds the entry under its name, replacing an entry of the same name.
   */
  public void putMgwNameValue(MgwNameValue nv)
  {
    // Hashtable rejects a null key, so the name must not be null.
    put(nv.getName(), nv);
  }
}
