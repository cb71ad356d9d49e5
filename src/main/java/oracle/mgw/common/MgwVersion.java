package oracle.mgw.common;

/**
 * A utility class for retrieving and reporting on the Oracle Messaging
 * Gateway API software version information.
 * 
 */
public class MgwVersion
{
  private static final String m_version     = "11.2.0.1.0";
  private static final String m_fullVersion = m_version+"_20100128:0204_Production";

  /**
   * Returns the current Oracle Messaging Gateway software version.
   * @return the current software version.
   */
  public static String getVersion()
  {    
    return m_version;
  }
  
  /**
   * Returns the full Oracle Messaging Gateway software version info.
   * @return the full Messaging Gateway software version.
   */
  public static String getFullVersion()
  {    
    return m_fullVersion;
  }
  
  /**
   * Returns an array containing the current version string.
   * @return the current version string in an array.
   */
  public static String[] getAll()
  {
    return new String[]{m_fullVersion};
  }
  
  /**
   * A command line main method used to print the current version or version full info.
   * Only the first option is processed.
   * @param argv Command line options.
   */
  public static void main(String[] argv)
  {
    int exitcode = 0;
    // Only argv[0] is examined. With no arguments nothing is printed and the exit status is 0.
    if (argv.length > 0)
    {
      if (argv[0].equalsIgnoreCase("-version"))
        System.out.println(getVersion());
      else if (argv[0].equalsIgnoreCase("-fullversion"))
        System.out.println(getFullVersion());
      else
      {
        System.out.println("Unknown option: "+argv[0]);
        // An unknown option gives exit status 1.
        exitcode = 1;
      }
    }
    System.exit(exitcode);
  }

}
