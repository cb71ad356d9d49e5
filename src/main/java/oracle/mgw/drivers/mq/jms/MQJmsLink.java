package oracle.mgw.drivers.mq.jms;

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
import oracle.mgw.common.MgwConstants;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;
import oracle.mgw.drivers.BaseLink;
import oracle.mgw.drivers.ConsumerParams;
import oracle.mgw.drivers.JmsConnection;
import oracle.mgw.drivers.JmsConsumer;
import oracle.mgw.drivers.JmsConsumerParams;
import oracle.mgw.drivers.JmsMessageID;
import oracle.mgw.drivers.JmsProducer;
import oracle.mgw.drivers.JmsProducerParams;
import oracle.mgw.drivers.JmsSession;
import oracle.mgw.drivers.JmsUtil;
import oracle.mgw.drivers.ProducerParams;
import oracle.mgw.drivers.mq.MQLinkParamsNFactory;

/**
  public class that represents the real implementation of the Oracle Database
  Gateway for Advanced Queuing drivers.
  using the IBM WebSphere MQ JMS Classes.
  This class overrides the default unimplemented methods of BaseLink.
 **/
public final class MQJmsLink extends BaseLink
{

  public static final String FACILITY = "MQJMS";
  public static final int COMPONENT = 0x800;

  private MQJmsConnectionFactory m_connFactory = null;
  private JmsConnection          m_conn = null;

  // 9 = topic interface, 8 = queue interface
  private int m_interfaceType;


  /**
   Constructor.
   @param params the initial set of link parameters for this DBLink.
   @param maxOpenOperations the maximum concurrent usage supported by this link.
   @see MQLinkParamsNFactory
   */
  public MQJmsLink(MQLinkParamsNFactory params,
                   int maxOpenOperations)
  {
    super( params, maxOpenOperations,
           true, // passivate messages
           COMPONENT, FACILITY);

    // The interface type is read once here; later changes via alterLinkParams do not update this
    // field, though isTopic reads the current parameters.
    m_interfaceType = params.getInterfaceType();

    // Failure to build the factory does not throw from the constructor; the link is marked invalid
    // and the error logged, so later calls that check validity fail instead.
    try {
      // we only need one connection factory.
      m_connFactory = new MQJmsConnectionFactory(params, m_tracer);

    } catch(GatewayException ge) {
      // No messages can be processed by this link.
      markLinkInvalid();
      m_logger.exception(FACILITY, ge);
    }

  }


  /**
   Return the parameters of this link.
   */
  public MsgLinkParamsNFactory getLinkParamsNFactory()
  {
    return m_linkParams;
  }


  /**
   Alter the current parameters of this link.
   @param params new parameters to set.
   */

  public void alterLinkParams( MsgLinkParamsNFactory params)
  {
    m_apiTracer.methodEntry("MQJmsLink.alterLinkParams");

    super.alterLinkParams(params);

    m_apiTracer.methodExit("MQJmsLink.alterLinkParams");
    return;
  }


  /**
   Return a bitmap that represents the JMS loggging support for this
   vendor.

   @return a bitmap representing which logging modes are supported.
   */
  public int loggingSupport()
  {
    // there is "durable subscription" support by WMQ for the topic interface.
    int loggingSupport = 1;

    // Topic interface (9) adds bit 2 to the base bit 1, giving 3; any other interface type gives
    // 1.
    if (m_interfaceType == 9)
    {
      loggingSupport |= 2;
    }

    return loggingSupport;
  }

  /**
    Utility method returns the log queue DestData based on the configured
    session parameters.
    @param  qname the name of the logQueue
    @return the log destination data object for this queue.
   */
  protected DestData getLogQDest(String qname) throws GatewayException
  {
    boolean isTopic = false;
    // Only the topic interface type makes the log destination a topic; the queue type and an unset
    // type both give a queue.
    if (m_interfaceType == 9)
    {
      isTopic = true;
    }

    Hashtable options = null;
    // use the configured durable subscription topic/queue name:
    String durSubQueue = ((MQLinkParamsNFactory)m_linkParams).getJmsDurSubQueue();
    // The durable subscription queue option is added only when it is configured; otherwise options
    // stays null.
    if (null != durSubQueue) {
      options = new Hashtable(1);
      options.put(MgwConstants.LINK_OPT_MQJMS_DURSUBQ, durSubQueue);
    }

    // The log destination's registered name is the queue name with the prefix "MQ_", e.g.
    // "MQ_LOGQ" for "LOGQ".
    DestParams dp = new DestParams("MQ_"+qname,
                                   qname,
                                   m_linkName,
                                   qname,
                                   new Boolean(isTopic),
                                   options);

    return new MQJmsDestData(dp,
                             isTopic,
                             this,
                             COMPONENT,
                             FACILITY);
  }


  /**
    Create or retreive a cached log set (producer, consumer and browser
    parameters) for this link, using the log destination and the given
    subscriber name.

    @param whichLog the log to use (2 for the destination log).
    @param  subName the name of durable subscription consumer.
    @param jobId the job ID to limit logged messages.

    @return the registered LogIdSet, or null if there is no log destination
    @exception GatewayException general MsgLink allocation failure
   */
  public LogIdSet registerLogSet(int whichLog,
                                 String subName,
                                 String jobId)
      throws GatewayException
  {
    if(m_apiTracer.isTraceEntry())
    {
      m_apiTracer.methodEntry("MQJmsLink.registerLogSet",
                              new StringBuffer(150)
    .append("whichLog=")
    .append(whichLog)
    .append(", subName=")
    .append(subName)
    .toString());
    }

    LogIdSet logSet = null;
    checkValidLink();

    synchronized(m_syncLogQ) {
      DestData dest = getLogDest(whichLog);

      // Without a log destination nothing is registered and null is returned.
      if (null != dest) {

        // The sequence number of the chosen log makes the base ID; for example whichLog 2 with
        // sequence 3 gives "_dest3", any other whichLog with sequence 3 gives "_src3".
        int seq = getLogSetSequence(whichLog);
        String baseId;
        // Any value other than 2 is treated as the source log.
        if (whichLog == 2) {
          baseId = "_dest" + seq;
        } else {
          baseId = "_src" + seq;
        }
        String  id;
        // With no subscriber name the cache ID is the base ID alone, so all such callers share one
        // log set for that log.
        if (null == subName) {
          // Only the topic interface gets a default durable subscription name, "MGL_" plus the
          // link name; for a queue interface subName stays null.
          if (m_interfaceType == 9)
          { // initial name of the sub.
            subName = "MGL_" + m_linkParams.getName();
          }
          id = baseId;
        } else {
          // For the topic interface the given name gets the "MGL_" prefix, so the ID below holds
          // the prefixed name, e.g. "_dest3MGL_x".
          if (m_interfaceType == 9)
          {
            subName = "MGL_" + subName;
          }
          // need sub name to make this log ID unique
          id = baseId + subName;
        }
        // check for already registered this set
        logSet = logSetCache_get(id, true);
        if (null == logSet)
        {
          String filter = null;

          // cache a new set for this adminLog instance
          String prodId = "log_producer" + baseId;
          // The producer ID uses only the base ID, so every log set of one log shares the same
          // producer entry, while consumer and browser IDs carry the full ID.
          String consId = "log_consumer" + id;
          String browserId = "log_browser" + id;

          // set up the consumer filters for logging.
          if (jobId!=null)
          {
            // A job ID limits the consumer and browser to that job's messages; without one, they
            // see every message on the log destination.
            filter = JmsUtil.buildSelector_JobId(jobId);
          }

          ProducerParams prodP = new JmsProducerParams(prodId,
                                                   dest,
                                                   null, // transformation
                                                   true, // isLoggingAllowed
                                                   null); // options
          ConsumerParams consP = new JmsConsumerParams(consId,
                                                   dest,
                                                   subName,  // unique durable sub name
                                                   filter,
                                                   null,  // transformation
                                                   false, // isBrowser
                                                   true,  // isLoggingAllowed
                                                   null); // options
          ConsumerParams browserP = new JmsConsumerParams(browserId,
                                                   dest,
                                                   subName,  // unique durable sub name
                                                   filter,
                                                   null,  // transformation
                                                   true,  // isBrowser
                                                   true,  // isLoggingAllowed
                                                   null); // options
          logSet = logSetCache_register(id,
                                        prodP,
                                        consP,
                                        browserP,
                                        true);
        }
      } // end if dest != null
    } // end synch(m_syncLogQ)

    if(m_apiTracer.isTraceExit())
    {
      m_apiTracer.methodExit("MQJmsLink.registerLogSet",
                             new StringBuffer(150)
      .append("whichLog=")
      .append(whichLog)
      .append(", subName=")
      .append(subName)
      .append(", setId=")
      .append((null==logSet)?"null":logSet.getId())
      .toString());
    }
    return logSet;
  }


  /**
    Unregister a log set - this removes it from the log set cache.

    @param logSet a LogIdSet object.
   */

  public void unregisterLogSet(LogIdSet logSet)
  {
    if(m_apiTracer.isTraceEntry())
    {
      m_apiTracer.methodEntry("MQJmsLink.unregisterLogSet",
                              "setId="+logSet.getId());
    }

    boolean removed = false;

    // The result is not used, so unregistering proceeds even on an invalid link.
    isValidLink();
    removed = logSetCache_unregister(logSet, true);

    if(m_apiTracer.isTraceExit())
    {
      m_apiTracer.methodExit("MQJmsLink.unregisterLogSet",
                             new StringBuffer(150).append("setId=")
      .append(logSet.getId())
      .append(", removed=")
      .append(removed)
      .toString());
    }
  }


  /**
   Close the link.
   */
  public void close()
  {
    m_apiTracer.methodEntry("MQJmsLink.close");

    super.close();

    m_apiTracer.methodExit("MQJmsLink.close");
    return;
  }



  /**
   An interface to create a MessageID based on the MessageID
   byte array of a given vendor.  This is used in notification events.
   @param mid the MessageID value
   @return a JmsMessageID object
   @see MessageID
   */
  public MessageID makeMessageID(byte[] mid)
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.makeMessageID");
    MessageID id = new JmsMessageID(mid);
    m_apiTracer.methodExit("MQJmsLink.makeMessageID");
    return id;
  }

  /**
    Obtain the number of messages the queue with
    registered consumerId has.

    @param  consId the consumer Id.
    @return always -1
    @exception GatewayException implementing MsgLink could catch them

    Not supported for JMS.
   */
  public int getMsgCount(String consId)
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.getMsgCount");
    m_apiTracer.methodExit("MQJmsLink.getMsgCount");
    return MgwUtil.MSG_COUNT_UNKNOWN;
  }


  // ----- destination registration/unregistration
  /**
   Allow a driver to "up-front" register destinations for use
   and to allow the driver to  validate the destination of the link.

   @param dest the non-null DestParams object describing the
   JMS destination information for this link and keyed by dest.name.
   @return a DestData object containing native vendor data.
   @exception GatewayException a gateway-specific error exception
   @see DestParams
   @see DestData
   */
  public DestData registerDestination(DestParams dest)
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.registerDestination");

    checkValidLink();

    MQJmsDestData data = new MQJmsDestData(
        dest,
        isTopic(dest),
        this,
        COMPONENT,
        FACILITY);
    JmsSession session = null;

    synchronized(m_adminLock)
    {
      // resetHandles reconnects if needed before a session is taken from the admin pool; the admin
      // lock keeps admin sessions to one user at a time.
      resetHandles();
      try {
        session = (JmsSession)m_adminOphPool.getHandle();
        // Resolving the JMS destination now checks that it exists at registration time instead of
        // at first use.
        data.getJmsDestination(session.getJmsSession(),
                               session.getSessionType());
      } finally {
        // The session may still be null if getHandle threw, so it is checked in only when
        // obtained.
        if (null != session) session.checkin(true);
      }
    }

    m_apiTracer.methodExit("MQJmsLink.registerDestination");
    return data;
  }


  /*
   * Determines if the registered destination is a Topic or a Queue and returns
   * the setting (TRUE for topic, FALSE for queue).  The setting is determined
   * by the following rules:
   *
   * 1.  If the interfaceType property is set, its value decides; a
   * destination setting that contradicts it throws a GatewayException.
   * 2.  Otherwise the destination's topic setting is returned.
   * 3.  If neither the destParams topic setting nor the interfaceType
   * property is set, the method throws a GatewayException.
   *
   * @param params The registered destination.
   * @return TRUE if the destination is a topic, FALSE if a queue.
   * @throws oracle.mgw.common.GatewayException
   */
  private boolean isTopic(DestParams params)
      throws GatewayException
  {
    MQLinkParamsNFactory linkParams = (MQLinkParamsNFactory)getLinkParamsNFactory();
    String name = params.getNativeName();

    //  If interface type is a topic, the destination must be either a topic
    // or not marked
    if (linkParams.getInterfaceType() == 9)
    {
      // A destination flagged explicitly as a queue on a topic link is rejected with error 1009;
      // an unflagged destination is accepted as a topic.
      if (params.isTopic() != null && ! params.isTopic() )
      {
        throw MgwUtil.GatewayException(null,
                                     1009,
                                     "queue",
                                     name,
                                     "topic");
      }

      return true;
    }

    // if interfaceType is a queue, then the destination cannot be a topic
    else if (linkParams.getInterfaceType() == 8 )
    {
      // A destination flagged explicitly as a topic on a queue link is rejected with error 1009.
      if (params.isTopic() != null && params.isTopic() )
      {
        throw MgwUtil.GatewayException(null,
                                     1009,
                                     "topic",
                                     name,
                                     "queue");
      }
      return false;
    }
    else // interface type not configured, thus destParam must be set.
    {
      // With no interface type and no destination flag the kind cannot be decided, so error 1010
      // is thrown.
      if (params.isTopic() == null )
      {
        throw MgwUtil.GatewayException(null,
                                     1010,
                                     name );
      }
      return params.isTopic().booleanValue();

    }
  }


  /**
   This allows the driver to unregister a destination added
   at registerDestination time.
   @param dest the DestData initially allocated for this link.
   @see DestData
   */
  public void unregisterDestination(DestData dest)
  {
    m_apiTracer.methodEntry("MQJmsLink.unregisterDestination");

    if (isValidLink())
    { // no implementation required for JMS
    }

    m_apiTracer.methodExit("MQJmsLink.unregisterDestination");

    return;
  }


  // ----- transaction management  -------

  /**
   Start an operation, obtaining an operation handle which represents the
   scope of work to be done.
   <p>
   For JMS, the OPHandle is a wrapper to the
   javax.jms.Session.  Three JMS session pools are used:
   - 1 session for the get/put messaging operation. (see JmsSession)
   - 1 session for logging operations.
   - 1 session for admin operations (SYNC).

   @return the initialized OPHandle or null if none
   @exception GatewayException a gateway-specific error exception
   @see oracle.mgw.drivers.JmsSession
   */
  public OPHandle startOperation()
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.startOperation");

    checkValidLink();

    OPHandle handle = null;
    // A handle is taken only if resetHandles reports success; otherwise null is returned to the
    // caller.
    if (resetHandles()) // reconnect if necessary
    {
      handle = m_msgOphPool.getHandle();
    }

    m_apiTracer.methodExit("MQJmsLink.startOperation");

    return handle;
  }


  /**
   Start a destination log operation, obtaining an operation handle
   from the log session pool.
   @return the initialized OPHandle or null if none
   @exception GatewayException a gateway-specific error exception
   */
  public OPHandle startLogOperation()
      throws GatewayException
  {

    m_apiTracer.methodEntry("MQJmsLink.startLogOperation");

    // No validLink() check to allow PURGE_LOG to occur before server
    // connection.
    resetHandles();
    JmsSession session = (JmsSession)m_logOphPool.getHandle();
    // A null session is only logged; the caller still gets null back.
    if (null == session) {
      m_logger.log(FACILITY, m_linkParams.getName() + "log session already in use");
    }

    m_apiTracer.methodExit("MQJmsLink.startLogOperation");
    return session;
  }


  /**
   Commit a given operation represented by the OPHandle.
   @param oph a non-null OPHandle.
   @exception FatalException a non-recoverable server error exception.
   @exception GatewayException a gateway-specific error exception;
   a null oph is thrown as a GatewayException 203
   @see oracle.mgw.common.OPHandle
   */
  public void commit(OPHandle oph)
      throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.commit");

    // A null handle is rejected with error 203 before any cast.
    if (oph == null)
    {
      throw MgwUtil.GatewayException(null,
                                     203,
                                     "OPHandle");
    }

    JmsSession session = JmsUtil.castJms(oph);
    // Topic subscribers are closed before the commit, not after; a failure in either call throws
    // before checkin, so the handle is not returned to the pool on that path.
    session.closeTopicSubscribers(); // before commit
    session.commit();
    session.checkin(true);
    m_apiTracer.methodExit("MQJmsLink.commit");
    return;
  }

  /**
   Roll back a given operation represented by the OPHandle.
   The session is closed if the rollback fails or its topic subscribers
   could not be closed.

   @param oph a non-null OPHandle.
   @exception FatalException a non-recoverable server error exception.
   @exception GatewayException a gateway-specific error exception;
   a null oph is thrown as a GatewayException 203
   @see oracle.mgw.common.OPHandle
   */
  public void rollback(OPHandle oph)
      throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.rollback");
    boolean closeSession = true;

    if (oph == null)
    {
      throw MgwUtil.GatewayException(null,
                                     203,
                                     "OPHandle");
    }

    JmsSession session = JmsUtil.castJms(oph);

    try {
      session.rollback();
      // Reached only if rollback returned normally; any exception leaves closeSession true and
      // forces the close in the finally block.
      closeSession = false;
    } finally {
      // The session is closed when the rollback threw (closeSession still true) or when its topic
      // subscribers could not be closed; closeTopicSubscribers runs on every path because it is
      // evaluated first. The handle is still checked in afterwards, so the pool gets it back even
      // after a failed rollback.
      if (!session.closeTopicSubscribers() || closeSession==true) {
        try {
          session.close();
        } catch (GatewayException ge) {
          m_logger.exception(FACILITY, ge);
        }
      }
      session.checkin(true);
    }

    m_apiTracer.methodExit("MQJmsLink.rollback");
    return;
  }

  // ----- receive message management  -------

  /**
   Register a message receive consumerId; the consumer parameters are
   cached and a JMS consumer is created from them on demand.

   <br>
   @param consId a non-null, non-empty String identifying
       receive message registrations within this driver instance.
   @param dest the destination object for this consumer
   @param subname an optional subscriber name
   @param filter optional select criteria "foo='bar'"
   @param transformation an optional transformation name
   @param isBrowser true if this consumer registration is for a browser
   @param options Driver-specific configuration values.
   */

  public void registerConsumer(String consId,
                               DestData dest,
                               String subname,
                               String filter,
                               String transformation,
                               boolean isBrowser,
                               Hashtable options)
  {
    m_apiTracer.methodEntry("MQJmsLink.registerConsumer");

    // make a generic consumerParam object for the message receiver connection
    if (isValidLink())
    {
      // require durable subscription names to begin with "MGW_"
      ConsumerParams consP = new JmsConsumerParams(consId,
                                                   dest,
                                                   "MGW_" + subname,
                                                   filter,
                                                   transformation,
                                                   isBrowser,
                                                   false,  // logging off
                                                   options);
      if (m_tracer.isLevel(3)) m_tracer.trace("Register Consumer:\n"+consP.toTraceString(), 3);
      // A duplicate consumer ID is only logged; the first registration stays in effect.
      if (!registerConsumerP(consP, false))
      {
        // error, consumer ID already exists
        m_tracer.log("MQJmsLink.registerConsumer: Error: consumer ID already registered: "
                     +consId);
      }
    }

    m_apiTracer.methodExit("MQJmsLink.registerConsumer");
  }


  /**
   Alter the current parameters of the consumer defined by consId.
   Cached consumers are closed or altered depending on the change.

   @param consId a non-null, non-empty String identifying
       receive message registrations within this driver instance.
   @param filter optional selector criteria "foo='bar'"
   @param transformation optional transformation name
   @param options Driver-specific configuration values.
   */
  public void alterConsumer(String consId,
                            String filter,
                            String transformation,
                            Hashtable options)
  {
    m_apiTracer.methodEntry("MQJmsLink.alterConsumer");

    JmsConsumerParams params;
    if (isValidLink())
    {
      try {
        params = (JmsConsumerParams) getConsumerP(consId);
        // The check decides among no change, altering cached consumers in place, or invalidating
        // them.
        int cacheAction = params.alterParamsCheck(filter, transformation, options);

        if (cacheAction != JmsConsumerParams.NO_CHANGE)
        {
          JmsConsumerParams newParams = new JmsConsumerParams(params,
                                           filter,
                                           transformation,
                                           options);
          // The new parameters replace the registered ones before cached consumers are closed or
          // altered, so consumers created afterwards use them.
          putConsumerP(newParams, true);

          // always free the consumers if cache = INVALIDATE
          if (cacheAction == JmsConsumerParams.CACHE_INVALIDATE)
          {
            // Closed consumers are rebuilt from the new parameters the next time getConsumer finds
            // none cached.
            closeAllConsumers(consId);
          }
          // alter the cached consumers if cache = CACHE_CHANGE
          if (cacheAction == JmsConsumerParams.CACHE_CHANGE)
          {
            // tell cons framework to alter the object currently allocated to it
            alterAllConsumers(consId, newParams);
          }
        }

      } catch(GatewayException e) { m_tracer.exception(e); }
    }
    m_apiTracer.methodExit("MQJmsLink.alterConsumer");
  }

  /**
   Unregister a receive message consumerId - this method will close
   and remove all consumerId-specific resources for this operation
   <br>
   @param consId a non-null, non-empty String identifying
      prior registrations within this driver instance.
   */

  public void unregisterConsumer(String consId)
  {
    m_apiTracer.methodEntry("MQJmsLink.unregisterConsumer");

    // no check of isValidLink() so that admin works while down.
    unregisterConsumerP(consId, false);

    m_apiTracer.methodExit("MQJmsLink.unregisterConsumer");

    return;
  }



  protected void alterCachedConsumer(MsgConsumer cons, ConsumerParams newParams)
      throws GatewayException
  {
    if (null != cons) {
      ((JmsConsumer)cons).alter((JmsConsumerParams)newParams);
    }
  }

  // ----- send message management  -------

  /**
   Register a JMS producer with the producer unique id,
   the transformation and options.

   <br>
   @param prodId a non-null, non-empty String identifying
      this producer.
   @param dest the ref to the destData for this producer.
   @param fixedTrans - the fixed transformation name to use
   @param options options
   */

  public void registerProducer(String prodId,
                               DestData dest,
                               String fixedTrans,
                               Hashtable options)
  {
    m_apiTracer.methodEntry("MQJmsLink.registerProducer");

    if (isValidLink())
    {
      ProducerParams prodP = new JmsProducerParams(prodId,
                                                   dest,
                                                   fixedTrans,
                                                   false, // do not allow logging
                                                   options);
      if (m_tracer.isLevel(3)) m_tracer.trace("Register Producer:\n"+prodP.toTraceString(), 3);
      // A duplicate producer ID is only logged; the first registration stays in effect.
      if (!registerProducerP(prodP, false))
      {
        // error, producer ID already exists
        m_tracer.log("MQJmsLink.registerProducer: Error: producer ID already registered: "
                     +prodId);
      }
    }

    m_apiTracer.methodExit("MQJmsLink.registerProducer");
  }

  protected void alterCachedProducer(MsgProducer prod, ProducerParams newParams)
      throws GatewayException
  {
    if (null != prod) {
      ((JmsProducer)prod).alter((JmsProducerParams)newParams);
    }
  }


  /**
   Alter a registered JMS producer identified by producer unique id.
   The new values are checked against the cached ProducerParams object.
   <br>
   @param prodId a non-null, non-empty String identifying
      this producer.  For JMS, it will invalidate the producer
      if the fixedtransformation is altered and will alter the
      producer object (session specific) of changed options.
   @param fixedTransformation the fixed transformation name
   @param options the options
   */

  public void alterProducer(String prodId,
                            String fixedTransformation,
                            Hashtable options)
  {
    m_apiTracer.methodEntry("MQJmsLink.alterProducer");

    JmsProducerParams params;
    try {
      // Unlike alterConsumer, no validity check is made, so producer parameters can be altered
      // while the link is down.
      params = (JmsProducerParams) getProducerP(prodId);


      int cacheAction = params.alterParamsCheck(fixedTransformation, options);

      if (cacheAction != ProducerParams.NO_CHANGE)
      {
        JmsProducerParams newParams = new JmsProducerParams(params,
                                         fixedTransformation,
                                         options);

        // Stored before invalidation or alteration so that recreated producers pick up the new
        // parameters.
        putProducerP(newParams, true);

        // always free the producers if cache = INVALIDATE
        if (cacheAction == JmsProducerParams.CACHE_INVALIDATE)
        {
          closeAllProducers(prodId);
        }
        // alter the cached producers if cache = CACHE_CHANGE
        if (cacheAction == JmsProducerParams.CACHE_CHANGE)
        {
          // tell prod framework to alter the object currently allocated to it
          alterAllProducers(prodId, newParams);
        }
      }
    }  catch(GatewayException ge) {
      m_tracer.exception(ge);
    }

    m_apiTracer.methodExit("MQJmsLink.alterProducer");
  }

  /**
    Unregister a producer for this link - this removes
    it from the MsgLink's list and closes and frees any cached connections.

    @param prodId a previously-resgitered producer Id.

   */

  public void unregisterProducer( String prodId )
  {
    m_apiTracer.methodEntry("MQJmsLink.unregisterProducer");

    // no check of isValidLink() so that admin works while down.
    unregisterProducerP(prodId, false);

    m_apiTracer.methodExit("MQJmsLink.unregisterProducer");

    return;
  }


  /**
   Get the destination message consumer given the registered destination
   consumer ID.<br>
   A JMS consumer cached in the session is returned (browsers are reset),
   or a new one is created from the registered parameters.

   @param consId a pre-registered non-null, non-empty String identifying
                 publications/subscriptions for a registered juncture
                 within this driver instance.
   @param oph the non-null transactional handle.
   @return a JmsConsumer object for this consumer ID.
   @exception GatewayException a gateway-specific error exception
   @see oracle.mgw.common.MsgConsumer
   */

  public MsgConsumer getConsumer(String consId,
                                 OPHandle oph)
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.getConsumer");

    checkValidLink();

    if (oph == null)
    {
      throw MgwUtil.GatewayException(null,
                                     203,
                                     "OPHandle");
    }
    JmsSession session = JmsUtil.castJms(oph);

    // A consumer cached in this session is reused; only a browser position is reset so that it
    // starts over.
    JmsConsumer consumer = (JmsConsumer)session.getConsumer(consId);
    if (null == consumer) {
      JmsConsumerParams params =
          (JmsConsumerParams)getConsumerP(consId);
      // An unregistered consumer ID is rejected with error 201.
      if (null == params) {
        throw MgwUtil.GatewayException(null,
                           201,
                           "consumer ID not registered: " + consId);
      }
      // The new consumer is added to the session cache so the same session reuses it next time.
      consumer = session.createConsumer(params);
      session.addConsumer(consId, consumer);
    } else {
      consumer.resetBrowser();
    }
    m_apiTracer.methodExit("MQJmsLink.getConsumer");
    return consumer;
  }


  /**
   Create or get a cached JMS producer for the producer unique id, with the
   given transformation and options.

   <br>
   @param prodId a non-null, non-empty String identifying
      this producer.
   @param oph the non-null transactional handle.
   @return the initialized producer object
   */

  public MsgProducer getProducer(String prodId,
                                 OPHandle oph)
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.getProducer");

    checkValidLink();

    if (oph == null)
    {
      throw MgwUtil.GatewayException(null,
                                     203,
                                     "OPHandle");
    }
    JmsSession session = JmsUtil.castJms(oph);
    JmsProducer producer  = (JmsProducer)session.getProducer(prodId);
    if (producer == null) {
      // Unlike getConsumer, a missing registration is not checked here; a null params is passed
      // straight to createProducer.
      JmsProducerParams params = (JmsProducerParams)getProducerP(prodId);
      producer  = session.createProducer(params);
      session.addProducer(prodId, producer);
    }

    m_apiTracer.methodExit("MQJmsLink.getProducer");

    return producer;
  }


  /**
   Send a message to the remote JMS destination.

   The actual JMS Producer object is owned by the job layer that
   created it via MQJmsLink.getProducer.

   @param msg the message objec to send
   @param pr the producer to use.
   @return a MessageID for the given JMS message
   @exception GatewayException
   @see oracle.mgw.common.MessageException
   */

  public MessageID send(Message msg, MsgProducer pr)
      throws MessageException, GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.send");

    JmsProducer jmsProd = JmsUtil.castJms(pr);
    MessageID msgId = jmsProd.produce(msg);

    m_apiTracer.methodExit("MQJmsLink.send");
    return msgId;
  }

  /**
    Permanently remove a message from a destination queue by receiving it
    with a message ID selector in the given operation.

    @return true if a message was received, false otherwise.
   */
  public boolean removeMsg(OPHandle oph,
                           String consId,
                           MessageID mid)
      throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.removeMsg");

    JmsSession session = JmsUtil.castJms(oph);
    JmsConsumerParams oldParams =
        (JmsConsumerParams)getConsumerP(consId);

    // create a selector filter
    String selector = JmsUtil.buildSelector_MessageID(mid);

    // The registered consumer is copied with only the selector replaced, so the same destination
    // and subscription name are used while matching just the one message ID.
    JmsConsumerParams params = new JmsConsumerParams(
        oldParams,
        selector,
        null,
        null);

    JmsConsumer consumer = session.createConsumer(params);
    javax.jms.Message jmsMsg = null;
    try {
      // A zero timeout is passed to jmsReceive; the result is null when no message matches the
      // message ID selector, which makes this method return false.
      jmsMsg = consumer.jmsReceive(0);
    } finally {
      // The selector-specific consumer is never added to the session cache, so it must be closed
      // here even when the receive throws.
      consumer.close();
    }
    m_apiTracer.methodExit("MQJmsLink.removeMsg");

    if (null == jmsMsg)
    {
      return false;
    }
    return true;
  }




  /**
   Permanently remove a message not in a transaction from a destination queue.

   Not supported by JMS drivers; always throws.

   @param cons
   @param mid the MessageID of the message to remove
   @exception GatewayException always
   @exception FatalException
   */
  public boolean removeMsg(MsgConsumer cons, MessageID mid)
      throws GatewayException, FatalException
  {
    // this convenience method is not part of the JMS driver implementation
    throw MgwUtil.GatewayException(null, 201,
                                   "Method removeMsg not supported by JMS drivers");
  }


  public Message receive(MsgConsumer cons)
      throws MessageException, GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.receive");

    JmsConsumer jmsCons = JmsUtil.castJms(cons);

    // A zero timeout is passed on to the consumer.
    Message msg = jmsCons.receive(0);

    m_apiTracer.methodExit("MQJmsLink.receive");

    return msg;

  }

  /**
   Permanently get a message by a MessageID not in a transaction.

   Not supported by JMS drivers; always throws.

   @param cons
   @param mid the MessageID of the message to get
   @exception GatewayException always
   @exception FatalException
   */
  public Message receive(MsgConsumer cons,
                         MessageID mid)
      throws MessageException, GatewayException, FatalException
  {
    throw MgwUtil.GatewayException(null, 201,
                     "Method receive by message ID not supported by JMS drivers");
  }


  /**
   Move a message, selected by its MessageID, from the consumer's queue
   to the given exception queue.  Not allowed for topics.

   @param  oph the required JMS OPHandle.
   @param consId the consumer id querying the destQueue.
   @param exq the registered exception queue to move it to
   @param mid the MessageID of the message to use as the selection
              criteria<br>
   @return a MessageID for the moved message, or null if no message
           matched
   @exception GatewayException a gateway-specific error exception
   @exception FatalException a fatal gateway-specific error exception
   */
  public MessageID moveToExceptionQueue(OPHandle oph,
                                        String consId,
                                        DestData exq,
                                        MessageID mid)
      throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.moveToExceptionQueue");
    JmsMessageID newMid = null;

    JmsSession session = JmsUtil.castJms(oph);

    JmsConsumerParams oldParams =
        (JmsConsumerParams)getConsumerP(consId);
    DestData srcq = oldParams.getDestination();
    // Only queues are handled: the receive-then-produce move below is done on a point-to-point
    // source.
    if (srcq.isTopic())
    {
      throw MgwUtil.GatewayException(null, 201,
          "moveToExceptionQueue should not be called for a JMS Topic: "+
          srcq.getDestParams().getNativeName());
    }
    // create a selector filter
    String selector = JmsUtil.buildSelector_MessageID(mid);
    JmsConsumerParams consParams = new JmsConsumerParams(
        oldParams,
        selector,
        null,
        null);
    JmsProducerParams prodParams =
        new JmsProducerParams(
        "temp",
        exq,
        null,
        false, // no logging, we do it manually
        null);
    // Marks the producer as the exception message handler; logging is disabled here because the
    // caller logs the move itself.
    prodParams.setExceptionMsgHandler(true);
    JmsConsumer  consumer = null;
    JmsProducer  producer = null;

    try {
      // may want to re-use these for each producer/consumer pair
      consumer = session.createConsumer(consParams);
      producer = session.createProducer(prodParams);

      // The receive and the produce share one session, so the move is atomic only when the caller
      // commits or rolls back that session.
      javax.jms.Message jmsMsg = consumer.jmsReceive(0);
      if (jmsMsg != null)
      {
        newMid = producer.produce(jmsMsg);
      }
    } catch (MessageException me) {
      // Message-level failures are rethrown as a GatewayException 1000, keeping the original as
      // the cause and its reason as the text.
      throw MgwUtil.GatewayException(me, 1000,
          me.getReason());
    } finally {
      // Both temporary objects are closed whether or not the move succeeded; either may still be
      // null if creation failed.
      try {
        if (null!=consumer) consumer.close();
      } finally {
        if (null!=producer) producer.close();
      }
    }
    m_apiTracer.methodExit("MQJmsLink.moveToExceptionQueue");
    return newMid;
  }


  /**
   Send the message to an exception queue.
   This is the same as 'send' except that a temporary producer
   without logging is used.

   @param dest the DestData for this provisioned queue
   @param msg the message objec to send
   @return a MessageID for the sent message, or null if msg is null.

   @exception GatewayException a gateway-specific error exception
   @exception FatalException a fatal gateway-specific error exception
   */

  public MessageID sendToExceptionQueue(OPHandle oph,
                                        DestData dest,
                                        Message msg)
      throws GatewayException, FatalException
  {
    m_apiTracer.methodEntry("MQJmsLink.sendToExceptionQueue");

    MessageID smid = null;

    JmsSession session = JmsUtil.castJms(oph);

    // A null message sends nothing and returns a null MessageID, with no producer created.
    if (msg != null)
    {
      JmsProducerParams params = new
          JmsProducerParams(
          "temp",
          dest,
          null,
          false, // set loggingOff
          null);
      params.setExceptionMsgHandler(true);

      JmsProducer  prod  = session.createProducer(params);
      try{
        smid = prod.produce(msg);
      } catch (MessageException me) {
        throw MgwUtil.GatewayException(me, 1000,
          me.getReason());
      } finally {
        // The temporary producer is never cached in the session, so it is closed on every path.
        prod.close();
      }
    }

    m_apiTracer.methodExit("MQJmsLink.sendToExceptionQueue");
    return smid;
  }



  /**
   * Create the durable subscription for the topic of consId.
   * The subscription continues until it is canceled.
   * @param consId The consumer Id for the topic
   * @throws oracle.mgw.common.GatewayException
   */
  public void subscribe(String consId )
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.subscribe");

    JmsConsumerParams params = (JmsConsumerParams)getConsumerP(consId);
    // Only topic consumers can hold a durable subscription; error 201 is thrown for queues.
    if (params.getDestination().isTopic() == false )
    {
      throw MgwUtil.GatewayException(null,201,
            params.getDestination().getDestParams().getNativeName() +" is not a topic.");

    }

    resetHandles();

    synchronized(m_adminLock)
    {
      JmsSession session = (JmsSession)m_adminOphPool.getHandle();

      JmsConsumer subscriber = null;
      try
      {
        // Creating the consumer creates the durable subscription; the subscriber itself is closed
        // afterwards, while the subscription remains.
        subscriber = session.createConsumer(params);

        // must commit the OPH to keep the durable link.
        commitOph(session);
      } finally {
        // The session goes back to the pool before the subscriber is closed; a close failure is
        // logged rather than thrown.
        session.checkin(true);
        try {
          if (null != subscriber) subscriber.close();
        } catch (GatewayException e) {
          m_logger.exception(FACILITY, e);
        }
      }
    }

    if (m_logger.isTRACE_LITE(COMPONENT))
    {
      m_logger.trace(FACILITY,
                     "created durable subscriber: "+params.getSubName(),
                     1, COMPONENT);
    }


    m_apiTracer.methodExit("MQJmsLink.subscribe");
  }

  /**
   * Remove the durable subscription of consId.
   * @param consId The consumer Id for the topic
   * @throws oracle.mgw.common.GatewayException
   */
  public void unsubscribe(String consId)
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.unsubscribe");

    JmsConsumerParams params = (JmsConsumerParams)getConsumerP(consId);

    resetHandles();

    synchronized(m_adminLock)
    {
      JmsSession session = (JmsSession)m_adminOphPool.getHandle();

      try
      {
        // The subscription name stored with the consumer parameters, including its prefix, is the
        // one removed.
        session.unsubscribe(params.getSubName());

        commitOph(session);
      } finally {
        session.checkin(true);
      }
    }

    if (m_logger.isTRACE_LITE(COMPONENT))
    {
      m_logger.trace(FACILITY,
                     "removed durable subscriber: "+params.getSubName(),
                     1, COMPONENT);
    }

    m_apiTracer.methodExit("MQJmsLink.unsubscribe");

    return;
  }


  /**
   * No-op for this driver.
   * @param consId
   * @throws oracle.mgw.common.GatewayException
   */
  public void updateSub(String consId)
      throws GatewayException
  {
    m_apiTracer.methodEntry("MQJmsLink.updateSub");
    m_apiTracer.methodExit("MQJmsLink.updateSub");
  }

  /**
   * Handle an event object supplied by the Gateway engine.
   * The event is passed on to the base link.
   *
   * @param  event one of the statically-defined Event values
   */
  public void handleEvent(Event event)
  {
    m_apiTracer.methodEntry("MQJmsLink.handleEvent");

    super.handleEvent(event);

    m_apiTracer.methodExit("MQJmsLink.handleEvent");
  }

  // ----- internal reusable methods -------

  /**
   * Implementation must provide this method to initialize operation handle
   * factories and associated resources.
   *
   * @exception GatewayException Links can throw these exceptions
   */
  protected void initHandlesFactories()
      throws GatewayException
  {
    int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry("MQJmsLink.initHandlesFactories", null, 3);

    m_apiTracer.trace("MQJmsLink.initHandlesFactories",
        "initialize OPHandle factories", 3, event);

    // apply the current link parameters before creating the connection.
    m_connFactory.changeParams((MQLinkParamsNFactory)m_linkParams);
    m_conn = m_connFactory.createConnection();

    m_apiTracer.trace("MQJmsLink.initHandlesFactories",
        "assign OPHandle factories to pools", 3, event);

    // ---- resource allocation on the pools
    // pass the wrapped conn object
    m_msgOphPool.setOPHandleFactory(m_conn, true);
    m_logOphPool.setOPHandleFactory(m_conn, true);
    m_adminOphPool.setOPHandleFactory(m_conn, true);

    m_apiTracer.methodExit("MQJmsLink.initHandlesFactories", null, 3);
    return;
  }


  /**
   * Implementation must provide this method to close connections.
   * It destroys the handles in each pool, detaches the pool
   * factories and closes the JMS connection.
   */
  protected void closeResetHandlesFactories()
  {
    int event = m_apiTracer.getEntryEvent();
    m_apiTracer.methodEntry("MQJmsLink.closeResetHandlesFactories", null, 3);

    m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories",
        "close pooled OPHandles", 1, event);

    // Each pool's handles are destroyed and its factory detached before the shared connection is
    // closed, so no pooled session outlives its connection.
    if (null != m_msgOphPool)
    {
      m_msgOphPool.destroyHandles();  // close generic cached and users
      m_msgOphPool.setOPHandleFactory(null, false);
    }
    m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories",
        "closed messaging connections", 3, event);

    if (null != m_logOphPool)
    {
      m_logOphPool.destroyHandles();
      m_logOphPool.setOPHandleFactory(null, false);
    }
    m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories",
        "closed logging connection", 3, event);

    if (null != m_adminOphPool)
    {
      m_adminOphPool.destroyHandles();
      m_adminOphPool.setOPHandleFactory(null, false);
    }
    m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories",
        "admin connection closed", 3, event);

    if (m_conn != null)
    {
      try {
        m_conn.close();
        m_apiTracer.trace("MQJmsLink.closeResetHandlesFactories",
            "JMS connection closed", 3, event);
      } catch(Exception e) {
        // A failure closing the connection is logged only, so reset always finishes and m_conn is
        // cleared.
        m_logger.exception(FACILITY, e);
      }
    }
    // Clearing the field lets the next initHandlesFactories create a fresh connection.
    m_conn = null;

    m_apiTracer.methodExit("MQJmsLink.closeResetHandlesFactories", null, 3);
    return;
  }

} // end MQJmsLink
