package oracle.mgw.common;

/**
 * Defines an interface for the representation of a messageId.
 * 
 */
public interface MessageID
{
  /**
   * Gets the bytes for messageId.
   */
  public byte[] getIDAsBytes();

  /**
   * Gets the string for messageId.
   */
  public String getIDAsString();

  /**
   * Defines and enforces an equals method for comparison of two MessageID
   * objects
   * 
   * @param messageID
   *          the object to compare this MessageID with
   * @return true if the MessageID objects are identical
   */
  public boolean equals(Object messageID);
}
