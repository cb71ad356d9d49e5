/*
 * Adds method-level tracing on top of Trace. Entry and exit lines are prefixed with the method
 * name and printed only when the component's trace level reaches the given level, which is
 * METHOD_LEVEL unless one is passed. An event counter shared by every instance tags the traces
 * that belong to one call.
 */
package oracle.mgw.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Traces method entries and exits of a link (level 4 unless given), and traces tagged with
 * an event number that ties together the traces of one call.
 */
public class MethodTrace extends Trace
{
  public static final int METHOD_LEVEL = 4;

  /**
   * Static and atomic, so event numbers are unique across all tracers and threads and start at 1.
   */
  private static final AtomicInteger c_event = new AtomicInteger();

  public MethodTrace(int component, String facility)
  {
    super(component, facility);
  }

  public boolean isTraceEntry()
  {
    return isLevel(METHOD_LEVEL);
  }

  public boolean isTraceExit()
  {
    return isLevel(METHOD_LEVEL);
  }

  public boolean isTraceExit(int level)
  {
    return isLevel(level);
  }

  /**
   * Returns a new event number.
   */
  public int getEntryEvent()
  {
    return c_event.incrementAndGet();
  }

  public void methodEntry(String method)
  {
    methodEntry(method, null, METHOD_LEVEL);
  }

  public void methodEntry(String method, String info)
  {
    methodEntry(method, info, METHOD_LEVEL);
  }

  public void methodEntry(String method, String info, int level)
  {
    // methodEntry("send", "id=7") traces "send: entry id=7"; a null info gives "send: entry".
    trace(method, "entry" + ((null == info) ? "" : " " + info), level);
  }

  public void methodExit(String method)
  {
    methodExit(method, null, METHOD_LEVEL);
  }

  public void methodExit(String method, String info)
  {
    methodExit(method, info, METHOD_LEVEL);
  }

  public void methodExit(String method, String info, int level)
  {
    trace(method, "exit" + ((null == info) ? "" : " " + info), level);
  }

  public void trace(String method, String msg, int level)
  {
    trace(method + ": " + msg, level);
  }

  public void trace(String method, String msg, int level, int event)
  {
    // With event 12 the line reads "receive [12]: msg", so traces of one call can be matched by
    // number.
    trace(method + " [" + event + "]: " + msg, level);
  }
}
