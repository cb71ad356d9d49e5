package oracle.mgw.common;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This class represents a collection of static utility functions that are used
 * quite often by the MGW classes.
 * 
 */
public class MgwUtil
{
  // MgwUtil DEFAULT SETTINGS
  public static final String EMPTY                = "";
  public static final String DEFAULT_AGENT_NAME   = "DEFAULT_AGENT";
  /**
   * Sentinel that size() implementations return when the size cannot be known.
   */
  public static final int    MSG_SIZE_UNKNOWN     = -1;
  public static final int    MSG_COUNT_UNKNOWN    = -1;
  
  private MgwUtil()
  {
    // Prevent external instantiation of this class.
    // This class comprises a collection of static methods.
  }
  
  /**
   * Determines if the bit(s) set in mask are also set in the value.
   * 
   * @param value value to check
   * @param mask mask bit(s) to check
   * @return Result of '(value & mask) != 0'.
   * 
   */
  public static boolean isBitSet(int value, int mask)
  {
    return ((value & mask) != 0);
  }
  
  /**
   * Returns object1 if it is not null; otherwise, object2.
   * @param object1 first choice
   * @param object2 second choice
   * @return object1 if it is not null; otherwise, object2.
   */
  public static Object nvl(Object object1, Object object2)
  { // NULL-Value-Logic
    // Returns object2 even when object2 is also null.
    return (null == object1)? object2 : object1;
  }
  
  /**
   * Returns an empty ("") string if parameter is null.
   * Returns parameter.toString() otherwise.
   * @param param Object to stringify
   * @return an empty ("") string if parameter is null.
   * Returns parameter.toString() otherwise.
   * 
   */
  public static String nvl_empty(Object param)
  { // NULL-Value-Logic
    return (null == param)? "" : param.toString();
  }
  
  /**
   * Returns the text "null" if parameter is null.
   * Returns parameter.toString() otherwise.
   * @param param Object to stringify
   * @return the text "null" if parameter is null.
   * Returns parameter.toString() otherwise.
   * 
   */
  public static String nvl_null(Object param)
  { // NULL-Value-Logic
    return (null == param)? "null" : param.toString();
  }
  
  /**
   * Returns hex encoded String for all bytes in parameter array.
   * E.g. returns "01020a" for bytes {0x01, 0x02, 0x0a}
   */
  public static String bytesToHex(byte[] bytes)
  { // Check args and return null
    // A null array gives null, while an empty array gives an empty string.
    if (null == bytes)
        return null;
    int  lenBytes = bytes.length;
    char[] ca = new char[2*lenBytes]; // 2 hex digits per byte
    int bidx = 0;
    int cidx = 0;
    // Encode bytes in bytes[] into chars in ca[]
    while(bidx < lenBytes)
    {
        byte by = bytes[bidx++];
        // The mask strips the sign extension from the shift. For example, byte 0xF0 is -16;
        // shifting right by 4 gives -1, and the mask turns that into 15 ('f').
        ca[cidx++] = toHexChar((byte)((by >> 4) & 0x0f));
        ca[cidx++] = toHexChar((byte)(by & 0x0f));
    }
    return new String(ca);
  }
  
  /**
   * Parses  hex encoded String returns bytes.
   * E.g. returns bytes {0x01, 0x02, 0x0a} for "01020a"
   */
  public static byte[] hexToBytes(String str)
  { // Check args and return null
    if (null == str)
        return null;
    int lenChars = str.length();
    // Odd-length input returns null. An invalid character throws IllegalArgumentException from
    // valueOfHexChar.
    if (lenChars % 2 == 1)
        return null;
    byte[] bytes  = new byte[lenChars/2]; // This is 2 chars per byte
    int bidx = 0;
    int cidx = 0;
    // Decode chars in str into bytes in bytes[]
    while(cidx < lenChars)
    {
        int ival = 16 * valueOfHexChar(str.charAt(cidx++));
        ival +=  valueOfHexChar(str.charAt(cidx++));
        // The value is at most 255; the cast stores 128 to 255 as negative bytes. For example,
        // "ff" becomes -1.
        bytes[bidx++] = (byte)ival;
    }
    return bytes;
  }
  
  /**
   * Converts parameter int to hex char.
   * @param i int value for 0 .. 15
   * @return the corresponding hex char value.
   * 
   * @throws IllegalArgumentException if i is not between 0 and 15 inclusive.
   * 
   */
  public static char toHexChar(int i)
  {
    if (i < 0 || i > 15)
      throw new IllegalArgumentException();
    // Output is always lowercase.
    return (char)(i < 10 ? ('0' + i) : ('a' + (i - 10)));
  }

  /**
   * Returns the value of the specified hex char.
   * @param c hex char value to convert to int.
   * @return the specified hex char value.
   * 
   * @throws IllegalArgumentException if c is not a valid char value for
   * hex values '0' to '9', 'a' to 'f' or 'A' to 'F' inclusive.
   * 
   */
  public static int valueOfHexChar(char c)
  {
    int val;
    if(c >= '0' && c <= '9')
      val = (c - '0');
    else if (c >= 'a' && c <= 'f')
      val = (c - 'a' + 10);
    else if (c >= 'A' && c <= 'F')
      val = (c - 'A' + 10);
    else
      throw new IllegalArgumentException();
    return val;
  }
  
  /**
   * @param str1 the first String object to compare.
   * @param str2 the second String object to compare.
   * @param caseSensitive determines if the comparison is case sensitive.
   * @return true: the given String objects are identical
   */
  public static boolean isEqual(String str1, String str2,
                                boolean caseSensitive)
  {
    boolean result = false;
    // Two nulls are equal. A null first argument with a non-null second one is unequal, and equals
    // or equalsIgnoreCase returns false for a null second argument.
    if ( (null == str1) && (null == str2) )
      result = true;
    else if ( null != str1 )
      result = (caseSensitive ? str1.equals(str2) : str1.equalsIgnoreCase(str2));
    return result;
  }
  
  /**
   * Special String concatenation that avoids any possible
   * "null" string appearing in result, and supports adding
   * String of second parameter with an optional separator
   * in between.
   * @param str1 the first String object to concatenate.
   * @param str2 the second String object to concatenate.
   * @param sep the separator String to insert between str1
   * and str2 objects.
   * @return the concatenated string from both given String objects.
   * 
   */
  public static String concat(String str1, String str2, String sep)
  {
    // The separator is inserted only when both strings are non-null. For example, ("a", "b", ",")
    // gives "a,b" and ("a", null, ",") gives "a". Two nulls give null.
    if (null != str1)
    {
      if (null == str2)
        return str1;
      if (null == sep)
        return str1 + str2;
      return str1 + sep + str2;
    }
    if (null != str2)
      return str2;
    return null;
  }
  
  /**
   * @param ht the Hashtable object to search.
   * @param key the key to search the ht object.
   * @param defValue the default value to return if the value
   * for the given key doesn't exist in ht.
   * @return the String object associated with key in ht
   * or defValue if the key doesn't exist in ht.
   */
  public static String getString(Hashtable ht, String key, String defValue)
  {
    if (null != ht)
    {
      Object o = ht.get(key);
      if (null != o)
        return (String)o;
    }
    return defValue;
  }
  
  /**
   * Returns integer java system property value for given key.
   * @param key the key to search in system properties object.
   * @param defValue the default value to return if the key doesn't
   * exist in system properties.
   * @return the integer java system property value for key.
   * 
   */
  public static int getIntProperty(String key, int defValue)
  {
    return str2int(System.getProperty(key,null), defValue);
  }

  /**
   * Returns boolean java system property value for given key.
   * @param key the key to search in system properties object.
   * @param defValue the default value to return if the key doesn't
   * exist in system properties.
   * @return the boolean java system property value for key.
   * 
   */
  public static boolean getBoolProperty(String key, boolean defValue)
  {
    return str2boolean(System.getProperty(key,null), defValue);
  }
  
  /**
   * Returns integer Properties object value for a given key.
   * @param props the Properties object to search.
   * @param key the key to search in props object.
   * @param defValue the default value to return if the key doesn't
   * exist in props object.
   * @return the integer property value for key.
   * 
   */
  public static int getIntProperty(Properties props, String key, int defValue)
  {
    // props must not be null.
    return str2int(props.getProperty(key,null), defValue);
  }
  
  /**
   * Returns boolean Properties object value for a given key.
   * @param props the Properties object to search.
   * @param key the key to search in props object.
   * @param defValue the default value to return if the key doesn't
   * exist in props object.
   * @return the boolean property value for key.
   * 
   */
  public static boolean getBoolProperty(Properties props, String key, boolean defValue)
  {
    return str2boolean(props.getProperty(key,null), defValue);
  }
  
  /**
   * Converts a String object into boolean value.
   * @param str the String object that holds the boolean representation
   * of a boolean. See Boolean.valueOf(String) for details.
   * @param defValue the default boolean value to return if str object
   * is null.
   * @return the boolean value or defValue if str is null.
   * 
   */
  public static boolean str2boolean(String str, boolean defValue)
  {
    boolean val = defValue; 
    if (null != str)
      val = Boolean.valueOf(str); // can return true only if str equalsIgnoreCase("true")
    return val;
  }
  
  /**
   * Converts a String into int value.
   * @param str the String object that holds a String that represents
   * an int value. See Integer.decode(String) for details.
   * @param defValue the default integer value to return if str object
   * is null or if str cannot be decoded.
   * @return the integer value or defValue if the given String value
   * cannot be decoded or is null.
   * 
   */
  public static int str2int(String str, int defValue)
  {
    int val = defValue;
    if (null != str)
    {
      try
      { // See Integer#decode for valid String prefix definitions 
        // Accepts decimal, "0x", "0X" or "#" hex, and a leading "0" for octal. For example, "010"
        // decodes to 8, not 10. Out-of-range or malformed text falls back to defValue.
        val = Integer.decode(str).intValue();
      }
      catch(NumberFormatException nfe)
      {
        // ignore value is invalid
      }
    }
    return val;
  }
  
  public static String format(String pattern, Object[] arguments)
  {
    // Single quotes in the pattern are escape characters in MessageFormat, so a literal quote must
    // be written as two quotes.
    return MessageFormat.format(pattern, arguments);
  }
  
  public static String format(String pattern, Object arg0)
  {
    return format(pattern, new Object[]{arg0});
  }
  
  public static String format(String pattern, Object arg0, Object arg1)
  {
    return format(pattern, new Object[]{arg0, arg1});
  }

  public static String format(String pattern, Object arg0, Object arg1,
                              Object arg2)
  {
    return format(pattern, new Object[]{arg0, arg1, arg2});
  }
  
  public static String format(String pattern, Object arg0, Object arg1,
                              Object arg2, Object arg3)
  {
    return format(pattern, new Object[]{arg0, arg1, arg2, arg3});
  }
  
  public static String format(String pattern, Object arg0, Object arg1,
                              Object arg2, Object arg3, Object arg4)
  {
    return format(pattern, new Object[]{arg0, arg1, arg2, arg3, arg4});
  }
  
  public static FatalException FatalException(Throwable ex, int msgCode)
  {
    // The message text is looked up from the logger by code, and the cause is kept in the
    // exception.
    String errm = logger().getMsg(msgCode);
    return new FatalException(msgCode, errm, ex);
  }
  
  public static FatalException FatalException(Throwable ex, int msgCode,
                                              String arg)
  {
    String errm = logger().getMsg(msgCode, arg);
    return new FatalException(msgCode, errm, ex);
  }
  
  public static FatalException FatalException(Throwable ex, int msgCode,
                                              String arg0, String arg1)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1);
    return new FatalException(msgCode, errm, ex);
  }
  
  public static FatalException FatalException(Throwable ex, int msgCode,
                                              String arg0, String arg1,
                                              String arg2)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1, arg2);
    return new FatalException(msgCode, errm, ex);
  }
  
  public static GatewayException GatewayException(Throwable ex, int msgCode)
  {
    String errm = logger().getMsg(msgCode);
    return new GatewayException(msgCode, errm, ex);
  }
  
  public static GatewayException GatewayException(Throwable ex, int msgCode,
                                                  String arg)
  {
    String errm = logger().getMsg(msgCode, arg);
    return new GatewayException(msgCode, errm, ex);
  }
  
  public static GatewayException GatewayException(Throwable ex, int msgCode,
                                                  String arg0, String arg1)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1);
    return new GatewayException(msgCode, errm, ex);
  }
  
  public static GatewayException GatewayException(Throwable ex, int msgCode,
                                                  String arg0, String arg1,
                                                  String arg2)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1, arg2);
    return new GatewayException(msgCode, errm, ex);
  }
  
  public static MessageException MessageException(MessageID mid, Throwable ex,
                                                  int msgCode)
  {
    String errm = logger().getMsg(msgCode);
    return new MessageException(mid, msgCode, errm, ex);
  }
  
  public static MessageException MessageException(MessageID mid, Throwable ex,
                                                  int msgCode, String arg)
  {
    String errm = logger().getMsg(msgCode, arg);
    return new MessageException(mid, msgCode, errm, ex);
  }
  
  public static MessageException MessageException(MessageID mid, Throwable ex,
                                                  int msgCode, String arg0,
                                                  String arg1)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1);
    return new MessageException(mid, msgCode, errm, ex);
  }
  
  public static MessageException MessageException(MessageID mid, Throwable ex,
                                                  int msgCode, String arg0,
                                                  String arg1, String arg2)
  {
    String errm = logger().getMsg(msgCode, arg0, arg1, arg2);
    return new MessageException(mid, msgCode, errm, ex);
  }
  
  /**
   * Returns class name reference without namespace prefix.
   * @param obj The object containing a class reference.
   * @return class name reference without namespace prefix.
   * 
   */
  public static String classNRef(Object obj)
  { // return simple name (no namespace) from class for error messages
    if (null == obj)
      return null;
    // Uses toString(), not the class name. For example, "a.b.Foo" becomes "Foo". A toString with
    // no '.' is returned whole.
    String s = obj.toString();
    int i = s.lastIndexOf('.');
    if (-1 == i)
      return s;
    return s.substring(i+1);
  }
  
  /**
   * Returns singleton instance of MgwLog.
   * @return singleton instance of MgwLog.
   * 
   */
  public static MgwLog logger()
  {
    return MgwLog.getMgwLogger();
  }
  
  /**
   * Returns a new Object instance for the given class name.
   * @param className The name of the Class to create an
   * object instance for.
   * @return Object instance of className.
   * 
   * @throws GatewayException if any error occurs while creating
   * an Object instance the className class.
   * 
   */
  public static Object getObjInstance(String className)
    throws GatewayException
  {
    try
    {
      // The class must have a public no-argument constructor, or InstantiationException or
      // IllegalAccessException is raised. Every one of these failures is reported as error 205
      // with the class name.
      return Class.forName(className).newInstance();
    }
    catch(NoClassDefFoundError e)
    {
    	throw MgwUtil.GatewayException(e, 205, className);
    }
    catch(ClassNotFoundException e)
    {
    	throw MgwUtil.GatewayException(e, 205, className);
    }
    catch(InstantiationException e)
    {
      throw MgwUtil.GatewayException(e, 205, className);
    }
    catch(IllegalAccessException e)
    {
      throw MgwUtil.GatewayException(e, 205, className);
    }
  }
  
  /**
   * @param str String to compare to the default agent name.
   * @return boolean true if str equals default agent name.
   * 
   */
  public static boolean isDefaultAgentName(String str)
  {
    // Case-sensitive comparison; a null str gives false.
    return (DEFAULT_AGENT_NAME.equals(str));
  }
  
}
