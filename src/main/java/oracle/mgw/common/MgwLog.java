package oracle.mgw.common;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * The gateway's log: message texts from the message catalog (MgwLog.properties beside this
 * class), logging and tracing to standard error. The trace level of a component is the
 * system property oracle.mgw.trace_level.&lt;component&gt;, else oracle.mgw.trace_level
 * (default 0): 1 and above is TRACE_LITE, 2 and above TRACE_HIGH.
 */
public class MgwLog
{
  public static final String TRACE_LEVEL_PROP = "oracle.mgw.trace_level";

  /**
   * A single logger. The catalog is read once, when the class loads.
   */
  private static final MgwLog c_logger = new MgwLog();

  private Properties m_catalog = new Properties();

  private MgwLog()
  {
    // A missing catalog leaves it empty, and getMsg then returns "message <code>".
    try (InputStream in = MgwLog.class.getResourceAsStream("MgwLog.properties"))
    {
      if (null != in)
        m_catalog.load(in);
    }
    catch (IOException e)
    {
      System.err.println("MgwLog: message catalog not read: " + e);
    }
  }

  public static MgwLog getMgwLogger()
  {
    return c_logger;
  }

  /**
   * Returns the text of a message code with its arguments filled in.
   */
  public String getMsg(int code, Object... args)
  {
    String pattern = m_catalog.getProperty(String.valueOf(code));
    if (null == pattern)
      return "message " + code;
    // The arguments fill the catalog pattern of the code.
    return MgwUtil.format(pattern, args);
  }

  public void log(String facility, String msg)
  {
    System.err.println(new Timestamp(System.currentTimeMillis()) + " " + facility + ": " + msg);
  }

  public void logMsg(String facility, int code, Object... args)
  {
    log(facility, "MGW-" + code + ": " + getMsg(code, args));
  }

  public void logMsgEx(String facility, int code, String arg, Throwable ex)
  {
    // The message is logged first, then the exception and its linked throwable.
    logMsg(facility, code, arg);
    exception(facility, ex);
  }

  /**
   * Logs an exception and, for a gateway exception, its linked throwable.
   */
  public void exception(String facility, Throwable ex)
  {
    log(facility, String.valueOf(ex));
    // The linked throwable is logged separately because the exception's own text does not show it.
    if (ex instanceof GatewayException && null != ((GatewayException)ex).getLinkedException())
      log(facility, "  linked: " + ((GatewayException)ex).getLinkedException());
  }

  public void trace(String facility, String msg, int level, int component)
  {
    // The level is read on every call, so a changed system property takes effect at once.
    if (traceLevel(component) >= level)
      log(facility, msg);
  }

  public int traceLevel(int component)
  {
    // The component property overrides the global one. E.g. trace_level=1 and trace_level.3=4 give
    // component 3 level 4 and all others level 1.
    return MgwUtil.getIntProperty(TRACE_LEVEL_PROP + "." + component,
                                  MgwUtil.getIntProperty(TRACE_LEVEL_PROP, 0));
  }

  public boolean isTRACE_LITE(int component)
  {
    return traceLevel(component) >= 1;
  }

  public boolean isTRACE_HIGH(int component)
  {
    return traceLevel(component) >= 2;
  }
}
