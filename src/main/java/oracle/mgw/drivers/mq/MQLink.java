package oracle.mgw.drivers.mq;

import com.ibm.mq.MQMessage;

import java.util.Hashtable;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.BaseLink;
import oracle.mgw.drivers.ConsumerParams;
import oracle.mgw.drivers.PooledOPHandleFactory;
import oracle.mgw.drivers.ProducerParams;

/**
 *  MQ Series link object - contains factory and parameter information for
 *  generating MQ Series messaging connections.
 *  Message, logging and admin operation handles are taken from their
 *  pools; handles are reset when the configuration changed.
 *
 *  All MQSeries destination names registered are validated to have
 *  accessible MQ Series destinations, at the link level.
 */
public final class MQLink  extends BaseLink
{
  /**
   * Prefix used as the facility argument when logging exceptions, e.g. in unregisterDestination.
   */
  public static final String FACILITY    = "MQD"; // error message facility

  /**
   * Component code handed to BaseLink together with FACILITY.
   */
  public static final int COMPONENT = 512;

  private PooledOPHandleFactory m_handleFactory;
  private Hashtable m_connProps;

/**
 * The flag passed to BaseLink is always true for MQ links; maxHandles is forwarded unchanged.
 */
protected MQLink(MQLinkParamsNFactory params, int maxHandles)
{
  super(params, maxHandles, true, COMPONENT, FACILITY);
}

@Override
public void alterLinkParams(MsgLinkParamsNFactory params)
{
  m_apiTracer.methodEntry("MQLink.alterLinkParams");
  super.alterLinkParams(params);
  m_apiTracer.methodExit("MQLink.alterLinkParams");
}

public int loggingSupport()
{
  return 1;
}

/**
 *  Create a DestData object for a logging queue based 
 *  on only the queue name.
 */
@Override
protected DestData getLogQDest(String qname)
  throws GatewayException
{
  // The log destination is keyed by the queue name alone, with "MQ_" prefixed to form the first
  // DestParams value, so two log sets on the same queue share one destination name.
  DestParams dp = new DestParams("MQ_" + qname, qname,
                           m_linkName, qname, null, null);
  // Log queues are always registered as transactional, non-topic destinations.
  return new DestData(dp, this, true, false);
}

/**
 * Return a new set of LogId's for logging successfully
 * processed messages.
 * Uses the same DestData for all sets of the selected log.
 *
 * @param  whichLog specifies the log destination to use;
 *   2 selects the destination-queue set, any other value the source-queue set
 */
public LogIdSet registerLogSet(int whichLog, String subName, String jobId)
  throws GatewayException
{
  String method = "MQLink.registerLogSet";

  if (m_apiTracer.isTraceEntry())
    m_apiTracer.methodEntry(method, (new StringBuffer(150))
          .append("whichLog=").append(whichLog).toString());

  LogIdSet logSet = null;
  checkValidLink(); // throws excp

  // Holding m_syncLogQ keeps the lookup of the cached set and its registration atomic, so two
  // callers with the same whichLog and sequence cannot both register a set under one ID.
  synchronized(m_syncLogQ)
  {
    DestData dest = getLogDest(whichLog);
    // When no log destination exists for whichLog, null is returned and no set is created.
    if (null != dest) // non-null if logging destination already set
    {
      int seq = getLogSetSequence(whichLog);
      String id;
      // Set the producer/consumer ID within LogIdSet:
      // set the ID suffix - use "_src" instead of "_srcq"
      if (whichLog == 2)
        id = "_dest" + seq;
      else
        id = "_src" + seq;
      // The cache key is the suffix alone, e.g. "_dest3" for whichLog 2 and sequence 3, or "_src3"
      // for any other value.
      logSet = logSetCache_get(id, true);
      if (null == logSet)
      {
        // All three IDs share the suffix, e.g. "log_producer_src3", "log_consumer_src3" and
        // "log_browser_src3".
        String prodId = "log_producer" + id;
        String consId = "log_consumer" + id;
        String browserId = "log_browser" + id;
        ProducerParams prodP =
             new ProducerParams(prodId, dest, null,
                                true, null);
        // The consumer and the browser differ only in the isBrowser flag: false here, true below.
        ConsumerParams consP =
             new ConsumerParams(consId, dest, null,
                                null, null, false,
                                true, null);
        ConsumerParams browserP =
             new ConsumerParams(browserId, dest, null,
                                null, null, true,
                                true, null);
        // The three params are registered under the cache key only on a cache miss; later calls
        // with the same key reuse the cached set.
        logSet = logSetCache_register(id, prodP, consP, browserP, true);
      }
    }
  }

  if (m_apiTracer.isTraceExit())
    m_apiTracer.methodExit(method, (new StringBuffer(150))
          .append("whichLog=").append(whichLog)
          .append(", setId=").append(null==logSet ? "null" : logSet.getId())
          .toString());

  return logSet;
}

/**
 * Unregister a log set that is no longer being used.
 * With MQ, the logdest is not closed since it is not in here.
 */
public void unregisterLogSet(LogIdSet logSet)
{
  String method = "MQLink.unregisterLogSet";

  // logSet must not be null, since its ID is read for tracing and unregistering.
  if (m_apiTracer.isTraceEntry())
    m_apiTracer.methodEntry(method, "setId=" + logSet.getId());

  boolean removed = false;
  // The validity result is ignored, so unregistering still goes ahead on an invalid link and the
  // set can be removed during shutdown.
  isValidLink();

  // Only the cache entry is removed; the log destination itself is left open.
  removed = logSetCache_unregister(logSet, true);

  if (m_apiTracer.isTraceExit())
    m_apiTracer.methodExit(method, (new StringBuffer(150))
          .append("setId=").append(logSet.getId())
          .append(", removed=").append(removed)
          .toString());
}

/**
 *  Closes the link and releases resources associated
 *  with the link, if they are no longer being used.
 */
@Override
public void close()
{
  m_apiTracer.methodEntry("MQLink.close");
  
  super.close();
  
  m_apiTracer.methodExit("MQLink.close");
}
/**
 * Create a MesageID object containing the specified messageId
 */
public MessageID makeMessageID(byte[] mid)
   throws GatewayException
{
  // A null array makes the MQMessageID constructor throw.
  return new MQMessageID(mid);
}

/**
 *  Returns the number of messages on the specified queue-consumer.
 */
public int getMsgCount(String consId)
    throws GatewayException
{
  m_apiTracer.methodEntry("MQLink.getMsgCount");

  checkValidLink();
  // Handles are reset before the admin handle is taken, so it belongs to the current
  // configuration.
  resetHandles(); // recreate OPHandles, if config changed

  int count;
  // The admin pool is shared with destination registration, so access to it is serialised on
  // m_adminLock.
  synchronized(m_adminLock)
  {
    MQOPHandle oph = (MQOPHandle)m_adminOphPool.getHandle();
    MQMsgConsumer consumer = null;
    try
    {
      consumer = (MQMsgConsumer)getConsumer(consId, oph);
      count = consumer.getMsgCount();
      // Commit is reached only after the count succeeds; on failure the handle is still checked in
      // by the finally block.
      commitOph(oph);
    }
    finally
    {
      oph.checkin(true);
    }
  }
  m_apiTracer.methodExit("MQLink.getMsgCount");
  return count;
}

/**
 *  Registers a MQ Series destination (DestParams) with the
 *  link and returns an DestData object representing the destination.
 */
public DestData registerDestination(DestParams dest)
    throws GatewayException
{
  String method = "MQLink.registerDestination";
  m_apiTracer.methodEntry("MQLink.registerDestination");

  // Every MQ destination is registered as transactional and as a queue, not a topic.
  boolean isTx = true;
  boolean isTopic = false;
  DestData data = null;
  checkValidLink(); // throws excp

  synchronized(m_adminLock)
  {
    // Here the reset happens inside m_adminLock, unlike in getMsgCount.
    resetHandles(); // recreate OPHandles, if config changed
    MQOPHandle oph = (MQOPHandle)m_adminOphPool.getHandle();
    String qname = dest.getNativeName();
    // Opening for output is tried first. If it throws, the queue is opened for input instead. If
    // that also fails, its exception leaves the method and no DestData is created.
    try
    {
      // check if the destination can be opened for output,
      // else validate it as an input destination
      MQMsgProducer producer = new MQMsgProducer(qname, oph, true,
                        32768,
                        m_linkName+".registerDest", false, false, false);
      m_apiTracer.trace(method,
            "Destination " + qname + " validated using MQMsgProducer", 
            1);
      producer.destroy();
    }
    catch(GatewayException e)
    {
      MQMsgConsumer consumer = new MQMsgConsumer(qname, oph,
                        false, true, dest.getOptions(),
                        m_linkName+".registerDest", false, false, false);
      m_apiTracer.trace(method,
            "Destination " + qname + " validated using MQMsgConsumer", 
            1);
      consumer.destroy();
    }
    finally
    {
      // The admin handle is checked in on every path, including a failed consumer open.
      oph.checkin(true);
    }
  }

  data = new DestData(dest, this, isTx, isTopic);
  
  m_apiTracer.methodExit("MQLink.registerDestination");
  return data;
}

/**
 *  Unregisters a MQ Series destination.
 */
public void unregisterDestination(DestData dest)
{
  m_apiTracer.methodEntry("MQLink.unregisterDestination");

  // The validity result is ignored, so cached consumers are still closed on an invalid link.
  isValidLink();

  synchronized(m_adminLock)
  {
    MQOPHandle oph = null;
    try
    {
      resetHandles(); // recreate OPHandles, if config changed
      oph = (MQOPHandle)m_adminOphPool.getHandle();
      // Closes the consumer cached under the destination GUID in this admin handle. Errors are
      // logged rather than thrown, so unregistering never fails the caller.
      oph.closeConsumer(dest.getDestParams().getGuid());
    }
    catch(GatewayException ge)
    {
      m_logger.exception(FACILITY, ge);
    }
    finally
    {
      // oph is null when resetHandles or getHandle throws before a handle is assigned.
      if (null != oph)
        oph.checkin(true);
    }
  }
  m_apiTracer.methodExit("MQLink.unregisterDestination");
}

/**
 *  Starts an operation using a MQ Series messaging context
 *  and returns an OPHandle containing the context, or null if
 *  the handles could not be reset.
 */
public OPHandle startOperation()
    throws GatewayException
{
  m_apiTracer.methodEntry("MQLink.startOperation");
  
  checkValidLink(); // throws excp
  OPHandle handle = null;
  
  // Ensure pooled handles are recreated if 
  // associated with old configuration.
  if (resetHandles())
    handle = m_msgOphPool.getHandle();

  m_apiTracer.methodExit("MQLink.startOperation");
  return handle;
}

/**
 *  Start a operation using a log operation handle.
 */
public OPHandle startLogOperation()
    throws GatewayException
{
  String method = "MQLink.startLogOperation";
  m_apiTracer.methodEntry("MQLink.startLogOperation");

  checkValidLink(); // excp if destroyed

  // Ensure pooled handles are recreated if 
  // associated with old configuration.
  resetHandles();

  OPHandle handle = m_logOphPool.getHandle();

  if (null == handle)
    m_apiTracer.trace(method, "log OPHandle already in use", 0);

  m_apiTracer.methodExit("MQLink.startLogOperation");
  return handle;
}

/**
 *  Commits the provided MQ Series OPHandle (transaction context).
 *  The OPHandle is checked-in and no longer valid to the caller.
 */
public void commit(OPHandle oph)
    throws GatewayException, FatalException
{
  m_apiTracer.methodEntry("MQLink.commit");

  // A null handle is rejected here; otherwise castMQ would return null and commit would throw a
  // NullPointerException.
  if (oph == null)
    throw MgwUtil.GatewayException(null, 203, "OPHandle");

  MQOPHandle moph = castMQ(oph);

  moph.commit();
  // The handle is not checked in if commit throws, so the caller keeps it and can roll back.
  moph.checkin(true);

  m_apiTracer.methodExit("MQLink.commit");
}

/**
 *  Rolls back (aborts) the provided MQ Series OPHandle (transaction context).
 *  The OPHandle is checked-in and no longer valid to the caller.
 *  Close the OP handle only if rollback fails
 */
public void rollback(OPHandle oph)
    throws GatewayException, FatalException
{
  m_apiTracer.methodEntry("MQLink.rollback");

  if (oph == null)
    throw MgwUtil.GatewayException(null, 203, "OPHandle");

  MQOPHandle moph = castMQ(oph);

  try
  {
    moph.rollback();
  }
  catch(GatewayException e)
  {
    // A failed rollback leaves the transaction state unknown. Closing the connection keeps the
    // pool from handing out a handle with a half-open transaction. The original exception is
    // rethrown afterwards.
    moph.close(); // if rollback failed close handle
    throw e;
  }
  finally
  {
    // The handle is checked in whether or not rollback succeeded, so the caller must not use it
    // afterwards.
    moph.checkin(true);
  }

  m_apiTracer.methodExit("MQLink.rollback");
}

/**
 * Register consumer configuration parameters for the current link.
 * Adds a ConsumerParams object to the consumerParams table and does
 * not replace an existing entry. Logs an error if a consumer ID param
 * entry already exists.
 *
 *  @param msgFilter and msgTransformation can be null
 */
public void registerConsumer(String consId, DestData dest, String subname, 
                             String msgFilter, String msgTransformation, 
                             boolean isBrowser, java.util.Hashtable options)
{
  String method = "MQLink.registerConsumer";
  m_apiTracer.methodEntry(method);

  // On an invalid link, registration is skipped without any error.
  if (isValidLink())
  {
    ConsumerParams consP =
        new ConsumerParams(consId, dest, subname, 
                           msgFilter, msgTransformation, isBrowser,
                           false, options);
                              
    if (m_tracer.isLevel(3))
      m_tracer.trace("Register Consumer:\n" + consP.toTraceString(),
                     3);

    // add consumer param entry, do not replace
    if (!registerConsumerP(consP, false))
      m_tracer.log("MQLink.registerConsumer: Error: consumer ID already "
                   + "registered: " + consId);
  }
  m_apiTracer.methodExit(method);
}

/**
 * Modify a consumer configuration by replacing an existing ConsumerParams 
 * object with a new one to allow changing some of the params attributes.
 * Cached consumers mapped to the ConsumerParams ID are either closed
 * or altered with the new parameters, as required by the change.
 */
public void alterConsumer(String consId, String msgFilter, 
                          String msgTransformation, java.util.Hashtable options)
{
  m_apiTracer.methodEntry("MQLink.alterConsumer");

  if (isValidLink())
  {
    try
    {
      ConsumerParams params = getConsumerP(consId);
      // alterParamsCheck decides whether cached consumers need nothing, must be closed, or can be
      // altered in place.
      int cacheAction = params.alterParamsCheck(options);
      if (cacheAction != ConsumerParams.NO_CHANGE)
      {
        // replace existing params with new ConsumerParams
        ConsumerParams newParams =
                       new ConsumerParams(consId, params.getDestination(),
                                          params.getSubName(), msgFilter,
                                          msgTransformation, params.isBrowser(),
                                          params.isLogConsumer(),
                                          options);
        putConsumerP(newParams, true); // replace excisting params
        // close consumers cached by OPHandles if closable
        if (cacheAction == ConsumerParams.CACHE_INVALIDATE)
          closeAllConsumers(consId);
        // update consumers if set with new params
        if (cacheAction == ConsumerParams.CACHE_CHANGE)
          alterAllConsumers(consId, newParams);
      }
    }
    catch(GatewayException ge)
    {
      // Failures, such as an unknown consId, are traced and not passed to the caller.
      m_tracer.exception(ge);
    }
  }
  m_apiTracer.methodExit("MQLink.alterConsumer");
}

/**
 * Override method from BaseLink.
 */
 @Override
 protected void alterCachedConsumer(MsgConsumer cons, ConsumerParams newParams)
   throws GatewayException
{
  if (null != cons)
    ((MQMsgConsumer)cons).alter(newParams);
}

/**
 * Override method from BaseLink.
 */
 @Override
 protected void alterCachedProducer(MsgProducer prod, ProducerParams newParams)
   throws GatewayException
{
  if (null != prod)
    ((MQMsgProducer)prod).alter(newParams);
}

/**
 *  Unregisters a consumer configuration parameters for the current link,
 *  removes the entry.
 */
 public void unregisterConsumer(String consId)
{
  m_apiTracer.methodEntry("MQLink.unregisterConsumer");
  // Removes only the params entry, as the inline note says.
  unregisterConsumerP(consId, false); // does not destroy link
  m_apiTracer.methodExit("MQLink.unregisterConsumer");
}

/**
 * Register producer configuration parameters for the current link.
 * Adds a ProducerParams object to the producerParams table and does
 * not replace an existing entry. Logs an error if a producer ID param
 * entry already exists.
 *
 *  @param msgTransformation can be null
 */
public void registerProducer(String prodId, DestData dest, 
                             String msgTransformation, 
                             java.util.Hashtable options)
{
  m_apiTracer.methodEntry("MQLink.registerProducer");

  if (isValidLink())
  {
    ProducerParams prodP =
        new ProducerParams(prodId, dest, msgTransformation, 
                           false, options);

    if (m_tracer.isLevel(3))
      m_tracer.trace("Register Producer:\n" + prodP.toTraceString(),
                     3);

    // add producer params, do not replace
    if (!registerProducerP(prodP, false))
      m_tracer.log("MQLink.registerProducer: Error: producer ID already "
                   + "registered: " + prodId);
  }

  m_apiTracer.methodExit("MQLink.registerProducer");
}

/**
 * Modify a producer configuration by replacing an existing ProducerParams 
 * object with a new one to allow changing some of the params attributes.
 * Cached producers mapped to the ProducerParams ID are either closed
 * or altered with the new parameters, as required by the change.
 */
public void alterProducer(String prodId, String msgTransformation, 
                             java.util.Hashtable options)
{
  m_apiTracer.methodEntry("MQLink.alterProducer");

  // Unlike alterConsumer, link validity is not checked here.
  try
  {
    ProducerParams params = getProducerP(prodId);
    int cacheAction = params.alterParamsCheck(options);
    if (cacheAction != ProducerParams.NO_CHANGE)
    {
      // replace existing params with new ProducerParams
      ProducerParams newParams =
                     new ProducerParams(prodId, params.getDestination(),
                                        msgTransformation, 
                                        params.isLogProducer(), options);

      putProducerP(newParams, true); // replace excisting params
      // close producers cached by OPHandles if closable
      if (cacheAction == ProducerParams.CACHE_INVALIDATE)
        closeAllProducers(prodId);
      // update producers if set with new params
      if (cacheAction == ProducerParams.CACHE_CHANGE)
        alterAllProducers(prodId, newParams);
    }
  }
  catch(GatewayException ge)
  {
    m_tracer.exception(ge);
  }
  
  m_apiTracer.methodExit("MQLink.alterProducer");
}

/**
 *  Unregisters a producer configuration parameters for the current link,
 *  removes the entry.
 */
public void unregisterProducer(String prodId)
{
  m_apiTracer.methodEntry("MQLink.unregisterProducer");

  unregisterProducerP(prodId, false); // does not destroy link

  m_apiTracer.methodExit("MQLink.unregisterProducer");
}


/**
 *  Returns an MQ Series message consumer for the specified queue-consumer,
 *  using the provided MQ Series message operation handle (i.e. messaging
 *  context).
 *  Records the consumer in the OPHandle for later reuse.
 *
 *  Throws a GatewayException if the MQ Series consumer cannot be retrieved.
 */
public MsgConsumer getConsumer(String consId, OPHandle goph)
        throws GatewayException
{
  m_apiTracer.methodEntry("MQLink.getConsumer");

  checkValidLink(); // throws excp

  // check handle for validity
  if (goph == null)
    throw MgwUtil.GatewayException(null, 203, "OPHandle");

  MQOPHandle oph = castMQ(goph);

  // A consumer is cached per handle and consId, so the same ID on a different handle gets its own
  // MQ consumer.
  MQMsgConsumer consumer = (MQMsgConsumer)oph.getConsumer(consId);
  if (null == consumer)
  {
    consumer = createConsumer(consId, oph);

    // store the created MQ Series consumer in the OPHandle
    // for the remaining lifetime of the OPHandle
    oph.addConsumer(consId, consumer);
  }
  else
  { // reset browser for reuse
    // A cached consumer may have a browse cursor left from earlier use, so it is reset before
    // reuse.
    consumer.resetBrowser();
  }

  m_apiTracer.methodExit("MQLink.getConsumer");
  return consumer;
}

private MQMsgConsumer createConsumer(String consId, MQOPHandle oph)
  throws GatewayException
{
  // retrieve input params for the queue consumer
  ConsumerParams params = getConsumerP(consId);

  DestData dest = params.getDestination();
  // Uses error 203 for a missing destination, while getProducer uses 201.
  if (dest == null)
    throw MgwUtil.GatewayException(null, 203, "DestData");

  // create the new MQ Series consumer
  return new MQMsgConsumer(params, oph, m_linkName);
}

/**
 *  Returns an MQ Series message producer for the specified queue-producer,
 *  using the provided MQ Series message operation handle (i.e. messaging
 *  context).
 *  Records the producer in the OPHandle for later reuse.
 *
 *  Throws a GatewayException if the MQ Series producer cannot be retrieved.
 */
public MsgProducer getProducer(String prodId, OPHandle goph)
   throws GatewayException
{
  m_apiTracer.methodEntry("MQLink.getProducer");

  checkValidLink();

  // check handle for validity
  if (goph == null)
    throw MgwUtil.GatewayException(null, 203, "OPHandle");

  MQOPHandle oph = castMQ(goph);

  MQMsgProducer producer = (MQMsgProducer)oph.getProducer(prodId);
  if (producer == null)
  {
    // Params are looked up only on a cache miss, so later param changes reach cached producers
    // only through alterProducer.
    ProducerParams params = getProducerP(prodId);

    // retrieve the queue to send to
    DestData dest = params.getDestination();

    if (dest == null)
      throw MgwUtil.GatewayException(null, 201, "DestData is null");

    // create the new MQ Series producer
    producer = new MQMsgProducer(params, oph, m_linkName);

    // store the created MQ Series producer in the OPHandle
    // for the remaining lifetime of the OPHandle
    oph.addProducer(prodId, producer);
  }

  m_apiTracer.methodExit("MQLink.getProducer");
  return producer;
}

/**
 *  Sends the specified message using the specified MQ Series producer
 */
public MessageID send(Message msg, MsgProducer pr)
   throws MessageException, GatewayException
{
  m_apiTracer.methodEntry("MQLink.send");

  MQMsgProducer mqProd = castMQ(pr);
  // A null producer makes castMQ return null, so send then throws a NullPointerException.
  MessageID msgId = mqProd.send(msg);

  m_apiTracer.methodExit("MQLink.send");

  return msgId;
}

 /**
  * Remove a message from a MQ Series queue.
  *
  * @param consId       consumer ID param
  * @param mid          the message id
  * @return true if the message was removed
  */
public boolean removeMsg(OPHandle oph, String consId, MessageID mid)     
  throws GatewayException, FatalException
{
  m_apiTracer.methodEntry("MQLink.removeMsg");

  MQOPHandle mqOph = castMQ(oph);
  MQMessageID mqMid = castMQ(mid);
  MQMsgConsumer consumer = (MQMsgConsumer)getConsumer(consId, mqOph);
  // Destructive get by message ID with a zero wait time; null means no matching message was on the
  // queue.
  MQMessage mqMsg = consumer.mqReceive(0L, mqMid);

  m_apiTracer.methodExit("MQLink.removeMsg");
  if (mqMsg == null)
    return false;
  return true;
}

 /**
  * Remove a message from a MQ Series queue.
  *
  * @param cons         MQMsgConsumer instance to remove the message with
  * @param mid          the message id
  * @return true if the message was removed
  */
public boolean removeMsg(MsgConsumer cons, MessageID mid)     
  throws GatewayException, FatalException
{
  m_apiTracer.methodEntry("MQLink.removeMsg");

  MQMsgConsumer mqCons = castMQ(cons);
  MQMessageID mqMid = castMQ(mid);
  // Same removal as above, but on a consumer the caller already holds, so getConsumer's browser
  // reset is skipped.
  MQMessage mqMsg = mqCons.mqReceive(0L, mqMid);
  
  m_apiTracer.methodExit("MQLink.removeMsg");
  if (mqMsg == null)
    return false;
  return true;
}

/**
 *  Retrieves the next message from the specified MQ Series consumer.
 */
public Message receive(MsgConsumer cons)
  throws MessageException, GatewayException, FatalException
{
  m_apiTracer.methodEntry("MQLink.receive");

  MQMsgConsumer mqCons = castMQ(cons);
  // Zero wait time: returns the next message if one is ready, without blocking for new arrivals.
  Message msg = mqCons.receive(0L);

  m_apiTracer.methodExit("MQLink.receive");
  return msg;
}

/**
 *  Retrieves the message with the specified message id from the
 *  specified MQ Series consumer.
 */
public Message receive(MsgConsumer cons, MessageID mid)
  throws MessageException, GatewayException, FatalException
{
  m_apiTracer.methodEntry("MQLink.receive.messageID");
  
  MQMsgConsumer mqCons = castMQ(cons);
  MQMessageID mqMid = castMQ(mid);
  Message msg = mqCons.receive(0L, mqMid);

  m_apiTracer.methodExit("MQLink.receive.messageID");
  return msg;
}

/**
 * Send messages failing business logic to an exception queue.
 * Returns the MessageID identifying the sent message, if successful.
 */
public MessageID moveToExceptionQueue(OPHandle oph, String consId, DestData dest, MessageID mid)
      throws GatewayException, FatalException
{
  m_apiTracer.methodEntry("MQLink.moveToExceptionQueue");

  MessageID smid = null; // return this
  MQMessageID mqMid = castMQ(mid);

  MQMsgConsumer consumer = (MQMsgConsumer)getConsumer(consId, oph);
  // The message is taken from the source queue under oph's transaction. If none matches the ID,
  // nothing is sent and null is returned.
  MQMessage mqMsg = consumer.mqReceive(0L, mqMid);

  if (mqMsg != null)
  {
    // Create producer only for the exception queue.
    
    MQMsgProducer prod = new MQMsgProducer(dest.getDestParams().getNativeName(), 
                             (MQOPHandle)oph, dest.isTransactional(), 
                             dest.getDestParams().getOptions(),
                             m_linkName+".exq_only", false, false, false);
                             
    try
    {
      // Prepare consumed msg to be sent to exception queue
      consumer.convertForExceptionQueue(mqMsg);

      // The original message ID is passed along with the converted message.
      smid = prod.mqSend(mqMsg, null, mqMid);
    }
    catch(MessageException me)
    {
      // A send failure is rethrown as a GatewayException with code 200, so callers see a
      // link-level error.
      throw new GatewayException(200, me.getReason(), me);
    }
    finally
    { // producer not cached in OPHandle
      prod.destroy();
    }
  }

  m_apiTracer.methodExit("MQLink.moveToExceptionQueue");
  return smid;
}

/**
 * Send a received message to an exception queue.
 * Not implemented for MQ Series links.
 */
public MessageID sendToExceptionQueue(OPHandle oph, DestData dest, Message msg)
        throws GatewayException, FatalException
{
  // Always throws; exception queue handling for MQ goes through moveToExceptionQueue by message
  // ID.
  throw MgwUtil.GatewayException(null, 201, "not implemented");
}

/**
 *  Subscriptions are not supported by MQ Series links.
 */
public void subscribe(String consId)
        throws GatewayException
{
  // Subscribe, unsubscribe and updateSub all always throw error 211.
  throw MgwUtil.GatewayException(null, 211, "MQSeries");
}

/**
 *  Subscriptions are not supported by MQ Series links.
 */
public void unsubscribe(String consId)
    throws GatewayException
{
  throw MgwUtil.GatewayException(null, 211, "MQSeries");
}

/**
 *  Subscriptions are not supported by MQ Series links.
 */
public void updateSub(String consId)
    throws GatewayException
{
  throw MgwUtil.GatewayException(null, 211, "MQSeries");
}

/**
 * Handles link events.
 */
@Override
public void handleEvent(Event event)
{
  m_apiTracer.methodEntry("MQLink.handleEvent");
  super.handleEvent(event);
  m_apiTracer.methodExit("MQLink.handleEvent");
}


/**
 * Initialize connection and related OPHandle factories for the product
 * being accessed by this link.
 */
@Override
protected void initHandlesFactories()
  throws GatewayException
{
  String method = "MQLink.initHandlesFactories";
  int event = m_apiTracer.getEntryEvent();

  m_apiTracer.methodEntry(method, null, 3);

  // Create one factory for MQ Messaging handles, shared by the
  // message, log and admin handle pools.

  m_apiTracer.trace(method, "initialize OPHandle factories",
          3, event);

  MQLinkParamsNFactory mqParams = (MQLinkParamsNFactory)m_linkParams;
  // The connection properties are built from the link params and m_msgOphPool and kept in
  // m_connProps.
  m_connProps = MQOPHandle.setConnectionProps(mqParams, m_msgOphPool);
  // One factory serves all three pools, so message, log and admin handles connect to the same
  // queue manager with the same properties.
  m_handleFactory =
               new MQOPHandleFactory(mqParams.getQMgr(),
                                     m_connProps, mqParams.getCcdtUrl(),
                                     m_linkName);

  m_apiTracer.trace(method, "assign OPHandle factories to pools",
          3, event);

  m_msgOphPool.setOPHandleFactory(m_handleFactory, true);
  m_logOphPool.setOPHandleFactory(m_handleFactory, true);
  m_adminOphPool.setOPHandleFactory(m_handleFactory, true);

  m_apiTracer.methodExit(method, null, 3);
}

/**
 * Closes the handles of the message, log and admin pools and
 * resets the OPHandle factories associated with them.
 */
@Override
protected void closeResetHandlesFactories()
{
  String method = "MQLink.closeResetHandlesFactories"; 
  int event = m_apiTracer.getEntryEvent();

  m_apiTracer.methodEntry(method, null, 3);

  // close and clear pooled handles
  m_apiTracer.trace(method, "close pooled OPHandles",
                    1, event);
  // Each pool is null-checked, so this is safe to call before initHandlesFactories or more than
  // once.
  if (null != m_msgOphPool)
  {
    m_msgOphPool.destroyHandles();
    // The factory is detached after the handles are destroyed, so no new handle is built from the
    // old configuration.
    m_msgOphPool.setOPHandleFactory(null, false);
  }
  m_apiTracer.trace(method, "closed messaging connections",
                    3, event);
  if (null != m_logOphPool)
  {
    m_logOphPool.destroyHandles();
    m_logOphPool.setOPHandleFactory(null, false);
  }
  m_apiTracer.trace(method, "closed logging connection",
                    3, event);
  if (null != m_adminOphPool)
  {
    m_adminOphPool.destroyHandles();
    m_adminOphPool.setOPHandleFactory(null, false);
  }
  m_apiTracer.trace(method, "admin connection closed",
                    3, event);

  // Clears the shared factory only after all three pools no longer reference it.
  m_handleFactory = null;
  m_apiTracer.methodExit(method, null, 3);
}

/**
  * Cast to MQ objects.
  */
private MQOPHandle castMQ(OPHandle obj)
  throws GatewayException
{
    // All four castMQ overloads return null for null input; callers that need a non-null value
    // must check first.
    if (null == obj)
      return null;

    if (!(obj instanceof MQOPHandle))
      throw MgwUtil.GatewayException(null, 204, "OPHandle", "MQOPHandle");
    return (MQOPHandle)obj;
}

private MQMsgProducer castMQ(MsgProducer obj)
  throws GatewayException
{
    if (null == obj)
      return null;

    if (!(obj instanceof MQMsgProducer))
      throw MgwUtil.GatewayException(null, 204, "MsgProducer", "MQMsgProducer");

    return (MQMsgProducer)obj;
}

private MQMsgConsumer castMQ(MsgConsumer obj)
  throws GatewayException
{
    if (null == obj)
      return null;

    if (!(obj instanceof MQMsgConsumer))
      throw MgwUtil.GatewayException(null, 204, "MsgConsumer", "MQMsgConsumer");

    return (MQMsgConsumer)obj;
}

private MQMessageID castMQ(MessageID obj)
  throws GatewayException
{
    if (null == obj)
      return null;

    if (!(obj instanceof MQMessageID))
      throw MgwUtil.GatewayException(null, 204, "MessageID", "MQMessageID");

    return (MQMessageID)obj;
}

} // end of class MQLink
