/*
 * Connects the gateway's message-link interface to a TIBCO Rendezvous (rvd) transport. The
 * constructor opens the process-wide Rendezvous machinery through class statics guarded by
 * c_syncObj. That machinery includes the string encoding, the advisory callback, the intra-process
 * advisory listeners and a dispatcher, and a live-link count shared by all instances tracks its
 * users. Each instance then builds its own transport under m_syncObj, and close undoes both
 * levels, shutting the machinery down when the count reaches zero. Consumers and producers are
 * first stored as parameter records; subscribe turns a consumer record into an RVSubscriber, and
 * getConsumer/getProducer hand out objects attached to an operation handle whose count
 * startOperation caps and commit/rollback release.
 */
package oracle.mgw.drivers.rv;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.mgw.common.DestData;
import oracle.mgw.common.DestParams;
import oracle.mgw.common.Event;
import oracle.mgw.common.FatalException;
import oracle.mgw.common.GatewayException;
import oracle.mgw.common.LogIdSet;
import oracle.mgw.common.Message;
import oracle.mgw.common.MessageException;
import oracle.mgw.common.MessageID;
import oracle.mgw.common.MgwLog;
import oracle.mgw.common.MgwUtil;
import oracle.mgw.common.MsgConsumer;
import oracle.mgw.common.MsgLink;
import oracle.mgw.common.MsgLinkParamsNFactory;
import oracle.mgw.common.MsgProducer;
import oracle.mgw.common.OPHandle;

/**
 * Each instance owns one transport and its own registries, while the static fields are shared by
 * every instance and are read and written only under c_syncObj.
 */
public class RVLink implements MsgLink {

    /**
     * Factory the link was built from; its name labels every trace and log entry and becomes the
     * transport description.
     */
    private RVLinkParamsNFactory m_rvLPF;

    /**
     * Service, network and daemon are read once in the constructor and passed unchanged to the rvd
     * transport constructor each time the transport is rebuilt.
     */
    private String m_service;

    private String m_network;

    private String m_daemon;

    private String m_version;

    /**
     * Link options, possibly null; the only key read here is RV_ADVSUBJECTS, a colon-separated
     * list of advisory subjects for this link's transport.
     */
    private Hashtable m_options;

    /**
     * Maps destination ID to DestData; register and unregister lock on this table itself.
     */
    private Hashtable m_dests = new Hashtable();

    /**  
     *  TIBRV transport
     */
    private TibrvTransport m_transport = null;

    private MgwLog m_logger = MgwLog.getMgwLogger();

    /**
      * all registered consumers' parameters. Map of (consID--RVConsumerParams).
      */
    private Hashtable m_consParams;

    /**
      * all registered producers' parameters. Map of (prodID--RVProducerParams);
      */
    private Hashtable m_prodParams;

    /**
      * all subscribers. Map of (consID--RVSubscriber);
      */
    private Hashtable m_subscribers;

    /**
     * max opHandles
     */
    private int m_maxHandles;
    
    /**
     * current opHandle number 
     */
    private int m_handleCount = 0;

    /**
     * Sync obj for op handle
     */
    private Object m_handleSync = new Object();

    /**
     * sync obj for private operations
     */
    private  Object m_syncObj = new Object();
    
    /**
     * listeners for transport specific advisory msg
     */
    private  Vector m_tranAdvListeners = new Vector();
    
    //////////////////////////////////
    // static fields for Tibrv
    //////////////////////////////////
    private static final String FACILITY = "RVD";
    
    /**
     * Passed as the component argument to every trace-level check and trace call in this class.
     */
    public static final int COMPONENT = 1024;

    /**
     * sync obj for class operations
     */
    private  static Object c_syncObj = new Object();

    /**
     * Number of RVLink object
     */
    private  static int c_rvlinkCount = 0;

    /**
     * encoding set
     */
    private static boolean c_encodingSet = false;

    /**
     * advisory callback handler
     */
    private static TibrvMsgCallback c_advHandler = null;

    /**
     * Set once intra-process advisory listeners have been created for the current machinery
     * lifetime, and cleared when Tibrv is reopened, so those subjects are subscribed at most once
     * per open.
     */
    private  static boolean c_intraAdvSet = false;

    /**
     * listener for system intra-proc advisory  msg
     */
    private  static Vector c_intraAdvListeners = new Vector();

    /**
     * dispatcher for system intra-proc advisory msg
     */
    private  static TibrvDispatcher c_dispatcher = null;

    
    //>>>>>>>>>>>>>>>>>>>>>>>>
    // Constructor
    //>>>>>>>>>>>>>>>>>>>>>>>>

	RVLink(RVLinkParamsNFactory params, int maxThreads) {
	
		// maxThreads becomes the cap on concurrently open operation handles and is also handed to
		// each RVSubscriber built in subscribe.
		m_rvLPF = params;
		m_service = params.getService();
		m_network = params.getNetwork();
		m_daemon = params.getDaemon();
		m_options = params.getOptions();
		m_maxHandles = maxThreads;

		m_consParams = new Hashtable();
		m_prodParams = new Hashtable();
	
		m_subscribers = new Hashtable();

		// The count is raised under c_syncObj so that close can tell when the last link goes away
		// and the shared machinery may be closed.
		synchronized (c_syncObj) {
			c_rvlinkCount++;

			if (m_logger.isTRACE_LITE(COMPONENT)) {
				m_logger.trace(FACILITY, "created a new RVLink: " 
						+ m_rvLPF.getName() +", total number of RVlinks: " 
						+ c_rvlinkCount, 1, COMPONENT);
			}
		}

		// A connection failure is logged rather than thrown, so construction always succeeds;
		// getProducer and subscribe call makeConnection again when checkConnection reports no
		// valid transport.
		try {
			makeConnection();
		}
		catch (GatewayException ge) {
			m_logger.logMsgEx(FACILITY, 900, m_rvLPF.getName(), ge);
		}
	}

    /**
     * Destroys this link's transport, then lowers the shared count; only the close that brings the
     * count to zero destroys the dispatcher and closes Tibrv.
     */
    public void close(){
                      
        if (m_logger.isTRACE_LITE(COMPONENT)){
            m_logger.trace(FACILITY, "entering close " + m_rvLPF.getName(), 
                           1, COMPONENT);
        }
        
		// The transport reference is left non-null after destroy, so later connection checks
		// depend on isValid rather than on a null test.
		synchronized(m_syncObj) {

			if (m_transport != null) {
				m_transport.destroy();
			}
		}

		synchronized(c_syncObj) {
			c_rvlinkCount--;

			if (m_logger.isTRACE_LITE(COMPONENT)) {
				m_logger.trace(FACILITY, "closed RVLink: " + m_rvLPF.getName() 
						+ ", total number of RVlinks: " + c_rvlinkCount, 
						1,COMPONENT);
			}

			// c_dispatcher keeps its reference here; makeConnection destroys and replaces it after
			// the next Tibrv.open.
			if (c_rvlinkCount == 0) {
				
				/**
				 * destroy advisory dispatcher
				 */
				if (c_dispatcher != null) {
					c_dispatcher.destroy();
					if (m_logger.isTRACE_LITE(COMPONENT)) {
						m_logger.trace(FACILITY, "destroyed the advisory dispatcher.", 
								1,COMPONENT);
					}
				}

				/**
				 * close global machinery
				 */
				if (Tibrv.isValid()) {
					try {
						Tibrv.close();
						if (m_logger.isTRACE_LITE(COMPONENT)) {
							m_logger.trace(FACILITY, "closed tibrv machinery.", 
									1,COMPONENT);                
						}
						
					}
					catch (TibrvException ge) {
						// A failure to close the machinery is only logged, so close itself never
						// throws.
						m_logger.logMsgEx(FACILITY, 900, m_rvLPF.getName(), ge);
					}
				}

			}
		}

        if (m_logger.isTRACE_LITE(COMPONENT)){
            m_logger.trace(FACILITY, "leaving close " + m_rvLPF.getName(), 
                           1,COMPONENT);
        }
    }
    
	
    public MsgLinkParamsNFactory getLinkParamsNFactory() {
		return m_rvLPF;
	}
     
    /**
     * The argument is only type-checked; reconnection uses the service, network, daemon and
     * options stored by the constructor.
     */
    public void alterLinkParams(MsgLinkParamsNFactory params){
                            
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering alterLinkParams " + params.getName(), 
                           1,COMPONENT);
        }
                    
        // Any other factory type is rejected with message 204 and the method returns without
        // touching the connection.
        if (!(params instanceof RVLinkParamsNFactory)){
            String exp = "MsgLinkParamsNFactory";                
            String act = "MQLinkParamsNFactory";                
            m_logger.logMsg(FACILITY, 204, exp, act);                
            return;
        }
        
        try {
			// makeConnection rebuilds the transport only if it is missing or invalid, so a healthy
			// connection is left as it is.
			makeConnection();
		}
		catch (GatewayException ge) {
			m_logger.logMsgEx(FACILITY, 900, m_rvLPF.getName(), ge);
		}
                        
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving alterLinkParams " + params.getName(), 
                           1,COMPONENT);
        }
    }


    /**
     * True only when a transport exists and reports itself valid; it locks m_syncObj, the same
     * lock makeConnection and close use for the transport.
     */
    private boolean checkConnection(){
        
        synchronized(m_syncObj){
            if ((m_transport != null) && (m_transport.isValid())) {
                return true;
            } else {
                return false;
            }
        }
    }

    
	/**
	 * Runs in two phases: the shared machinery under c_syncObj, then this link's transport under
	 * m_syncObj. Any TibrvException becomes GatewayException 900, and encoding or handler-class
	 * problems raise 910 or 912.
	 */
	private void makeConnection() throws GatewayException {

		try {
			synchronized(c_syncObj) {
		        
				// When the machinery is not open (first link, or after the last link closed it),
				// it is opened and every class static is reset so each piece below is rebuilt for
				// the new machinery.
				if (!Tibrv.isValid()) {
					Tibrv.open(2);

					/**
					 * Reset class level static field, before tibrv machinery is started.
					 */
					c_encodingSet = false;
					c_advHandler = null;
					c_intraAdvSet = false;
					c_intraAdvListeners.clear();
					if (c_dispatcher != null) {
						c_dispatcher.destroy();
						c_dispatcher = null;
					}
					if (m_logger.isTRACE_LITE(COMPONENT)) {
						m_logger.trace(FACILITY, "start tibrv machinery.", 
								1,COMPONENT);
					}
				}

				/**
				 * set encoding once per class
				 */
				String code = System.getProperty("oracle.mgw.tibrv.encoding");        
				// The encoding comes from the system property oracle.mgw.tibrv.encoding and is
				// applied once per machinery open; without the property the library default stays.
				// An unsupported name raises 910 and leaves c_encodingSet false, so the next call
				// tries again.
				if (code != null) {
					if (!c_encodingSet) {
						try {
							TibrvMsg.setStringEncoding(code);
							c_encodingSet = true;
							if (m_logger.isTRACE_LITE(COMPONENT)) {
								m_logger.trace(FACILITY, "set RV encoding to " + code, 
										1,COMPONENT);
							}
						}
						catch (UnsupportedEncodingException se) {
							throw  MgwUtil.GatewayException(se, 910, code);
						}
					}

				}
				
				/**
				 * construct advisory msg handler 
				 */
				if (c_advHandler == null) {
					// The property names a class created by MgwUtil.getObjInstance; unless the
					// result implements TibrvMsgCallback, 912 is thrown. Without the property,
					// RVAdvisoryHandler is used. The one handler serves every advisory listener of
					// every link.
					String className = System.getProperty("oracle.mgw.tibrv.advMsgCallback");
					if (className != null) {
						Object obj = MgwUtil.getObjInstance(className);

						if (obj instanceof TibrvMsgCallback) {
							c_advHandler = (TibrvMsgCallback)obj;
							if (m_logger.isTRACE_LITE(COMPONENT)) {
								m_logger.trace(FACILITY, 
										"set advisory msg handler to " + className, 
										1,COMPONENT);
							}
						}
						else {
							throw MgwUtil.GatewayException(null, 912, className);
						}
					}
					else {
						c_advHandler = new RVAdvisoryHandler();
						if (m_logger.isTRACE_LITE(COMPONENT)) {
							m_logger.trace(FACILITY, "set advisory msg handler to the default", 
									1,COMPONENT);
						}
					}
				}

				/**
				 * create listener for system intra-proc advisory  msg 
				 */
				String advStr = System.getProperty("oracle.mgw.tibrv.intraProcAdvSubjects");
				// Subjects are colon-separated, so "A.B:C.D" yields two listeners, on A.B and on
				// C.D. A subject that fails is logged as 911 and skipped, and c_intraAdvSet is
				// still set, so it is not retried until the machinery is reopened.
				if (advStr != null) {
					if (! c_intraAdvSet) {
						StringTokenizer st = new StringTokenizer(advStr, ":");

						while (st.hasMoreTokens()) {
							String advTopic = st.nextToken();

							try {
								// Bound to the process transport and delivering into the default
								// queue, which the dispatcher created below drains.
								TibrvListener advl = new TibrvListener(Tibrv.defaultQueue(), 
										c_advHandler, Tibrv.processTransport(), advTopic, null);
								if (m_logger.isTRACE_LITE(COMPONENT)) {
									m_logger.trace(FACILITY, 
											"listening on system advisory topic: " + advTopic, 
											1,COMPONENT);
								}
								c_intraAdvListeners.add(advl);
							}
							catch (TibrvException ae) {
								m_logger.logMsgEx(FACILITY, 911, advTopic, ae);
							}
						}
						c_intraAdvSet = true;
					}
				}       

				/**
				 * create advisory dispatcher
				 */
				if (c_dispatcher == null) {
					// One dispatcher thread drains the default queue, so it serves the
					// intra-process and the per-transport advisory listeners alike; it is created
					// only while c_dispatcher is null.
					c_dispatcher = new TibrvDispatcher("MGW_Intraproc_Adv_Dispatcher", Tibrv.defaultQueue());        
					if (m_logger.isTRACE_LITE(COMPONENT)) {
						m_logger.trace(FACILITY, "started advisory dispachter.", 
								1,COMPONENT);
					}
				}
			}

      
			synchronized(m_syncObj) {
				// Only a missing or invalid transport is replaced; a valid one, with its advisory
				// listeners, is kept.
				if ((m_transport == null) || (!m_transport.isValid())) {
					/**
					 * destroy the old connection 
					 */
					if (m_transport != null) {
						// The old, no longer valid transport is destroyed before the new one is
						// built.
						m_transport.destroy();
					}

					// If this constructor throws, m_transport keeps its previous reference and the
					// exception leaves through the outer catch as 900.
					m_transport = new TibrvRvdTransport(m_service, m_network, m_daemon);
					// The advisory listener list is restarted for the new transport; the entries
					// for the old one are dropped from it.
					m_tranAdvListeners.clear();
					if (m_logger.isTRACE_LITE(COMPONENT)) {
						m_logger.trace(FACILITY, 
								"creating tibrv transport: service:" + m_service 
								+ " network:" + m_network + " daemon:" 
								+ m_daemon + " for link: " + m_rvLPF.getName(), 
								1,COMPONENT);
					}

					//Set description for the transport.
					m_transport.setDescription(m_rvLPF.getName());

					//Create listener for transport specific advisory msg
					String advStr = null;
					if (m_options != null) {
						// Same colon-separated format as the system-wide subjects, but these
						// listeners bind to this link's transport and share c_advHandler and the
						// default queue.
						advStr = (String)m_options.get("RV_ADVSUBJECTS");
					}
					if (advStr != null) {
						StringTokenizer st = new StringTokenizer(advStr, ":");

						while (st.hasMoreTokens()) {
							String advTopic = st.nextToken();

							try {  // transport advisory handler
								TibrvListener lkadvl = new TibrvListener(Tibrv.defaultQueue(), 
										c_advHandler, m_transport, advTopic, null);
								m_tranAdvListeners.add(lkadvl);
								if (m_logger.isTRACE_LITE(COMPONENT)) {
									m_logger.trace(FACILITY, 
											"listening on transport specific advisory topic: " 
											+ advTopic + " for link " + m_rvLPF.getName(), 
											1,COMPONENT);
								}
								
							}
							catch (TibrvException ae) {
								m_logger.logMsgEx(FACILITY, 911, advTopic, ae);
							}
						}
					}
				}
			}
		}
		catch (TibrvException te) {
			// Wraps any Rendezvous failure from either phase with this link's name as message 900.
			throw MgwUtil.GatewayException(te, 900, m_rvLPF.getName());    
		}

	}

    ////////////////////////////////////////
    // Logging support methods
    ////////////////////////////////////////  
    
    public int loggingSupport (){
        // Returns 0, while registerLogSet and startLogOperation throw 201 and unregisterLogSet
        // only logs, so this link offers no log-set support.
        return 0;
    }
    
    public LogIdSet registerLogSet (int whichLog, String subName, String subGuid) throws GatewayException {
        throw MgwUtil.GatewayException(null, 201, "TIBRV does not support logging." +
                                       "registerLogSet() is called.");
    }

    public void unregisterLogSet (LogIdSet idSet) {
        m_logger.logMsg(FACILITY, 201, "TIBRV does not support logging." + 
                        "unregisterLogSet is called.");
    }

    public OPHandle startLogOperation () throws GatewayException {
        throw MgwUtil.GatewayException(null, 201, "TIBRV does not support logging." +
                                       "startLogOperation is called.");
    }

    //////////////////////////////////////
    // common methods for consumer/producer
    //////////////////////////////////////

    public MessageID makeMessageID(byte[] mid) throws GatewayException {
        // Builds the message ID through RVMessageID.makeRVMsgID.
        return RVMessageID.makeRVMsgID(mid);
    }

    public int getMsgCount(String consId) throws GatewayException {

        if (m_logger.isTRACE_HIGH(COMPONENT)){
            m_logger.trace(FACILITY, "entering getMsgCount ", 2, 
                           COMPONENT);
        }
		// The count comes from the RVSubscriber, so subscribe must have run for this consumer ID;
		// otherwise 201 is thrown.
		RVSubscriber sub = (RVSubscriber)m_subscribers.get(consId);

		if (sub == null) {  //subscriber has not been created for the consumer
			throw MgwUtil.GatewayException(null, 201, 
					"subscriber for get polling does not exist:" + consId);
		}

        if (m_logger.isTRACE_HIGH(COMPONENT)){
            m_logger.trace(FACILITY, "leaving getMsgCount ", 2, 
                           COMPONENT);
        }

        return sub.getCount();
    }

    public DestData registerDestination(DestParams dest) throws GatewayException {
 
		if (m_logger.isTRACE_LITE(COMPONENT)) {
			m_logger.trace(FACILITY, "entering registerDestination " + dest.getDestID(),
					1,COMPONENT);
		}

		DestData rdata;
		synchronized(m_dests) {
			// A duplicate ID is only logged; the new DestData then replaces the old entry.
			if (m_dests.containsKey(dest.getDestID())){
				m_logger.logMsg(FACILITY, 200, "destination already registered:" 
						+ dest.getDestID());
			}

			rdata = new DestData(dest, this, false, true);
			m_dests.put(dest.getDestID(), rdata);

			if (m_logger.isTRACE_LITE(COMPONENT)) {
				m_logger.trace(FACILITY, "leaving registerDestination ", 
						1,COMPONENT);
			}
		}

        return rdata;
    }

    public void unregisterDestination(DestData dest){

		if (m_logger.isTRACE_LITE(COMPONENT)) {
			m_logger.trace(FACILITY, "entering unregisterDestination " + dest.getDestID(),
					1,COMPONENT);
		}
		
		synchronized(m_dests) {
			// Removing an unknown ID logs 201 and changes nothing.
			if (m_dests.remove(dest.getDestID()) == null) {
				m_logger.logMsg(FACILITY, 201, "destination not registered: " 
						+ dest.getDestID());
			}
		}
		
		if (m_logger.isTRACE_LITE(COMPONENT)) {
			m_logger.trace(FACILITY, "leaving unregisterDestination ", 
                           1,COMPONENT);
		}
    }

    ////////////////////////////////
    // OPHandle related methods
    ////////////////////////////////

    public OPHandle startOperation() throws GatewayException {

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering startOperation ", 1,
                           COMPONENT);
        }
        
		/**
		 * check number of opHandles
		 */
		synchronized(m_handleSync) {
			// With m_maxHandles of 4, four calls succeed and the fifth throws 201 until a commit
			// or rollback lowers the count; each call returns a fresh RVOPHandle.
			if (m_handleCount >= m_maxHandles) {
				throw MgwUtil.GatewayException(null, 201, 
						"too many opHandles");
			}
			m_handleCount++;
		}

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving startOperation ", 1,
                           COMPONENT);
        }
        
        return new RVOPHandle();
    }

    public void commit(OPHandle oph) throws GatewayException, FatalException {
        
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering commit ", 1,
                           COMPONENT);
        }

        ((RVOPHandle)oph).commit();

		// The count drops only after the handle's commit returns; if that throws, the handle still
		// counts toward the cap. A count already at zero throws 201.
		synchronized(m_handleSync) {
			if (m_handleCount <= 0) {
				throw MgwUtil.GatewayException(null, 201, 
						"opHandle count error");
			}
			m_handleCount--;
		}

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving commit ", 1,
                           COMPONENT);
        }
    }
    

    public void rollback(OPHandle oph) throws GatewayException, FatalException {
    
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering rollback ", 1,
                           COMPONENT);
        }

        ((RVOPHandle)oph).rollback();
		// Same release rule as commit: the count drops only once the handle's rollback has
		// returned.
		synchronized(m_handleSync) {
			if (m_handleCount <= 0) {
				throw MgwUtil.GatewayException(null, 201, 
						"opHandle count error");
			}
			m_handleCount--;
		}

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving rollback", 1,
                           COMPONENT);
        }
    }

    ///////////////////////////////////
    //consumer/producer related methods
    ///////////////////////////////////

    public void registerConsumer(String consId, DestData dest, String subname, String filter,
                                 String transformation, boolean isBrowser, Hashtable options){
    
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering registerConsumer ", 1,
                           COMPONENT);
        }

        // Only a parameter record is stored; nothing listens until subscribe. A duplicate ID keeps
        // the first record and logs 201.
        RVConsumerParams consInfo = new RVConsumerParams(consId, dest, subname, 
                                                         filter, transformation, 
                                                         isBrowser, options);

        synchronized(m_consParams) {

            if (m_consParams.containsKey(consId)) {
                m_logger.logMsg(FACILITY, 201, 
                                "consumer ID already registered: " + consId);
            } else {
                m_consParams.put(consId, consInfo);    
            }
        }

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving registerConsumer ", 1,
                           COMPONENT);
        }

    }

    public void registerProducer(String prodId, DestData dest, String transformation,
                                 Hashtable options){
    
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering registerProducer ", 1,
                           COMPONENT);
        }

        // Stores the producer's parameter record; a duplicate ID keeps the first record and logs
        // 201.
        RVProducerParams prodInfo = new RVProducerParams(prodId, dest, 
                                                         transformation, options);
        
        synchronized(m_prodParams) {

            if (m_prodParams.containsKey(prodId)) {
                m_logger.logMsg(FACILITY, 201, 
                                "producer ID already registered: " + prodId);
            } else {
                m_prodParams.put(prodId, prodInfo);    
            }
        }

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving registerProducer ", 1,
                           COMPONENT);
        }

    }


    
    public void alterConsumer(String consId, String filter, String transformation,
                              Hashtable options){
    
       if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering alterConsumer ", 1,
                           COMPONENT);
        }

        synchronized(m_consParams) {            
            // Only the options are replaced; the filter and transformation arguments are not
            // applied. A live subscriber sees the new options only after updateSub.
            RVConsumerParams consInfo  = (RVConsumerParams)m_consParams.get(consId);
            if (consInfo == null) {
                m_logger.logMsg(FACILITY, 201, 
                                "consumer to alter does not exist: " + consId);
            } else {
                consInfo.setOptions(options);
            }
        }
        
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving alterConsumer ", 1,
                           COMPONENT);
        }
    }

    public void alterProducer(String prodId, String transformation, Hashtable options){
            
       if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering alterProducer ", 1,
                           COMPONENT);
        }
        
        synchronized(m_prodParams) {
            // Only the options change, on the same record object that getProducer passes to new
            // producers.
            RVProducerParams prodInfo  = (RVProducerParams)m_prodParams.get(prodId);
            if (prodInfo == null) {
                m_logger.logMsg(FACILITY, 201, 
                                "producer to alter does not exist: " + prodId);
            } else {
                prodInfo.setOptions(options);
            }
        }

       if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving alterProducer ", 1,
                           COMPONENT);
        }

    }
  
    public void unregisterConsumer(String consId){
        
       if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering unregisterConsumer ", 1,
                           COMPONENT);
        }

        // Removes only the parameter record; a subscriber created for this ID stays in
        // m_subscribers until unsubscribe.
        if (m_consParams.remove(consId) == null) {
            m_logger.logMsg(FACILITY, 201, 
                            "consumer to unregister does not exist: " + consId);
        }

       if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving unregisterConsumer ", 1,
                           COMPONENT);
        }

    }

    public void unregisterProducer(String prodId){
    
       if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering unregisterProducer ", 1,
                           COMPONENT);
        }
      
		// Removes the record from the table; producers already created keep whatever reference
		// they were given.
		if (m_prodParams.remove(prodId) == null) {
			m_logger.logMsg(FACILITY, 201, 
					"producer to unregister does not exist: " + prodId);
		}

       if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving unregisterProducer ", 1,
                           COMPONENT);
        }
    }

    ///////////////////////////////////////
    // getting consumer and producer
    ///////////////////////////////////////

    public MsgConsumer getConsumer(String consID, OPHandle oph) throws GatewayException {

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering getConsumer ", 1,
                           COMPONENT);
        }

        // Needs a prior subscribe; each call creates a new consumer from the subscriber and
        // registers it with the handle so commit or rollback covers it.
        RVSubscriber sub = (RVSubscriber)m_subscribers.get(consID);

        if (sub == null) {  //subscriber does not exist
            throw MgwUtil.GatewayException(null, 201, 
                                           "subscriber does not exist:" + consID);
        }

        RVMsgConsumer consumer = sub.createConsumer();

        ((RVOPHandle)oph).addConsumer(consumer);
        
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving getConsumer ", 1,
                           COMPONENT);
        }

        return consumer;
    }


    public MsgProducer getProducer(String prodID, OPHandle oph) throws GatewayException {
        
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering getProducer ", 1,
                           COMPONENT);
        }

        // Reconnects first if needed, so the producer gets the transport current at this call.
        if (!checkConnection()) {
            makeConnection();
        }

        RVProducerParams prodInfo = (RVProducerParams)m_prodParams.get(prodID);

        if (prodInfo == null) {
            m_logger.logMsg(FACILITY, 201, "producerId does not exist: " 
                            + prodID);        
        }

        RVMsgProducer producer = new RVMsgProducer(m_transport, prodInfo);

        ((RVOPHandle)oph).addProducer(producer);

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving getProducer ", 1,
                           COMPONENT);
        }

            return producer;
     }

    
    //////////////////////////////////
    // Sending/Receiving messages
    //////////////////////////////////

    public MessageID send(Message msg, MsgProducer pr)
        throws MessageException, GatewayException {
        
        // Any producer not made by getProducer is rejected with 204, naming the expected and
        // actual types.
        if (pr instanceof RVMsgProducer) {
            return ((RVMsgProducer)pr).send(msg);
        }
        else {
            throw MgwUtil.GatewayException(null, 204, "MsgProducer", 
                                           "RVMsgProducer");
        }
        
    }

    public Message receive(MsgConsumer cons)
        throws MessageException, GatewayException, FatalException {

        // Any consumer not made by getConsumer is rejected with 204.
        if (cons instanceof RVMsgConsumer) {
            return ((RVMsgConsumer)cons).receive();
        }
        else {
            throw MgwUtil.GatewayException(null, 204, "MsgConsumer", 
                                           "RVMsgConsumer");
        }
    }


    public Message receive(MsgConsumer cons, MessageID mid)
        throws MessageException, GatewayException, FatalException {
        
        // Receiving by message ID always throws 201.
        throw MgwUtil.GatewayException(null, 201, 
                                       "TIBRV does not support receive by msgid.");    
    }

    ///////////////////////////////////
    // Direct support for transactions
    ///////////////////////////////////

    public boolean removeMsg(OPHandle oph, String consId, MessageID mid)
        throws GatewayException, FatalException {
    
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering removeMsg ", 1,
                           COMPONENT);
        }

        // The subscriber is found by consumer ID; the removal itself is done by the handle, inside
        // its operation.
        RVSubscriber sub = (RVSubscriber)m_subscribers.get(consId);

        if (sub == null) { 
            throw MgwUtil.GatewayException(null, 201, 
                                           "subscriber does not exist:" + consId);
        }

        RVOPHandle rvOph = (RVOPHandle)oph;
        
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving removeMsg ", 1,
                           COMPONENT);
        }

        return rvOph.removeMsg(mid, sub);
    }
    
    public MessageID moveToExceptionQueue(OPHandle oph, String consId, 
                                          DestData dest, MessageID mid)
        throws GatewayException, FatalException {

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering moveToExceptionQueue ", 1,
                           COMPONENT);
        }

        // The destination must be registered with this link; its native name is the subject the
        // handle moves the message to.
        if (! m_dests.containsKey(dest.getDestID())) {
            throw MgwUtil.GatewayException(null, 201, 
                                           "destination not registered: "
                                           + dest.getDestID());
        }

        String subject = dest.getDestParams().getNativeName();
        RVSubscriber sub = (RVSubscriber)m_subscribers.get(consId);

        if (sub == null) {  // subscriber does not exist
            throw MgwUtil.GatewayException(null, 201, 
                                           "subscriber does not exist:" + consId);
        }

        RVOPHandle rvOph = (RVOPHandle)oph;
        
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving moveToExceptionQueue ", 1,
                           COMPONENT);
        }

        return rvOph.moveMessage(subject, mid, sub);
    }

    public MessageID sendToExceptionQueue(OPHandle oph, DestData dest, Message msg)
        throws GatewayException, FatalException {

        /* The method is not implemented in RVLink */
        throw MgwUtil.GatewayException(null, 201, 
                                       "TIBRV does not support sendToExceptionQueue.");
        
    }
    
    /////////////////////////////////////////////////
    // Subscriber related methods. 
    ////////////////////////////////////////////////

    public void subscribe(String consId) throws GatewayException {

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering subscribe", 1,
                           COMPONENT);
        }
        // Reconnects if needed; the consumer must be registered, and only one subscriber may exist
        // per consumer ID, so a second subscribe throws 201.
        if (!checkConnection()) {
            makeConnection();
        }

        RVConsumerParams consInfo  = (RVConsumerParams)m_consParams.get(consId);     

        if (consInfo == null) { // consumer does not exist in the subscription.
            throw MgwUtil.GatewayException(null, 201, 
                                           "consumer does not exist: " +consId);
        }
        
        if (m_subscribers.containsKey(consId)) { 
            throw MgwUtil.GatewayException(null, 201, 
                                           "subscriber already exists: " + consId);
        } else { //construct subscriber
            String nativeName = consInfo.getDestNativeName();
            // The subscriber gets the current transport, the consumer's options and the same
            // handle cap as this link.
            RVSubscriber sub = new RVSubscriber(consInfo.getSubName(), nativeName,
                                                m_transport, consInfo.getOptions(), 
                                                m_maxHandles);
            m_subscribers.put(consId, sub);
        }
            
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving subscribe.", 1,
                           COMPONENT);
        }

    }

    public void unsubscribe(String consId) throws GatewayException {
        
        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering unsubscribe", 1,
                           COMPONENT);
        }

        // An unknown ID is ignored; the subscriber is removed from the table before it is
        // destroyed.
        RVSubscriber sub = (RVSubscriber)m_subscribers.remove(consId);

        if (sub != null) {
            sub.destroy();
        }

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving unsubscribe.", 1,
                           COMPONENT);
        }

    }

    public void updateSub(String consId) throws GatewayException {

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "entering updateSub.", 1,
                           COMPONENT);
        }

        // Copies the options now held in the consumer record into the live subscriber; this is the
        // step that makes alterConsumer changes take effect.
        RVConsumerParams consInfo  = (RVConsumerParams)m_consParams.get(consId);     

        if (consInfo == null) { 
            throw MgwUtil.GatewayException(null, 201, 
                                           "consumer does not exist: "+ consId);
        }

        RVSubscriber sub = (RVSubscriber)m_subscribers.get(consId);

        if (sub == null) {  // subscriber does not exist
            throw MgwUtil.GatewayException(null, 201, 
                                           "subscriber does not exist:" + consId);
        }

        sub.setOptions(consInfo.getOptions());

        if (m_logger.isTRACE_LITE(COMPONENT)) {
            m_logger.trace(FACILITY, "leaving updateSub.", 1,
                           COMPONENT);
        }
    }

    
    /**
     * All events are ignored by this link.
     */
    public void handleEvent(Event event) { 
    }
    
	/**
	 * Destroys the shared advisory dispatcher without changing the link count or closing Tibrv;
	 * close does the same when the last link goes.
	 */
	public static void destroy() {
		
		if (c_dispatcher != null) {
			c_dispatcher.destroy();
		}
	}

}
