package oracle.mgw.drivers;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.Event;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.MethodTrace;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.common.Trace;

/**
 * The base of the links whose operation handles come from pools: a message pool of
 * maxHandles handles, and a log and an admin pool of one handle each. It keeps the
 * registered consumer and producer parameters and the log sets of the link.
 */
public abstract class BaseLink implements MsgLink
{
  /**
   * Replaced by alterLinkParams under m_syncLogQ, together with the cached log destinations.
   */
  protected MsgLinkParamsNFactory m_linkParams;
  protected String                m_linkName;
  protected Trace                 m_tracer;
  protected MethodTrace           m_apiTracer;
  protected MgwLog                m_logger = MgwUtil.logger();
  protected final Object          m_adminLock = new Object();
  protected final Object          m_syncLogQ = new Object();
  protected OPHandlePool          m_msgOphPool;
  protected OPHandlePool          m_logOphPool;
  protected OPHandlePool          m_adminOphPool;

  private String    m_facility;
  /**
   * Only markLinkInvalid changes this, and only to false, so a closed link never becomes valid
   * again.
   */
  private boolean   m_isValid = true;
  /** False until the handle factories are made for the current configuration. */
  private boolean   m_handlesReady = false;
  private Hashtable m_consumerP = new Hashtable();
  private Hashtable m_producerP = new Hashtable();
  private Hashtable m_logSets = new Hashtable();
  /**
   * Holds the number of users of each cached log set, by set ID. It is put and removed together
   * with the entry in m_logSets, so it is at least 1 while the set is cached.
   */
  private Hashtable m_logSetRefs = new Hashtable();
  /** Log destinations and log set sequences, indexed by whichLog (1 inbound, 2 outbound). */
  private DestData[] m_logDests = new DestData[3];
  /**
   * Index 0 is unused. An entry goes up by one each time getLogDest makes that destination, so a
   * caller holding an older value can tell the destination was made anew.
   */
  private int[]      m_logSeq = new int[3];

  /**
   * @param passivate whether the link's messages may be passivated; no link reads it here.
   */
  protected BaseLink(MsgLinkParamsNFactory params, int maxHandles, boolean passivate,
                     int component, String facility)
  {
    m_linkParams   = params;
    m_linkName     = params.getName();
    m_facility     = facility;
    m_tracer       = new Trace(component, facility);
    m_apiTracer    = new MethodTrace(component, facility);
    m_msgOphPool   = new OPHandlePool(maxHandles);
    // The log and admin pools hold one handle each, so their users take turns at it.
    m_logOphPool   = new OPHandlePool(1);
    m_adminOphPool = new OPHandlePool(1);
  }

  /** Makes the handle factories of the three pools for the current parameters. */
  protected abstract void initHandlesFactories() throws GatewayException;

  /** Closes the pooled handles and takes the factories from the pools. */
  protected abstract void closeResetHandlesFactories();

  /** Returns the DestData of a log queue. */
  protected abstract DestData getLogQDest(String qname) throws GatewayException;

  protected abstract void alterCachedConsumer(MsgConsumer cons, ConsumerParams newParams)
    throws GatewayException;

  protected abstract void alterCachedProducer(MsgProducer prod, ProducerParams newParams)
    throws GatewayException;

  public MsgLinkParamsNFactory getLinkParamsNFactory()
  {
    return m_linkParams;
  }

  public void checkValidLink() throws GatewayException
  {
    if (!m_isValid)
      throw MgwUtil.GatewayException(null, 201, "link " + m_linkName + " is not valid");
  }

  public boolean isValidLink()
  {
    return m_isValid;
  }

  public void markLinkInvalid()
  {
    m_isValid = false;
  }

  /**
   * Makes the handle factories on first use and again after the configuration changed.
   *
   * @return false when no handle can be had.
   */
  protected synchronized boolean resetHandles()
  {
    if (!m_handlesReady)
    {
      // Releases the handles and factories of the previous configuration before the new ones are
      // made.
      closeResetHandlesFactories();
      try
      {
        initHandlesFactories();
        // Set only when every factory was made. A failure leaves it false, so the next call tries
        // again.
        m_handlesReady = true;
      }
      catch (GatewayException e)
      {
        m_logger.exception(m_facility, e);
        // The three pools are all given the cause of the failure.
        m_msgOphPool.setConnectError(e);
        m_logOphPool.setConnectError(e);
        m_adminOphPool.setConnectError(e);
      }
    }
    return m_handlesReady;
  }

  /**
   * Commits a pooled handle without checking it in.
   */
  protected void commitOph(OPHandle oph) throws GatewayException
  {
    ((PooledOPHandle)oph).commit();
  }

  public void alterLinkParams(MsgLinkParamsNFactory params)
  {
    // A nonzero alter, so the connections are made anew from the new parameters.
    alterLinkParams(params, 1);
  }

  /**
   * Sets new parameters; when alter is not 0 the connections are made anew from them at
   * the next use.
   */
  public void alterLinkParams(MsgLinkParamsNFactory params, int alter)
  {
    synchronized (m_syncLogQ)
    {
      // Done under m_syncLogQ, the lock getLogDest is called under, so a log destination is never
      // made from a mix of old and new parameters.
      m_linkParams = params;
      // Clearing the cache makes getLogDest build each log destination again from the new queue
      // names and raise its sequence.
      m_logDests = new DestData[3];
    }
    if (0 != alter)
    {
      // Uses the same lock as resetHandles, so a reset still running with the old parameters
      // cannot set the flag back to true afterwards.
      synchronized (this)
      {
        m_handlesReady = false;
      }
    }
  }

  public void close()
  {
    // Marked invalid first, so checkValidLink fails while the handles are being closed.
    markLinkInvalid();
    synchronized (this)
    {
      closeResetHandlesFactories();
      // Cleared so that a later resetHandles makes the factories again.
      m_handlesReady = false;
    }
  }

  public void handleEvent(Event event)
  {
    if (m_tracer.isLevel(1))
      m_tracer.trace("handleEvent: " + event.trcString(), 1);
  }

  // ----- consumer and producer parameters

  /**
   * Adds consumer parameters; an existing entry is kept unless replace is true.
   *
   * @return false when the ID was registered and is kept.
   */
  protected boolean registerConsumerP(ConsumerParams params, boolean replace)
  {
    synchronized (m_consumerP)
    {
      // The check and the put share one lock, so two callers registering the same ID cannot both
      // succeed when replace is false.
      if (!replace && m_consumerP.containsKey(params.getId()))
        return false;
      m_consumerP.put(params.getId(), params);
      return true;
    }
  }

  protected void putConsumerP(ConsumerParams params, boolean replace)
  {
    registerConsumerP(params, replace);
  }

  protected ConsumerParams getConsumerP(String consId) throws GatewayException
  {
    // Hashtable.get throws on a null key, so a null ID is reported as not registered instead.
    ConsumerParams params = (null == consId) ? null : (ConsumerParams)m_consumerP.get(consId);
    if (null == params)
      throw MgwUtil.GatewayException(null, 201, "consumer ID not registered: " + consId);
    return params;
  }

  /**
   * Removes consumer parameters and, unless the link is closing, the consumers cached
   * under the ID.
   */
  protected void unregisterConsumerP(String consId, boolean linkClosing)
  {
    // An unknown ID is only logged; the cached consumers under it are still closed.
    if (null == m_consumerP.remove(consId))
      m_tracer.log("consumer ID not registered: " + consId);
    // While the link is closing, the consumers are left to be closed with the handles.
    if (!linkClosing)
      closeAllConsumers(consId);
  }

  protected boolean registerProducerP(ProducerParams params, boolean replace)
  {
    synchronized (m_producerP)
    {
      if (!replace && m_producerP.containsKey(params.getId()))
        return false;
      m_producerP.put(params.getId(), params);
      return true;
    }
  }

  protected void putProducerP(ProducerParams params, boolean replace)
  {
    registerProducerP(params, replace);
  }

  protected ProducerParams getProducerP(String prodId) throws GatewayException
  {
    ProducerParams params = (null == prodId) ? null : (ProducerParams)m_producerP.get(prodId);
    if (null == params)
      throw MgwUtil.GatewayException(null, 201, "producer ID not registered: " + prodId);
    return params;
  }

  protected void unregisterProducerP(String prodId, boolean linkClosing)
  {
    if (null == m_producerP.remove(prodId))
      m_tracer.log("producer ID not registered: " + prodId);
    if (!linkClosing)
      closeAllProducers(prodId);
  }

  /** What is done to each pooled handle. */
  private interface HandleAction
  {
    void run(PooledOPHandle oph) throws GatewayException;
  }

  /**
   * Does the action to every handle of the three pools, free and in use; a failure is
   * traced and the other handles go on.
   */
  private void forAllHandles(HandleAction action)
  {
    OPHandlePool[] pools = {m_msgOphPool, m_logOphPool, m_adminOphPool};
    for (int p = 0; p < pools.length; p++)
    {
      PooledOPHandle[] handles = pools[p].getHandles();
      for (int i = 0; i < handles.length; i++)
      {
        try
        {
          // A failing handle does not stop the action on the rest; see forAllHandles.
          action.run(handles[i]);
        }
        catch (GatewayException e)
        {
          m_tracer.exception(e);
        }
      }
    }
  }

  /** Closes the consumers cached under the ID in all pooled handles. */
  protected void closeAllConsumers(String consId)
  {
    forAllHandles(oph -> oph.closeConsumer(consId));
  }

  /** Gives the new parameters to the consumers cached under the ID in all pooled handles. */
  protected void alterAllConsumers(String consId, ConsumerParams newParams)
  {
    forAllHandles(oph -> alterCachedConsumer(oph.getConsumer(consId), newParams));
  }

  protected void closeAllProducers(String prodId)
  {
    forAllHandles(oph -> oph.closeProducer(prodId));
  }

  protected void alterAllProducers(String prodId, ProducerParams newParams)
  {
    forAllHandles(oph -> alterCachedProducer(oph.getProducer(prodId), newParams));
  }

  protected String trcString(ConsumerParams params)
  {
    return (null == params) ? "null" : params.toTraceString();
  }

  protected String trcString(ProducerParams params)
  {
    return (null == params) ? "null" : params.toTraceString();
  }

  // ----- logging

  /**
   * Returns the DestData of the inbound (1) or outbound (2) log queue of the link, or null
   * when that log queue is not configured. Call it holding m_syncLogQ.
   */
  protected DestData getLogDest(int whichLog) throws GatewayException
  {
    // Any other whichLog returns null without touching the cache.
    if (1 != whichLog && 2 != whichLog)
      return null;
    if (null == m_logDests[whichLog])
    {
      String qname = (1 == whichLog) ? m_linkParams.getInboundLogQueue()
                                     : m_linkParams.getOutboundLogQueue();
      // With no queue configured, the entry stays null and the sequence is unchanged, so the name
      // is looked up again on the next call.
      if (null != qname)
      {
        m_logDests[whichLog] = getLogQDest(qname);
        // For example, the first destination after start gives 1, and the one made after
        // alterLinkParams gives 2.
        m_logSeq[whichLog]++;
      }
    }
    return m_logDests[whichLog];
  }

  /**
   * The sequence of the log's destination: it changes each time the destination is made.
   */
  protected int getLogSetSequence(int whichLog)
  {
    // whichLog must be 0, 1 or 2 here. Other values throw ArrayIndexOutOfBoundsException.
    return m_logSeq[whichLog];
  }

  /**
   * Returns the cached log set of that ID or null; addRef counts one more user of it.
   */
  protected LogIdSet logSetCache_get(String setId, boolean addRef)
  {
    LogIdSet logSet = (LogIdSet)m_logSets.get(setId);
    if (null != logSet && addRef)
      m_logSetRefs.put(setId, (Integer)m_logSetRefs.get(setId) + 1);
    return logSet;
  }

  /**
   * Caches a new log set with one user; registerParams registers its producer, consumer
   * and browser parameters on the link.
   */
  protected LogIdSet logSetCache_register(String setId, ProducerParams prodP,
                                          ConsumerParams consP, ConsumerParams browserP,
                                          boolean registerParams)
  {
    if (registerParams)
    {
      // These replace any parameters already registered under the same IDs.
      registerProducerP(prodP, true);
      registerConsumerP(consP, true);
      registerConsumerP(browserP, true);
    }
    LogIdSet logSet = new LogIdSet(setId, prodP.getId(), consP.getId(), browserP.getId());
    m_logSets.put(setId, logSet);
    // Registering a set ID again replaces the set and starts its count at 1 again.
    m_logSetRefs.put(setId, 1);
    return logSet;
  }

  /**
   * Counts one user less of the log set; the last one removes it from the cache and, with
   * unregisterParams, its consumer and browser parameters.
   *
   * @return true when the set was removed.
   */
  protected boolean logSetCache_unregister(LogIdSet logSet, boolean unregisterParams)
  {
    synchronized (m_syncLogQ)
    {
      Integer refs = (Integer)m_logSetRefs.get(logSet.getId());
      if (null == refs)
        return false;
      if (refs > 1)
      {
        // For example, a set with 3 users keeps its entry and is left with 2.
        m_logSetRefs.put(logSet.getId(), refs - 1);
        return false;
      }
      m_logSetRefs.remove(logSet.getId());
      m_logSets.remove(logSet.getId());
      if (unregisterParams)
      {
        // The producer parameters of the set stay registered.
        unregisterConsumerP(logSet.getConsumerId(), false);
        unregisterConsumerP(logSet.getBrowserId(), false);
      }
      return true;
    }
  }
}
