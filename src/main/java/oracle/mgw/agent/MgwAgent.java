/*
 * Reads link and job definitions from a properties file and then moves messages, one per job per
 * pass, from a source link to a destination link. The constructor builds one MsgLink per link name
 * through the factory that matches its type, and then registers each job's destinations, consumer
 * and producer on those links. A job whose destination link logs and names an outbound log queue
 * gets a log set, and recover runs for it before its first pass. propagate receives, sends and
 * commits the destination before the source; on a MessageException it moves the message to the
 * job's exception queue if one is set. run loops until stop clears the volatile flag, and close
 * unregisters everything and closes the links.
 */
package oracle.mgw.agent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.TreeSet;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.LogMessage;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.aq.AQLinkParamsNFactory;
import oracle.mgw.drivers.mq.MQLinkParamsNFactory;
import oracle.mgw.drivers.rv.RVLinkParamsNFactory;

/**
 * The gateway's start: creates the links of a configuration file and propagates messages
 * for each configured job until it is stopped.
 * <pre>
 * link.&lt;LINK&gt;.type = MQ | AQ | RV
 * link.&lt;LINK&gt;.&lt;property&gt; = value
 * job.&lt;JOB&gt;.source = &lt;LINK&gt;:&lt;native name&gt;
 * job.&lt;JOB&gt;.destination = &lt;LINK&gt;:&lt;native name&gt;
 * job.&lt;JOB&gt;.exceptionQueue = &lt;native name on the source link&gt;   (optional)
 * </pre>
 */
public class MgwAgent
{
  /**
   * Facility name given to every m_logger.exception call in this class.
   */
  private static final String FACILITY = "AGENT";
  /**
   * Each link is created with room for two operation handles at once; propagate holds one on the
   * source link and one on the destination link, which is two on one link when a job uses the same
   * link for both.
   */
  private static final int MAX_HANDLES = 2;
  /**
   * Milliseconds that run sleeps after a pass in which no job moved a message.
   */
  private static final long IDLE_WAIT = 500;

  /** A propagation job: its links, destinations, consumer, producer and log set. */
  private static class Job
  {
    String   name;
    MsgLink  src;
    MsgLink  dst;
    DestData srcDest;
    DestData dstDest;
    /**
     * Null when the job has no exceptionQueue property; a failing message is then only logged and
     * stays on the source.
     */
    DestData excDest;
    String   consId;
    String   prodId;
    /**
     * Null unless the destination link reports logging support and has an outboundLogQueue; when
     * it is set, each propagation also sends a log message that carries the source message ID.
     */
    LogIdSet logSet;
  }

  private MgwLog            m_logger = MgwUtil.logger();
  /**
   * Link name to MsgLink, filled in sorted name order because names returns a TreeSet; close
   * closes the links in that order.
   */
  private LinkedHashMap     m_links = new LinkedHashMap();
  /**
   * Jobs in sorted name order; propagate visits them in this order on every pass.
   */
  private ArrayList         m_jobs = new ArrayList();
  /**
   * Volatile because stop runs on the shutdown-hook thread while run loops on the main thread.
   */
  private volatile boolean  m_running = true;

  /**
   * Creates the links and registers the jobs of the configuration.
   */
  public MgwAgent(Properties config) throws GatewayException
  {
    // For each link the prefix is stripped and values are trimmed, so link.Q1.type = MQ reaches
    // the factory as type=MQ.
    for (String name : names(config, "link."))
    {
      Properties props = new Properties();
      String prefix = "link." + name + ".";
      for (String key : config.stringPropertyNames())
      {
        if (key.startsWith(prefix))
          props.setProperty(key.substring(prefix.length()), config.getProperty(key).trim());
      }
      // The type is matched without regard to case; a missing type becomes "" and ends in error
      // 201.
      String type = props.getProperty("type", "");
      MsgLinkParamsNFactory params;
      if ("MQ".equalsIgnoreCase(type))
        params = new MQLinkParamsNFactory(name, props);
      else if ("AQ".equalsIgnoreCase(type))
        params = new AQLinkParamsNFactory(name, props);
      else if ("RV".equalsIgnoreCase(type))
        params = new RVLinkParamsNFactory(name, props);
      else
        throw MgwUtil.GatewayException(null, 201, "link " + name + ": unknown type " + type);
      // All links exist before any job is read, so registerJob can look up any declared link name.
      m_links.put(name, params.createMsgLink(MAX_HANDLES));
    }
    for (String name : names(config, "job."))
      m_jobs.add(registerJob(name, config));
  }

  /** The second elements of the keys with that prefix, e.g. LINK of link.LINK.type. */
  private static TreeSet<String> names(Properties config, String prefix)
  {
    TreeSet<String> names = new TreeSet<String>();
    for (String key : config.stringPropertyNames())
    {
      // Takes the text between the prefix and the next dot, so "job.J1.source" gives "J1",
      // "job.J1" has no second dot and is skipped, and repeated names collapse in the set.
      if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) > 0)
        names.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
    }
    return names;
  }

  private Job registerJob(String name, Properties config) throws GatewayException
  {
    Job job = new Job();
    job.name = name;
    // endpoint throws on a malformed value before any destination is registered.
    String[] src = endpoint(config, name, "source");
    String[] dst = endpoint(config, name, "destination");
    job.src = link(src[0]);
    job.dst = link(dst[0]);
    job.srcDest = job.src.registerDestination(
      new DestParams(name + "_SRC", src[1], src[0], name + "_SRC", null, null));
    job.dstDest = job.dst.registerDestination(
      new DestParams(name + "_DST", dst[1], dst[0], name + "_DST", null, null));
    job.consId = name + "_CONS";
    job.prodId = name + "_PROD";
    job.src.registerConsumer(job.consId, job.srcDest, name, null, null, false, null);
    job.dst.registerProducer(job.prodId, job.dstDest, null, null);
    // A subscription is made only when the link found the source destination to be a topic.
    if (job.srcDest.isTopic())
      job.src.subscribe(job.consId);
    String excQueue = config.getProperty("job." + name + ".exceptionQueue");
    if (null != excQueue)
      job.excDest = job.src.registerDestination(
        new DestParams(name + "_EXC", excQueue.trim(), src[0], name + "_EXC", null, null));
    // recover runs at once, so log messages left by an earlier run are settled before this job
    // propagates anything.
    if (0 != job.dst.loggingSupport()
        && null != job.dst.getLinkParamsNFactory().getOutboundLogQueue())
    {
      job.logSet = job.dst.registerLogSet(2, name, name);
      recover(job);
    }
    int count = job.src.getMsgCount(job.consId);
    // Nothing is printed when the link cannot count the waiting messages.
    if (MgwUtil.MSG_COUNT_UNKNOWN != count)
      System.out.println(name + ": " + count + " messages waiting");
    return job;
  }

  private String[] endpoint(Properties config, String job, String which)
    throws GatewayException
  {
    // The value is split at its first colon: "MQLINK:QUEUE.A" gives {"MQLINK", "QUEUE.A"}. A
    // missing property gives "" and an index of -1, and a leading colon gives 0; both end in error
    // 201.
    String value = config.getProperty("job." + job + "." + which, "").trim();
    int colon = value.indexOf(':');
    if (colon <= 0)
      throw MgwUtil.GatewayException(null, 201, "job " + job + ": " + which
                                     + " is not <LINK>:<native name>");
    return new String[] {value.substring(0, colon), value.substring(colon + 1)};
  }

  private MsgLink link(String name) throws GatewayException
  {
    MsgLink link = (MsgLink)m_links.get(name);
    if (null == link)
      throw MgwUtil.GatewayException(null, 201, "link not configured: " + name);
    return link;
  }

  /**
   * Every log message of the job names a source message that was delivered: it is removed
   * from the source and the log message consumed, in one commit on each side.
   */
  private void recover(Job job) throws GatewayException
  {
    // Log messages are received under their own log handle, and the source removals under a
    // separate source handle.
    OPHandle logOph = job.dst.startLogOperation();
    OPHandle srcOph = job.src.startOperation();
    try
    {
      Message log;
      while (null != (log = job.dst.receive(job.dst.getConsumer(job.logSet.getConsumerId(),
                                                                 logOph))))
      {
        // The raw log holds the source ID bytes that propagate wrote, and makeMessageID turns them
        // back into a MessageID. A false from removeMsg only skips the printout.
        MessageID mid = job.src.makeMessageID(((LogMessage)log).getRawLog());
        if (job.src.removeMsg(srcOph, job.consId, mid))
          System.out.println(job.name + ": " + mid.getIDAsString()
                             + " already delivered, removed from the source");
      }
      // Each handle is set to null after its commit, so the finally block rolls back only a side
      // that was not committed.
      job.src.commit(srcOph);
      srcOph = null;
      job.dst.commit(logOph);
      logOph = null;
    }
    finally
    {
      rollback(job.src, srcOph);
      rollback(job.dst, logOph);
    }
  }

  /**
   * Propagates at most one message of each job.
   *
   * @return true when a message was propagated or moved.
   */
  public boolean propagate()
  {
    // The non-short-circuit |= gives every job its turn even after an earlier job moved a message.
    boolean moved = false;
    for (int i = 0; i < m_jobs.size(); i++)
      moved |= propagate((Job)m_jobs.get(i));
    return moved;
  }

  private boolean propagate(Job job)
  {
    OPHandle srcOph = null;
    OPHandle dstOph = null;
    Message msg = null;
    try
    {
      srcOph = job.src.startOperation();
      dstOph = job.dst.startOperation();
      // A link that has no free handle returns null; the job is skipped this pass, and finally
      // rolls back whichever handle was obtained.
      if (null == srcOph || null == dstOph)
        return false;
      msg = job.src.receive(job.src.getConsumer(job.consId, srcOph));
      if (null == msg)
        return false;
      // The log message goes out under the same destination handle, so it commits or rolls back
      // together with the propagated message.
      MessageID dstMid = job.dst.send(msg, job.dst.getProducer(job.prodId, dstOph));
      if (null != job.logSet)
        job.dst.send(new LogMessage(msg.getMsgId().getIDAsBytes(), job.name),
                     job.dst.getProducer(job.logSet.getProducerId(), dstOph));
      // The destination commits before the source. If the source commit then fails, the message
      // stays on the source although it was delivered, and its log message lets recover remove it
      // on the next start.
      job.dst.commit(dstOph);
      dstOph = null;
      job.src.commit(srcOph);
      srcOph = null;
      System.out.println(job.name + ": " + msg.getMsgId().getIDAsString() + " -> "
                         + ((null == dstMid) ? "null" : dstMid.getIDAsString()));
      return true;
    }
    catch (MessageException me)
    {
      // Rolling back first puts the message back on the source, where moveToExceptionQueue takes
      // it under a new handle; the nulls keep finally from rolling back a second time.
      rollback(job.src, srcOph);
      rollback(job.dst, dstOph);
      srcOph = dstOph = null;
      // A non-null msg means the failure came after receive; otherwise the ID carried by the
      // exception is used.
      return moveToExceptionQueue(job, (null != msg) ? msg.getMsgId() : me.getMsgId(), me);
    }
    catch (GatewayException ge)
    {
      // Any other gateway error is logged, finally rolls back both handles, and the job is tried
      // again on the next pass.
      m_logger.exception(FACILITY, ge);
      return false;
    }
    finally
    {
      rollback(job.src, srcOph);
      rollback(job.dst, dstOph);
    }
  }

  private boolean moveToExceptionQueue(Job job, MessageID mid, MessageException me)
  {
    // Without an exception queue or a message ID the message stays on the source and is received
    // again on the next pass.
    if (null == job.excDest || null == mid)
    {
      m_logger.exception(FACILITY, me);
      return false;
    }
    OPHandle oph = null;
    try
    {
      oph = job.src.startOperation();
      MessageID excMid = job.src.moveToExceptionQueue(oph, job.consId, job.excDest, mid);
      job.src.commit(oph);
      oph = null;
      System.out.println(job.name + ": " + mid.getIDAsString() + " moved to exception queue "
                         + job.excDest.getDestParams().getNativeName() + " as "
                         + ((null == excMid) ? "null" : excMid.getIDAsString())
                         + " (" + me.getReason() + ")");
      return true;
    }
    catch (GatewayException ge)
    {
      m_logger.exception(FACILITY, ge);
      return false;
    }
    finally
    {
      rollback(job.src, oph);
    }
  }

  /**
   * A null handle means it was already committed or never obtained. Rollback errors are logged
   * rather than thrown, so the callers' finally blocks complete.
   */
  private void rollback(MsgLink link, OPHandle oph)
  {
    if (null == oph)
      return;
    try
    {
      link.rollback(oph);
    }
    catch (GatewayException ge)
    {
      m_logger.exception(FACILITY, ge);
    }
  }

  /**
   * Propagates until stop is called; waits a while when no job had a message.
   */
  public void run() throws InterruptedException
  {
    // The flag is checked only between passes, so run returns after the current pass once stop is
    // called.
    while (m_running)
    {
      if (!propagate())
        Thread.sleep(IDLE_WAIT);
    }
  }

  public void stop()
  {
    m_running = false;
  }

  /**
   * Unregisters the jobs and closes the links.
   */
  public void close()
  {
    // Each log set, consumer and producer is unregistered before the destinations it uses, and all
    // links are closed only after every job.
    for (int i = 0; i < m_jobs.size(); i++)
    {
      Job job = (Job)m_jobs.get(i);
      if (null != job.logSet)
        job.dst.unregisterLogSet(job.logSet);
      job.src.unregisterConsumer(job.consId);
      job.dst.unregisterProducer(job.prodId);
      job.src.unregisterDestination(job.srcDest);
      job.dst.unregisterDestination(job.dstDest);
      if (null != job.excDest)
        job.src.unregisterDestination(job.excDest);
    }
    for (Object link : m_links.values())
      ((MsgLink)link).close();
  }

  public static void main(String[] args) throws Exception
  {
    if (1 != args.length)
    {
      System.err.println("usage: MgwAgent <config file>");
      System.exit(1);
    }
    Properties config = new Properties();
    try (InputStream in = new FileInputStream(args[0]))
    {
      config.load(in);
    }
    MgwAgent agent = new MgwAgent(config);
    Thread main = Thread.currentThread();
    // On JVM shutdown the hook clears the running flag and waits up to 10 seconds for the main
    // thread to leave run and finish close.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      agent.stop();
      try
      {
        main.join(10000);
      }
      catch (InterruptedException e)
      {
        // stopping anyway
      }
    }));
    System.out.println("MgwAgent " + args[0] + ": running " + agent.m_jobs.size() + " jobs");
    agent.run();
    agent.close();
  }
}
