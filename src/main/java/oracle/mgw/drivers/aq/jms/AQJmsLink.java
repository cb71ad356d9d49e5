/*
 * Connects the gateway's link operations to an AQ queue or topic through OJMS. Registration
 * methods build JmsConsumerParams and JmsProducerParams and store them by ID in the inherited
 * caches. getConsumer and getProducer later turn those params into consumers and producers, which
 * are cached on the JmsSession handed out as an OPHandle. A caller takes a handle from
 * startOperation or startLogOperation, sends or receives through it, and ends with commit or
 * rollback; both close topic subscribers and check the session back in. Admin work (destination
 * lookup, subscribe, unsubscribe) runs on the separate admin handle under m_adminLock. The one
 * JmsConnection behind all three handle pools is made in initHandlesFactories and torn down in
 * closeResetHandlesFactories.
 */
package oracle.mgw.drivers.aq.jms;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Topic;

import oracle.jdbc.pool.OracleOCIConnectionPool;
import oracle.jms.AQjmsException;
import oracle.jms.AQjmsSession;
import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LinkWrapperException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.ConsumerParams;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.JmsConsumer;
import oracle.mgw.drivers.JmsConsumerParams;
import oracle.mgw.drivers.JmsDestData;
import oracle.mgw.drivers.JmsMessageID;
import oracle.mgw.drivers.JmsProducer;
import oracle.mgw.drivers.JmsProducerParams;
import oracle.mgw.drivers.JmsSession;
import oracle.mgw.drivers.JmsUtil;
import oracle.mgw.drivers.ProducerParams;
import oracle.mgw.drivers.aq.AQBaseLink;
import oracle.mgw.drivers.aq.AQLinkMgr;
import oracle.mgw.drivers.aq.AQLinkParamsNFactory;
import oracle.mgw.drivers.aq.AQUtil;
import oracle.mgw.drivers.aq.QTableData;
import oracle.mgw.drivers.aq.QueueData;

/**
 * Link for the AQJMS facility. The handle pools, parameter caches, locks and tracers used
 * throughout are inherited from AQBaseLink, and this class supplies the JMS-specific parameter
 * objects, sessions and exception-queue handling.
 */
public class AQJmsLink extends AQBaseLink {

    /**
     * Prefix for the method names passed to the tracers; for example CLASS_PREFIX + "send" gives
     * "AQJmsLink.send".
     */
    public static final String CLASS_PREFIX = "AQJmsLink.";
    /**
     * Passed with COMPONENT to the AQBaseLink constructor.
     */
    public static final String FACILITY = "AQJMS";
    public static final int COMPONENT = 4096;
    // JMS subscriber ID prefixes
    public static final String MSG_SUBID_PREFIX = "MGW_";
    /**
     * Log consumers and browsers on a topic get "MGL_" plus the sub-name, or plus the link name
     * when none is given (registerLogSet). Message consumers on a topic get "MGW_" plus their
     * sub-name (registerConsumer).
     */
    public static final String LOG_SUBID_PREFIX = "MGL_";

    /**
     * Extra gate for the level-4 parameter traces in send, receive, removeMsg and
     * moveToExceptionQueue; the tracer must also be at level 4 for those traces to appear.
     */
    private boolean DEBUG = true;

    /**
     * One connection shared by the message, log and admin handle pools. It is created on first use
     * in initHandlesFactories. closeResetHandlesFactories closes it and sets it back to null, so
     * the next init opens a new one.
     */
    private JmsConnection m_jmsConnection = null;

  static {
    // Linked OJMS exceptions are not printed unless the property is already set.
    String ojmsProp = "oracle.jms.printLinkedException";
    // Runs once when the class loads. The property is set only when absent, so a value already
    // given on the command line or set earlier in the JVM is kept.
    if (null == System.getProperty(ojmsProp)) {
      // property not set
      System.setProperty(ojmsProp, Boolean.FALSE.toString());
    }
  }


  /**
   * maxThreads is forwarded unchanged; COMPONENT and FACILITY identify this driver to the base
   * class.
   */
  public AQJmsLink(AQLinkMgr linkMgr, AQLinkParamsNFactory params, int maxThreads) {
    super(linkMgr, params, maxThreads, COMPONENT, FACILITY);
  }


  /**
   * Wraps the raw ID bytes in a JmsMessageID. The exit trace, at level 3, shows the ID's string
   * form.
   */
  public MessageID makeMessageID(byte[] mid) throws GatewayException {
    final String method = CLASS_PREFIX + "makeMessageID";
    MessageID id = new JmsMessageID(mid);
    m_apiTracer.methodExit(method, id.getIDAsString(), 3);
    return id;
  }


  public int loggingSupport() {
    final String method = CLASS_PREFIX + "loggingSupport";
    m_apiTracer.methodEntry(method);
    // Bit 1 is always set. Bit 2 is added only when the link params mark the log destination as a
    // topic. A topic-logged link therefore returns 3 and traces "0x3"; otherwise it returns 1 and
    // traces "0x1".
    int support = 1;
    if (aqLinkParams().isLogTopic()) support |= 2;
    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, "0x" + Integer.toHexString(support));
    }
    return support;
  }


  @Override
  public void alterLinkParams(MsgLinkParamsNFactory params) {
    final String method = CLASS_PREFIX + "alterLinkParams";
    m_apiTracer.methodEntry(method);
    // Only adds entry and exit tracing around the base implementation; the base class applies the
    // new params.
    super.alterLinkParams(params);
    m_apiTracer.methodExit(method);
  }


  @Override
  public void alterLinkParams(MsgLinkParamsNFactory newParams, int alter) {
    final String method = CLASS_PREFIX + "alterLinkParams";
    m_apiTracer.methodEntry(method);
    // Same as the one-argument overload; the alter value is passed to the base class unchanged.
    super.alterLinkParams(newParams, alter);
    m_apiTracer.methodExit(method);
  }


  // ///////////////////////////////////////
  // Methods related to logging
  // ///////////////////////////////////////

  /**
   * @param whichLog
   * @param subName
   * @param jobId
   * @throws GatewayException
   */
  public LogIdSet registerLogSet(int whichLog, String subName, String jobId)
      throws GatewayException {
    final String method = CLASS_PREFIX + "registerLogSet";
    if (m_apiTracer.isTraceEntry()) {
      m_apiTracer.methodEntry(method, new StringBuffer(150).append("whichLog=").append(
          whichLog).append(", subName=").append(subName).toString());
    }

    // Runs before the m_syncLogQ block, so any exception it raises leaves the log set cache
    // untouched and the lock is never taken.
    checkValidLink();

    LogIdSet logSet = null;
    // Lookup and registration happen under one lock. Two callers of this method asking for the
    // same setId therefore cannot both see a cache miss and both register a set.
    synchronized (m_syncLogQ) {

      // When getLogDest returns null for whichLog, nothing is registered and the method returns
      // null.
      DestData dest = getLogDest(whichLog);
      if (null != dest) {
        String setId = null;
        String baseId = null;
        String jmsSubId = null;
        // Both checks run on every call, even when the set is already cached.
        // verifyAQPayloadSupported throws unless the queue's payload type is a JMS type or
        // SYS.ANYDATA.
        verifyAQPayloadSupported(dest);
        verifyLogDestType(dest);
        // The sequence is folded into every ID below. For example, whichLog 1 with sequence 3
        // gives baseId "_src3", and with subName "A" the set ID becomes "_src3_A".
        int seq = getLogSetSequence(whichLog);

        // Construct Log set ID off of the log set sequence; the sub-name is
        // only appended if specified.
        if (1 == whichLog) {
          baseId = "_src" + seq;
        } else if (2 == whichLog) {
          baseId = "_dest" + seq;
        }
        // The JMS subscriber name is set only for a log topic; on a queue jmsSubId stays null.
        // Without a sub-name the subscriber is named after the link ("MGL_" + m_linkName), and the
        // set ID is just baseId.
        if (null == subName) {
          if (aqLinkParams().isLogTopic()) jmsSubId = LOG_SUBID_PREFIX + m_linkName;
          setId = baseId;
        } else {
          if (aqLinkParams().isLogTopic()) jmsSubId = LOG_SUBID_PREFIX + subName;
          setId = baseId + "_" + subName;
        }
        // A cached set is returned as is, so the params built below are created only on a cache
        // miss.
        logSet = logSetCache_get(setId, true);

        // Construct Log set objects for JMS dest.
        if (null == logSet) {
          // Create new LogIdSet using sequence and possible sub-name.
          String producerId = "log_producer" + baseId;
          // The producer ID above uses baseId, while the consumer and browser IDs use setId. Sets
          // "_src3_A" and "_src3_B" therefore share producer ID "log_producer_src3" but get
          // separate consumers "log_consumer_src3_A" and "log_consumer_src3_B".
          String consumerId = "log_consumer" + setId;
          String browserId = "log_browser" + setId;
          String filter = null;
          // With a jobId, the consumer and browser only see messages matching the selector JmsUtil
          // builds from it. Without a jobId the filter stays null.
          if (null != jobId) filter = JmsUtil.buildSelector_JobId(jobId);
          // The fourth argument is true here; registerProducer and the exception-queue producers
          // pass false in that position.
          JmsProducerParams producerP = new JmsProducerParams(producerId, dest, null, true, null);
          // The consumer and browser params differ only in the sixth argument: false here and true
          // for the browser, the same position registerConsumer uses for isBrowser. The seventh
          // argument is true for log sets and false for message consumers.
          JmsConsumerParams consumerP = new JmsConsumerParams(consumerId, dest, jmsSubId, filter,
              null, false, true, null);
          JmsConsumerParams browserP = new JmsConsumerParams(browserId, dest, jmsSubId, filter,
              null, true, true, null);
          // Registers the three params under setId and returns the resulting set, which later
          // calls with the same setId find in the cache.
          logSet = logSetCache_register(setId, producerP, consumerP, browserP, true);
        }

      }
    }

    // The exit trace shows "null" for setId when no log destination was found.
    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, new StringBuffer(150).append("whichLog=").append(
          whichLog).append(", subName=").append(subName).append(", setId=").append(
          null == logSet ? "null" : logSet.getId()).toString());
    }
    return logSet;
  }


  public void unregisterLogSet(LogIdSet logSet) {
    final String method = CLASS_PREFIX + "unregisterLogSet";
    if (m_apiTracer.isTraceEntry()) {
      m_apiTracer.methodEntry(method, "setId=" + logSet.getId());
    }

    // removed stays false if the link check or the cache call throws. Those exceptions are only
    // traced, so callers always get a normal return, and removed appears only in the exit trace.
    boolean removed = false;
    try {
      checkValidLink();
      removed = logSetCache_unregister(logSet, true);
    } catch (Exception e) {
      m_tracer.exception(e);
    }

    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, new StringBuffer(150).append("setId=").append(
          logSet.getId()).append(", removed=").append(removed).toString());
    }
    return;
  }


  // ///////////////////////////////////////
  // General, Informative Methods
  // ///////////////////////////////////////

  @Override
  public void close() {
    final String method = CLASS_PREFIX + "close";
    m_apiTracer.methodEntry(method);
    // Adds tracing around the base close; no driver-specific resources are released here.
    super.close();
    m_apiTracer.methodExit(method);
  }


  // ///////////////////////////////////////
  // Methods related to session/transaction
  // ///////////////////////////////////////

  public int getMsgCount(String consId) throws GatewayException {
    // consId is used only for tracing; no destination is queried.
    final String method = CLASS_PREFIX + "getMsgCount";
    if (m_apiTracer.isTraceEntry()) {
      m_apiTracer.methodEntry(method, "consId=" + consId);
    }

    // message count is not available for this driver
    int count = MgwUtil.MSG_COUNT_UNKNOWN;

    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, new StringBuffer(150).append("consId=").append(
          consId).append(", count=").append(count).toString());
    }
    return count;
  }


  // ///////////////////////////////////////
  // Methods related to destination
  // ///////////////////////////////////////
  // registerDestination - get AQ destination

  /**
   * Register destination for AQJMS driver.
   * <p>
   * Looks up the AQ queue and queue table data and returns it as AQJmsDestData after checking
   * that its payload type is supported.
   */
  public DestData registerDestination(DestParams dParams) throws GatewayException {
    final String method = CLASS_PREFIX + "registerDestination";
    String nativeName = dParams.getNativeName();
    m_apiTracer.methodEntry(method, nativeName);

    checkValidLink();

    // getAQDest returns null when the queue or its table data is not found, and that becomes an
    // error naming the native name.
    DestData aqDest = getAQDest(dParams);
    if (null == aqDest) {
      throw MgwUtil.GatewayException(null, 221, "AQ", nativeName);
    }

    // Rejects queues whose payload type is unsupported before the destination is returned to the
    // caller.
    verifyAQPayloadSupported(aqDest);

    if (m_tracer.isLevel(3)) {
      // The cast holds because getAQDest in this class always builds AQJmsDestData when it returns
      // non-null.
      m_tracer.trace(((AQJmsDestData) aqDest).toTraceString(), 3);
    }

    m_apiTracer.methodExit(method, nativeName);
    return aqDest;
  }


  public void unregisterDestination(DestData dest) {
    final String method = CLASS_PREFIX + "unregisterDestination";
    // Read before the try block for tracing. Any exception from the check or the cast below is
    // traced, not thrown.
    String nativeName = dest.getDestParams().getNativeName();
    m_apiTracer.methodEntry(method, nativeName);

    try {
      checkValidLink();
      // The cast result is discarded; the only effect here is any exception it raises, which the
      // catch traces.
      JmsUtil.castJms(dest);
    } catch (Exception e) {
      m_tracer.exception(e);
    }

    m_apiTracer.methodExit(method, nativeName);
    return;
  }


  // ///////////////////////////////////////
  // Methods related to consumers
  // ///////////////////////////////////////
  // registerConsumer - register consumer
  // alterConsumer - alter consumer parameters
  // unregisterConsumer - unregister consumer

  public void registerConsumer(String consId, DestData dest, String subName, String filter,
      String transformation, boolean isBrowser, Hashtable options) {
    final String method = CLASS_PREFIX + "registerConsumer";
    m_apiTracer.methodEntry(method, consId);

    try {
      checkValidLink();
      // The cast result is unused; a destination that cannot be cast to JMS ends in the catch
      // below, and nothing is registered.
      JmsUtil.castJms(dest);
      String jmsSubId = null;
      // A queue gets no subscriber name. On a topic, subName "X" becomes the durable name "MGW_X",
      // which subscribe and unsubscribe later reach through getSubName.
      if (dest.isTopic()) {
        // For topic, the durable subscriber name gets the message subscriber prefix.
        jmsSubId = MSG_SUBID_PREFIX + subName;
      }
      // isBrowser is passed through. The flag after it is false for message consumers and true for
      // the log consumers built in registerLogSet.
      JmsConsumerParams consP = new JmsConsumerParams(consId, dest, jmsSubId, filter,
          transformation, isBrowser, false, options);
      if (m_tracer.isLevel(3)) {
        m_tracer.trace("Register Consumer:\n" + consP.toTraceString(), 3);
      }
      // registerConsumerP returns false when the ID is taken. The exception thrown here is caught
      // just below, so a duplicate ID shows up only in the trace.
      if (!registerConsumerP(consP, false)) {
        throw MgwUtil.GatewayException(null, 201,
            "consumer ID already registered: " + consId);
      }

    } catch (Exception e) {
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, consId);
    return;
  }


  /**
   * Alter Consumer Params.
   * <p>
   * If the cache must be invalidated, all consumers for the ID are closed; otherwise minor changes
   * are applied to the cached consumers.
   */
  public void alterConsumer(String consId, String filter, String transformation, Hashtable options) {
    final String method = CLASS_PREFIX + "alterConsumer";
    m_apiTracer.methodEntry(method, consId);

    try {
      checkValidLink();
      // alterParamsCheck compares the new filter, transformation and options with the old params.
      // The branches below handle NO_CHANGE, CACHE_INVALIDATE and CACHE_CHANGE.
      JmsConsumerParams oldP = (JmsConsumerParams) getConsumerP(consId);
      int action = oldP.alterParamsCheck(filter, transformation, options);
      if (ConsumerParams.NO_CHANGE != action) {
        JmsConsumerParams newP = new JmsConsumerParams(oldP, filter, transformation, options);
        // The new params are stored before any cached consumer is touched. getConsumer builds
        // consumers from getConsumerP, so consumers made after this point use newP.
        putConsumerP(newP, true);
        if (m_tracer.isLevel(3)) {
          m_tracer.trace("Altered Consumer:\n" + newP.toTraceString(), 3);
        }
        if (ConsumerParams.CACHE_INVALIDATE == action) {
          closeAllConsumers(consId);
        } else if (ConsumerParams.CACHE_CHANGE == action) {
          // Cached consumers are kept; only the changed items are applied to them.
          alterAllConsumers(consId, newP);
        }
      }
    } catch (Exception e) {
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, consId);
    return;
  }


  public void unregisterConsumer(String consId) {
    final String method = CLASS_PREFIX + "unregisterConsumer";
    m_apiTracer.methodEntry(method, consId);

    try {
      checkValidLink();
      // Failures, including an unknown ID, are traced and swallowed.
      unregisterConsumerP(consId, false);
    } catch (Exception e) {
      m_tracer.exception(e);
    }

    m_apiTracer.methodExit(method, consId);
    return;
  }


  // ///////////////////////////////////////
  // Methods related to producers
  // ///////////////////////////////////////
  // registerProducer - register producer
  // alterProducer - alter producer parameters
  // unregisterProducer - unregister producer

  /**
   * Register Producer.
   */
  public void registerProducer(String prodId, DestData dest, String transformation,
      Hashtable options) {
    final String method = CLASS_PREFIX + "registerProducer";
    m_apiTracer.methodEntry(method, prodId);

    try {
      checkValidLink();
      JmsUtil.castJms(dest);
      // The fourth argument false marks an ordinary producer; registerLogSet passes true in that
      // position.
      JmsProducerParams prodP = new JmsProducerParams(prodId, dest, transformation, false, options);
      if (m_tracer.isLevel(3)) {
        m_tracer.trace("Register Producer:\n" + prodP.toTraceString(), 3);
      }
      // As with consumers, a duplicate ID throws inside the try and is only traced by the catch
      // below.
      if (!registerProducerP(prodP, false)) {
        throw MgwUtil.GatewayException(null, 201,
            "producer ID already registered: " + prodId);
      }
    } catch (Exception e) {
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, prodId);
    return;
  }


  /**
   * Alter Producer Params.
   * <p>
   * If the cache must be invalidated, all producers for the ID are closed; otherwise minor changes
   * are applied to the cached producers.
   */
  public void alterProducer(String prodId, String transformation, Hashtable options) {
    final String method = CLASS_PREFIX + "alterProducer";
    m_apiTracer.methodEntry(method, prodId);

    try {
      checkValidLink();
      JmsProducerParams oldP = (JmsProducerParams) getProducerP(prodId);
      // Same flow as alterConsumer: new params are stored first. Then the cached producers are
      // either closed or altered in place, depending on the action alterParamsCheck returns.
      int action = oldP.alterParamsCheck(transformation, options);
      if (ProducerParams.NO_CHANGE != action) {
        JmsProducerParams newP = new JmsProducerParams(oldP, transformation, options);
        putProducerP(newP, true);
        if (m_tracer.isLevel(3)) {
          m_tracer.trace("Altered Producer:\n" + newP.toTraceString(), 3);
        }
        if (ProducerParams.CACHE_INVALIDATE == action) {
          closeAllProducers(prodId);
        } else if (ProducerParams.CACHE_CHANGE == action) {
          alterAllProducers(prodId, newP);
        }
      }
    } catch (Exception e) {
      m_tracer.exception(e);
    }
    m_apiTracer.methodExit(method, prodId);
    return;
  }


  public void unregisterProducer(String prodId) {
    final String method = CLASS_PREFIX + "unregisterProducer";
    m_apiTracer.methodEntry(method, prodId);

    try {
      checkValidLink();
      unregisterProducerP(prodId, false);
    } catch (Exception e) {
      m_tracer.exception(e);
    }

    m_apiTracer.methodExit(method, prodId);
    return;
  }

  // /////////////////////////////////////////////////////////
  // Handle-related Methods
  // /////////////////////////////////////////////////////////

  /**
   * Start operation.
   */
  public OPHandle startOperation() throws GatewayException {
    final String method = CLASS_PREFIX + "startOperation";
    m_apiTracer.methodEntry(method);

    checkValidLink();
    OPHandle oph = null;

    // A handle is taken only when resetHandles returns true; otherwise oph stays null and the
    // caller receives null.
    if (resetHandles()) {
      oph = m_msgOphPool.getHandle();
    }
    // traceSession skips a null session, so this line also works when no handle was obtained.
    traceSession((JmsSession) oph);
    m_apiTracer.methodExit(method, m_apiTracer.isTraceExit(4) ? MgwUtil
        .nvl_null(oph) : null);
    return oph;
  }


  public OPHandle startLogOperation() throws GatewayException {
    final String method = CLASS_PREFIX + "startLogOperation";
    m_apiTracer.methodEntry(method);

    checkValidLink();
    // Unlike startOperation, the result of resetHandles is ignored and the log pool is always
    // asked for a handle. A null handle means it is already in use; it is returned as null after a
    // level-0 trace.
    resetHandles();
    OPHandle oph = m_logOphPool.getHandle();
    if (null == oph) {
      m_tracer.trace("startLogOperation: log OPHandle already in use", 0);
    }
    traceSession((JmsSession) oph);
    m_apiTracer.methodExit(method, m_apiTracer.isTraceExit(4) ? MgwUtil
        .nvl_null(oph) : null);
    return oph;
  }


  public void commit(OPHandle oph) throws GatewayException, FatalException {
    final String method = CLASS_PREFIX + "commit";
    m_apiTracer.methodEntry(method, m_apiTracer
        .isTraceExit(4) ? MgwUtil.nvl_null(oph) : null);

    // A null handle is rejected before any cast or commit, so nothing is checked in.
    if (null == oph) { throw MgwUtil.GatewayException(null, 203, "OPHandle"); }

    JmsSession session = JmsUtil.castJms(oph);
    // Commit comes first, so subscriber cleanup and check-in follow only a successful commit.
    session.commit();

    // Explicitly close transactional topic subscribers!
    if (!session.closeTopicSubscribers()) {
      // If could not close all subscribers, close session
      try {
        // When closeTopicSubscribers reports failure, the whole session is closed instead. A
        // failure while closing is only traced, so checkin still runs.
        session.close();
      } catch (GatewayException gwE) {
        m_tracer.exception(gwE);
      }
    }
    // Returns the session to its pool after the commit and subscriber cleanup.
    session.checkin(true);

    m_apiTracer.methodExit(method);
  }


  public void rollback(OPHandle oph) throws GatewayException, FatalException {
    final String method = CLASS_PREFIX + "rollback";
    m_apiTracer.methodEntry(method, m_apiTracer
        .isTraceExit(4) ? MgwUtil.nvl_null(oph) : null);

    if (null == oph) { throw MgwUtil.GatewayException(null, 203, "OPHandle"); }

    JmsSession session = JmsUtil.castJms(oph);
    // closeSession starts true, so a rollback that throws leads to closing the session in the
    // finally block. It is cleared only after rollback succeeds, and set again if the topic
    // subscribers cannot all be closed.
    boolean closeSession = true;
    try {
      session.rollback();
      closeSession = false;
    } finally {
      if (!session.closeTopicSubscribers()) {
        // If could not close all subscribers, close session
        closeSession = true;
      }
      if (closeSession) {
        try {
          session.close();
        } catch (GatewayException gwE) {
          m_tracer.exception(gwE);
        }
      }
      // Runs on every path, including when rollback throws; that exception then propagates after
      // this block.
      session.checkin(true);
    }

    m_apiTracer.methodExit(method);
  }

  // /////////////////////////////////////////////////////////
  // Message Methods
  // /////////////////////////////////////////////////////////

  public MsgConsumer getConsumer(String consId, OPHandle oph) throws GatewayException {
    final String method = CLASS_PREFIX + "getConsumer";

    m_apiTracer.methodEntry(method, consId);
    checkValidLink();

    JmsSession session = JmsUtil.castJms(oph);
    JmsConsumer consumer = null;

    // Consumers are cached per session by ID. A hit reuses the consumer and only resets its
    // browser; a miss builds one from the registered params and adds it to that session's cache.
    consumer = (JmsConsumer) session.getConsumer(consId);
    if (null == consumer) {
      JmsConsumerParams consP = (JmsConsumerParams) getConsumerP(consId);
      consumer = session.createConsumer(consP);
      session.addConsumer(consId, consumer);
    } else {
      // Need to reset browser
      consumer.resetBrowser();
    }

    m_apiTracer.methodExit(method, consId);
    return consumer;
  }


  public MsgProducer getProducer(String prodId, OPHandle oph) throws GatewayException {
    final String method = CLASS_PREFIX + "getProducer";

    m_apiTracer.methodEntry(method, prodId);
    checkValidLink();

    JmsSession session = JmsUtil.castJms(oph);
    JmsProducer producer = null;

    producer = (JmsProducer) session.getProducer(prodId);
    if (null == producer) {
      JmsProducerParams prodP = (JmsProducerParams) getProducerP(prodId);
      // Same per-session caching as getConsumer, except that a reused producer needs no reset.
      producer = session.createProducer(prodP);
      session.addProducer(prodId, producer);
    }
    m_apiTracer.methodExit(method, prodId);
    return producer;
  }


  public MessageID send(Message msg, MsgProducer pr) throws MessageException, GatewayException {
    final String method = CLASS_PREFIX + "send";
    JmsProducer jpr = JmsUtil.castJms(pr);
    String prodId = jpr.getId();

    if (m_apiTracer.isTraceEntry()) {
      m_apiTracer.methodEntry(method, "prodId=" + prodId);
    }
    // Looks up the registered params only to trace them at level 4; the send does not use them.
    if (DEBUG && m_tracer.isLevel(4)) {
      ProducerParams prodP = getProducerP(prodId);
      m_apiTracer.trace(method, trcString(prodP), 4);
    }

    MessageID msgId = null;
    try {
      // A GatewayException whose linked exception is OJMS error 108 becomes a MessageException
      // carrying the message's ID, code, reason and linked exception. Any other GatewayException
      // propagates unchanged.
      msgId = jpr.produce(msg);
    } catch (GatewayException gwE) {
      // An OJMS error 108 is rethrown as a MessageException for this message
      if (isOJMSError(gwE.getLinkedException(), 108)) {
        throw new MessageException(msg.getMsgId(), gwE.getCode(), gwE.getReason(), gwE
            .getLinkedException());
      }
      throw gwE;
    }

    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, new StringBuffer(150).append("prodId=").append(prodId)
          .append(", msgId=").append(AQUtil.trcString(msgId)).toString());
    }
    return msgId;
  }


  /**
   * @param cons
   * @throws MessageException
   * @throws GatewayException
   * @throws FatalException
   */
  public Message receive(MsgConsumer cons) throws MessageException, GatewayException,
      FatalException {
    final String method = CLASS_PREFIX + "receive";
    JmsConsumer jcons = JmsUtil.castJms(cons);
    String consId = jcons.getId();

    if (m_apiTracer.isTraceEntry()) {
      m_apiTracer.methodEntry(method, "consId=" + consId);
    }
    if (DEBUG && m_tracer.isLevel(4)) {
      ConsumerParams consP = getConsumerP(consId);
      m_apiTracer.trace(method, trcString(consP), 4);
    }

    // The timeout argument is 0L, and the result is returned as received.
    Message msg = jcons.receive(0L);

    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, new StringBuffer(150).append("consId=").append(consId)
          .append(", msgId=").append(AQUtil.trcString(msg)).toString());
    }
    return msg;
  }


  /**
   * Receive by message ID is not supported.
   * 
   * @throws MessageException
   * @throws GatewayException
   * @throws FatalException
   */
  public Message receive(MsgConsumer consumer, MessageID mid) throws MessageException,
      GatewayException, FatalException {
    // Always throws, whatever consumer or ID is passed; only the no-ID receive above is available.
    throw MgwUtil.GatewayException(null, 201,
        "receive by message ID not supported by JMS drivers");
  }


  public boolean removeMsg(OPHandle oph, String consId, MessageID mid) throws GatewayException,
      FatalException {
    final String method = CLASS_PREFIX + "removeMsg";

    if (m_apiTracer.isTraceEntry()) {
      m_apiTracer.methodEntry(method, new StringBuffer(150).append("consId=").append(consId)
          .append(", msgId=").append(AQUtil.trcString(mid)).toString());
    }

    // A null ID is rejected before any params are looked up or any consumer is created.
    if (null == mid) { throw MgwUtil.GatewayException(null, 203, "MessageID"); }

    // Removal works by receiving. A one-off consumer copies the cached params but uses a selector
    // on the message ID as its filter, so a receive through it in the operation's session takes
    // only that message.
    JmsConsumerParams cacheP = (JmsConsumerParams) getConsumerP(consId);
    String selector = JmsUtil.buildSelector_MessageID(mid);
    JmsConsumerParams consP = new JmsConsumerParams(cacheP, selector, null, null);
    if (DEBUG && m_apiTracer.isLevel(4)) {
      m_apiTracer.trace(method, trcString(consP), 4);
    }

    boolean found = false;
    JmsSession session = JmsUtil.castJms(oph);
    // Created directly rather than through getConsumer, so it is never added to the session's
    // consumer cache; it is closed in the finally block.
    JmsConsumer consumer = session.createConsumer(consP);
    try {
      // Only whether a message arrived matters; the message itself is dropped. A miss is traced at
      // level 1 and reported as false, not thrown.
      javax.jms.Message jmsMsg = consumer.jmsReceive(0L);
      if (null != jmsMsg) {
        found = true;
      }
    } finally {
      try {
        // Close failures are traced so they cannot replace the result or an exception from the
        // receive.
        consumer.close();
      } catch (Exception e) {
        m_tracer.exception(e);
      }
    }

    if (!found && m_tracer.isLevel(1)) {
      m_tracer.trace(MgwUtil.format("removeMsg: message to be removed does not exist\n"
          + "msgId: {0}, consId: {1}, queue: {2}, subName: {3}", AQUtil.trcString(mid), consId,
          consP.getDestNativeName(), MgwUtil.nvl_empty(consP.getSubName())), 1);
    }

    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, new StringBuffer(150).append("consId=").append(consId)
          .append(", msgId=").append(AQUtil.trcString(mid)).append(", found=").append(found)
          .toString());
    }
    return found;
  }


  public MessageID moveToExceptionQueue(OPHandle oph, String consId, DestData dest, MessageID mid)
      throws GatewayException, FatalException {
    final String method = CLASS_PREFIX + "moveToExceptionQueue";

    if (m_apiTracer.isTraceEntry()) {
      m_apiTracer
          .methodEntry(method, new StringBuffer(150).append("consId=").append(consId).append(
              ", msgId=").append(AQUtil.trcString(mid)).append(", excQ=").append(
              dest.getDestParams().getNativeName()).toString());
    }

    // Same null check as removeMsg, done before the source destination is looked up.
    if (null == mid) { throw MgwUtil.GatewayException(null, 203, "MessageID"); }

    JmsSession session = JmsUtil.castJms(oph);
    JmsConsumerParams cacheP = (JmsConsumerParams) getConsumerP(consId);
    DestData srcDest = cacheP.getDestination();
    // Only a queue source is accepted; a topic source throws before any consumer or producer is
    // created.
    if (srcDest.isTopic()) { throw MgwUtil.GatewayException(null, 201,
        "moveToExceptionQueue not supported for JMS Topic: " + cacheP.getDestNativeName()); }
    String selector = JmsUtil.buildSelector_MessageID(mid);
    // The same selector-on-message-ID approach as removeMsg picks out just the one message from
    // the source queue.
    JmsConsumerParams consP = new JmsConsumerParams(cacheP, selector, null, null);
    if (DEBUG && m_apiTracer.isLevel(4)) {
      m_apiTracer.trace(method, trcString(consP), 4);
    }
    // Temporary producer for the exception queue, flagged as exception message handler.
    JmsProducerParams prodP = new JmsProducerParams("temp", dest, null, false, null); // producer params
    // The flag is set before createProducer so the producer is built with it. The ID "temp" is
    // never registered in the producer cache.
    prodP.setExceptionMsgHandler(true);
    if (DEBUG && m_apiTracer.isLevel(4)) {
      m_apiTracer.trace(method, trcString(prodP), 4);
    }

    MessageID midExq = null;
    JmsConsumer consumer = null;
    JmsProducer producer = null;
    boolean found = false;
    try {
      javax.jms.Message jmsMsg = null;
      // Receive and produce use the same session oph, so taking the message from the source and
      // writing it to the exception queue are both part of the caller's operation.
      consumer = session.createConsumer(consP);
      producer = session.createProducer(prodP);
      jmsMsg = consumer.jmsReceive(0L);
      if (null != jmsMsg) {
        found = true;
        // The received JMS message itself is produced, not a gateway Message. midExq stays null
        // when no message matched, and that null is returned.
        midExq = producer.produce(jmsMsg);
      }
    } catch (MessageException me) {
      // A MessageException from produce becomes a GatewayException with code 1000 that keeps the
      // original reason and links the MessageException.
      throw MgwUtil.GatewayException(me, 1000, me.getReason());
    } finally {
      // Each of the two is closed only if it was created, and close failures are traced so they
      // cannot replace an exception already in flight.
      if (null != consumer) {
        try {
          consumer.close();
        } catch (GatewayException gwE) {
          m_tracer.exception(gwE);
        }
      }
      if (null != producer) {
        try {
          producer.close();
        } catch (GatewayException gwE) {
          m_tracer.exception(gwE);
        }
      }
    }

    if (!found && m_tracer.isLevel(1)) {
      m_tracer.trace(MgwUtil.format("moveToExceptionQueue: message to be moved does not exist\n"
          + "msgId: {0}, consId: {1}, queue: {2}, subName: {3}", AQUtil.trcString(mid), consId,
          consP.getDestNativeName(), MgwUtil.nvl_empty(consP.getSubName())), 1);
    }

    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, new StringBuffer(150).append("mid=").append(
          AQUtil.trcString(mid)).append(", excMsgId=").append(AQUtil.trcString(midExq)).toString());
    }
    return midExq;
  }


  public MessageID sendToExceptionQueue(OPHandle oph, DestData dest, Message msg)
      throws GatewayException, FatalException {
    final String method = CLASS_PREFIX + "sendToExceptionQueue";

    if (m_apiTracer.isTraceEntry()) {
      String destQueue = dest.getDestParams().getNativeName();
      m_apiTracer.methodEntry(method, new StringBuffer(150).append("msgId=").append(
          AQUtil.trcString(msg)).append(", excQ=").append(destQueue).toString());
    }
    // Same temporary-producer pattern as moveToExceptionQueue, but for a gateway Message already
    // in hand; no consumer or selector is involved.
    JmsSession session = JmsUtil.castJms(oph);
    MessageID midExq = null;

    // Temporary producer for the exception queue, flagged as exception message handler.
    JmsProducerParams prodP = new JmsProducerParams("temp", dest, null, false, null); // producer params
    prodP.setExceptionMsgHandler(true);
    JmsProducer producer = session.createProducer(prodP);
    try {
      midExq = producer.produce(msg);
    } catch (MessageException me) {
      // Keeps the MessageException's reason and passes it along as the cause.
      throw new GatewayException(1000, me.getReason(), me);
    } finally {
      try {
        producer.close();
      } catch (Exception e) {
        m_tracer.exception(e);
      }
    }

    if (m_apiTracer.isTraceExit()) {
      m_apiTracer.methodExit(method, new StringBuffer(150).append("msgId=").append(
          AQUtil.trcString(msg)).append(", excMsgId=").append(AQUtil.trcString(midExq))
          .toString());
    }
    return midExq;
  }


  // ///////////////////////////////////////////////
  // *** SUBSCRIBER METHODS ***
  // ///////////////////////////////////////////////

  public void subscribe(String consId) throws GatewayException {
    final String method = CLASS_PREFIX + "subscribe";
    m_apiTracer.methodEntry(method, consId);

    checkValidLink();

    // The consumer must already be registered; a non-topic destination throws before any lock is
    // taken or handle is used.
    JmsConsumerParams consP = (JmsConsumerParams) getConsumerP(consId);
    String topicName = consP.getDestNativeName();
    if (!consP.getDestination().isTopic()) { throw MgwUtil.GatewayException(null,
        201, topicName + " is not a topic"); }

    // startAdminOperation throws when the admin handle is already in use. Subscribe, unsubscribe
    // and getAQDest all take m_adminLock before asking for it.
    synchronized (m_adminLock) {
      JmsConsumer subscriber = null;
      JmsSession session = startAdminOperation();
      try {
        // Creating the consumer creates the durable subscriber.
        subscriber = session.createConsumer(consP);
        // Committed while the subscriber is still open. The subscriber is closed afterwards in
        // finally, and the session is always checked in, even when creation or commit throws.
        commitOph(session);
      } finally {
        if (null != subscriber) {
          try {
            subscriber.close();
          } catch (GatewayException gwE) {
            m_tracer.exception(gwE);
          }
        }
        session.checkin(true);
      }
    }

    if (m_tracer.isLevel(1)) {
      String trcm = MgwUtil.format("created durable subscriber: {0}, queue: {1}", consP
          .getSubName(), topicName);
      m_tracer.trace(trcm, 1);
    }

    m_apiTracer.methodExit(method, consId);
  }


  public void unsubscribe(String consId) throws GatewayException {
    final String method = CLASS_PREFIX + "unsubscribe";
    m_apiTracer.methodEntry(method, consId);

    checkValidLink();

    JmsConsumerParams consP = (JmsConsumerParams) getConsumerP(consId);
    String topicName = consP.getDestNativeName();
    if (!consP.getDestination().isTopic()) { throw MgwUtil.GatewayException(null,
        201, topicName + " is not a topic"); }

    synchronized (m_adminLock) {
      JmsSession session = startAdminOperation();
      try {
        // If the session does not unsubscribe, use the OJMS unsubscribe API.
        if (!session.unsubscribe(consP.getSubName())) {
          // The fallback runs only when the session's own unsubscribe returns false, in the same
          // transaction, before the commit below.
          unsubscribeOJMS(session, consP);
        }
        commitOph(session);
      } finally {
        // Returns the admin handle on every path, so a failed unsubscribe does not leave it in
        // use.
        session.checkin(true);
      }
    }

    if (m_tracer.isLevel(1)) {
      String trcm = MgwUtil.format("removed durable subscriber: {0}, queue: {1}", consP
          .getSubName(), topicName);
      m_tracer.trace(trcm, 1);
    }

    m_apiTracer.methodExit(method, consId);
  }


  /**
   * Unsubscribes durable subscriber using OJMS AQjms session interface. Disregards the DB error
   * 24035, which occurs if the subscriber does not exist.
   * 
   * @see AQBaseLink#unsubscribe(String)
   */
  private void unsubscribeOJMS(JmsSession session, JmsConsumerParams consP)
      throws GatewayException {
    final String method = CLASS_PREFIX + "unsubscribeOJMS";
    m_apiTracer.methodEntry(method, consP.getId());
    String topicName = consP.getDestNativeName();
    String subName = consP.getSubName();
    JmsDestData jdestD = (JmsDestData) consP.getDestination();
    AQjmsSession ojmsSess = (AQjmsSession) session.getJmsSession();
    // The OJMS unsubscribe call needs a Topic object, so one is obtained from the destination data
    // for this OJMS session and its session type.
    Topic topic = (Topic) jdestD.getJmsDestination(ojmsSess, session.getSessionType());
    String trcm;
    try {
      ojmsSess.unsubscribe(topic, subName);
      trcm = MgwUtil.format("OJMS unsubscribe removed subscriber {0} on topic {1}", subName, topicName);
      m_tracer.trace(trcm, 1);
    } catch (javax.jms.JMSException jmsE) {
      boolean ignore = false;
      Exception lex = jmsE.getLinkedException();
      // Check if unsubscribe failed to find subscriber ID
      if (null != lex && lex instanceof SQLException) {
        int errCode = ((SQLException) lex).getErrorCode();
        if (24035 == errCode) {
          trcm = MgwUtil.format("OJMS subscriber {0} does not exist on topic {1}", subName, topicName);
          m_tracer.trace(trcm, 1);
          ignore = true;
        }
      }
      // any other error is rethrown
      if (!ignore) {
        // Any other JMS failure is wrapped with code 1007 and the subscriber name.
        throw MgwUtil.GatewayException(jmsE, 1007, subName);
      }
    }
    m_apiTracer.methodExit(method, consP.getId());

  }


  /**
   * Only entry and exit tracing; nothing else is done for this driver.
   */
  public void updateSub(String consId) throws GatewayException {
    final String method = CLASS_PREFIX + "updateSub";
    m_apiTracer.methodEntry(method, consId);

    m_apiTracer.methodExit(method, consId);
  }


  /**
   * JMS Handle Event.
   * <p>
   * Currently only default processing is done here.
   */
  @Override
  public void handleEvent(Event event) {
    final String method = CLASS_PREFIX + "handleEvent";

    if (m_apiTracer.isTraceEntry()) {
      m_apiTracer.methodEntry(method, event.trcString());
    }

    // All event handling is left to the base class.
    super.handleEvent(event);

    m_apiTracer.methodExit(method);
  }

  // //////////////////////////////////////////////////////////
  // Helper Methods
  // //////////////////////////////////////////////////////////

  @Override
  protected void initHandlesFactories() throws GatewayException {
    final String method = CLASS_PREFIX + "initHandlesFactories";
    // The entry event ties the traces below to this call.
    final int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry(method, null, 3);

    m_apiTracer.trace(method, "request OCI conn pool", 3, event);

    // The OCI pool may be null; the connection factory is then created without it.
    OracleOCIConnectionPool ociPool = requestOCIPool();

    // Connection-related
    if (null == m_jmsConnection) {
      // A non-null m_jmsConnection is reused rather than replaced; only closeResetHandlesFactories
      // sets it back to null.
      m_apiTracer.trace(method, "initialize AQJmsConnectionFactory: use ociPool? "
          + (null != ociPool), 3, event);
      AQJmsConnectionFactory jmsConnFactory = new AQJmsConnectionFactory(aqLinkParams(), ociPool,
          m_tracer);
      m_jmsConnection = jmsConnFactory.createConnection();
    } else {
      m_apiTracer.trace(method, "AQJmsConnectionFactory is already non-NULL", 1);
    }
    // Catches a factory that returned null, so the pools below are never given a null connection.
    if (null == m_jmsConnection) { throw MgwUtil.GatewayException(null,
        201, "JmsConnection is NULL"); }

    // OPHandles - session-related
    m_apiTracer.trace(method, "assign OPHandle factories to pools", 3, event);
    // The same JmsConnection is installed as the handle factory of the message, log and admin
    // pools.
    m_msgOphPool.setOPHandleFactory(m_jmsConnection, true);
    m_logOphPool.setOPHandleFactory(m_jmsConnection, true);
    m_adminOphPool.setOPHandleFactory(m_jmsConnection, true);

    m_apiTracer.methodExit(method, null, 3);
  }


  @Override
  protected void closeResetHandlesFactories() {
    final String method = CLASS_PREFIX + "closeResetHandlesFactories";
    final int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry(method, null, 3);

    // Close pooled sessions, reset factories, close JMS connection, release pool
    m_apiTracer.trace(method, "close pooled OPHandles", 3, event);
    // Each pool's handles are destroyed and its factory reset before the connection they came from
    // is closed; each pool is skipped when null.
    if (null != m_msgOphPool) {
      m_msgOphPool.destroyHandles();
      m_msgOphPool.setOPHandleFactory(null, false);
    }
    if (null != m_logOphPool) {
      m_logOphPool.destroyHandles();
      m_logOphPool.setOPHandleFactory(null, false);
    }
    if (null != m_adminOphPool) {
      m_adminOphPool.destroyHandles();
      m_adminOphPool.setOPHandleFactory(null, false);
    }

    if (null != m_jmsConnection) {
      m_apiTracer.trace(method, "close JmsConnection", 3, event);
      try {
        // A close failure is only traced, and the field is set to null either way, so the next
        // initHandlesFactories creates a new connection.
        m_jmsConnection.close();
      } catch (GatewayException gwE) {
        m_tracer.exception(gwE);
      }
      m_jmsConnection = null;
    }

    m_apiTracer.trace(method, "release OCI conn pool", 3, event);
    // The OCI pool is released last, after everything that may have used it is closed.
    releaseOCIPool();
    m_apiTracer.methodExit(method, null, 3);
  }


  @Override
  protected void alterCachedConsumer(MsgConsumer cons, ConsumerParams newParams)
      throws GatewayException {
    // A null consumer is skipped. The casts rely on this link creating only JmsConsumer objects
    // and JmsConsumerParams.
    if (null != cons) {
      ((JmsConsumer) cons).alter((JmsConsumerParams) newParams);
    }
  }


  @Override
  protected void alterCachedProducer(MsgProducer prod, ProducerParams newParams)
      throws GatewayException {
    // Producer counterpart of alterCachedConsumer: null is skipped, and the change is applied in
    // place to the open producer.
    if (null != prod) {
      ((JmsProducer) prod).alter((JmsProducerParams) newParams);
    }
  }


  private JmsSession startAdminOperation() throws GatewayException {
    final String method = CLASS_PREFIX + "startAdminOperation";
    m_apiTracer.methodEntry(method, null, 3);

    // Unlike startOperation, a missing handle is an error here, and the result of resetHandles
    // does not matter.
    JmsSession session = null;
    // doesn't matter whether or not handles were reset
    resetHandles();
    session = (JmsSession) m_adminOphPool.getHandle();
    if (null == session) {
      m_apiTracer.methodExit(method, "null handle!", 3);
      // The exit is traced before throwing so the trace shows the failed entry closed.
      throw MgwUtil.GatewayException(null, 201,
          "startAdminOperation: admin OPHandle already in use; link: " + m_linkName);
    }
    traceSession(session);

    m_apiTracer.methodExit(method, null, 3);
    return session;
  }


  /**
   * Get AQ Destination.
   * <p>
   * Return parsed AQ destination metadata as AQJmsDestData object, or null if the queue data is
   * not found.
   * 
   * @param dParams : destination parameters
   * 
   * @return : AQJmsDestData
   * 
   * @throws GatewayException
   */
  @Override
  protected DestData getAQDest(DestParams dParams) throws GatewayException {
    final String method = CLASS_PREFIX + "getAQDest";
    // Checked before the entry trace, so a null dParams throws without entry or exit tracing.
    if (null == dParams) { throw MgwUtil.GatewayException(null, 203,
        "DestParams"); }
    AQJmsDestData destD = null;
    String nativeName = dParams.getNativeName();
    m_apiTracer.methodEntry(method, nativeName, 3);

    // The admin handle is used to reach the database connection behind the OJMS session, and the
    // lock keeps other admin work off that handle meanwhile.
    synchronized (m_adminLock) {
      JmsSession session = startAdminOperation();
      try {
        AQjmsSession jmsSess = (AQjmsSession) session.getJmsSession();
        Connection conn = jmsSess.getDBConnection();
        // oa[0] holds the QueueData and oa[1] the QTableData. A null array leaves destD null, and
        // registerDestination turns that into an error.
        Object[] oa = retrieveQueueNTableData(conn, nativeName);
        if (null != oa) {
          QueueData qData = (QueueData) oa[0];
          QTableData qtData = (QTableData) oa[1];
          // Built from the queue's own name, owner and table, plus the table's payload type and
          // multiple-consumers flag.
          destD = new AQJmsDestData(dParams, this, qData.getQueueName(), qData.getOwner(), qData
              .getQueueTable(), qtData.getPayloadObjectType(), true,
              qtData.isMultipleConsumers(), m_tracer);
        }
      } catch (javax.jms.JMSException jmsE) {
        // The JMS error code is passed as the message argument of the wrapping exception.
        throw MgwUtil.GatewayException(jmsE, 1000, jmsE.getErrorCode());
      } finally {
        // The session is checked in and the exit traced on every path, before m_adminLock is
        // released.
        session.checkin(true);
        m_apiTracer.methodExit(method, nativeName, 3);
      }
    }
    return destD;
  }


  /**
   * Verify AQ Payload Supported.
   * <p>
   * Used when registering the AQ destination.
   * 
   * @param dest : DestData
   * @throws GatewayException
   */
  private void verifyAQPayloadSupported(DestData dest) throws GatewayException {
    // The cast assumes the destination came from getAQDest in this class.
    AQJmsDestData jdest = (AQJmsDestData) dest;
    String payloadType = jdest.getPayloadType();
    if (!isAQPayloadSupported(payloadType)) { throw MgwUtil.GatewayException(null,
        720, payloadType, jdest.getDestParams().getNativeName()); }
  }


  /**
   * Is AQ Payload Supported.
   * <p>
   * The JMS payload types and SYS.ANYDATA are supported.
   */
  private boolean isAQPayloadSupported(String payloadType) {
    final String method = CLASS_PREFIX + "isAQPayloadSupported";
    boolean supported = false;
    if (null != payloadType) {
      // Comparison ignores case, so "sys.anydata" passes like "SYS.ANYDATA". A null type stays
      // unsupported.
      supported = payloadType.equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE")
          || payloadType.equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")
          || payloadType.equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")
          || payloadType.equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")
          || payloadType.equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")
          || payloadType.equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")
          || payloadType.equalsIgnoreCase("SYS.ANYDATA");
    }
    if (m_apiTracer.isLevel(3)) {
      m_apiTracer.trace(method, new StringBuffer(150).append("payload=").append(
          MgwUtil.nvl_empty(payloadType)).append(", supported=").append(supported).toString(),
          3);
    }
    return supported;
  }


  /**
   * Is OJMS Error.
   * <p>
   * Returns true if the Throwable, or the exception wrapped by a LinkWrapperException, is an
   * AQjmsException with the specified error number.
   * 
   * @param th : translated exception Throwable
   * @param errorCode : error code of interest
   */
  private boolean isOJMSError(Throwable th, int errorCode) {
    // Only one level of LinkWrapperException is unwrapped. A wrapper around an AQjmsException
    // numbered 108 yields true for errorCode 108, while any other type yields false.
    boolean ret = false;
    if (null != th) {
      if (th instanceof LinkWrapperException) {
        th = ((LinkWrapperException) th).getWrappedException();
      }
      if (th instanceof AQjmsException) {
        ret = ((AQjmsException) th).getErrorNumber() == errorCode;
      }
    }
    return ret;
  }


  /**
   * For debugging.
   * 
   * @param mgwSession
   */
  private void traceSession(JmsSession mgwSession) {
    final String method = CLASS_PREFIX + "traceSession";

    // A null session is skipped. A failure to get the connection is only traced; conn then stays
    // null, and the level-3 trace prints it through nvl_empty.
    if (mgwSession != null) {
      AQjmsSession jmsSession = (AQjmsSession) mgwSession.getJmsSession();
      Connection conn = null;
      try {
        conn = jmsSession.getDBConnection();
      } catch (JMSException jmse) {
        m_tracer.exception(jmse);
      }
      if (m_apiTracer.isLevel(3)) {
        m_apiTracer.trace(method, new StringBuffer(150).append("\n mgwSession=").append(
            MgwUtil.nvl_empty(mgwSession)).append("\n jmsSession=").append(
            MgwUtil.nvl_empty(jmsSession)).append("\n jdbcConnection=").append(
            MgwUtil.nvl_empty(conn)).toString(), 3);
      }
    }
  }
}
