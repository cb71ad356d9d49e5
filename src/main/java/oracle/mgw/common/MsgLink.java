/*
 * Defines the operations a link driver offers. Destinations, consumers and producers are
 * registered under string IDs. Work is done inside an OPHandle taken from startOperation: the
 * caller gets the consumer or producer for that handle, sends or receives, and then commits or
 * rolls back the handle. Log sets add a producer and consumer whose messages record delivered
 * source IDs for recovery.
 */
package oracle.mgw.common;

import java.util.Hashtable;

/**
 * A link to one messaging host.
 */
public interface MsgLink
{
  public void close();

  /**
   * Returns the factory the link was created from; the agent reads the outbound log queue from it.
   */
  public MsgLinkParamsNFactory getLinkParamsNFactory();

  public void alterLinkParams(MsgLinkParamsNFactory params);

  /**
   * Bit 1: logging on queues; bit 2: logging on topics.
   */
  public int loggingSupport();

  /**
   * The agent passes 2 as whichLog and the job name as both subName and jobId, and it uses the
   * returned producer and consumer IDs with getProducer and getConsumer.
   */
  public LogIdSet registerLogSet(int whichLog, String subName, String jobId)
    throws GatewayException;

  public void unregisterLogSet(LogIdSet idSet);

  public OPHandle startLogOperation() throws GatewayException;

  /**
   * Rebuilds a MessageID from the bytes that getIDAsBytes gave, as stored in a log message.
   */
  public MessageID makeMessageID(byte[] mid) throws GatewayException;

  public int getMsgCount(String consId) throws GatewayException;

  public DestData registerDestination(DestParams dest) throws GatewayException;

  public void unregisterDestination(DestData dest);

  /**
   * The agent treats a null handle as no work for this pass.
   */
  public OPHandle startOperation() throws GatewayException;

  /**
   * After commit or rollback the agent drops the handle and never uses it again.
   */
  public void commit(OPHandle oph) throws GatewayException, FatalException;

  public void rollback(OPHandle oph) throws GatewayException, FatalException;

  public void registerConsumer(String consId, DestData dest, String subname, String filter,
                               String transformation, boolean isBrowser, Hashtable options);

  public void registerProducer(String prodId, DestData dest, String transformation,
                               Hashtable options);

  public void alterConsumer(String consId, String filter, String transformation,
                            Hashtable options);

  public void alterProducer(String prodId, String transformation, Hashtable options);

  public void unregisterConsumer(String consId);

  public void unregisterProducer(String prodId);

  public MsgConsumer getConsumer(String consId, OPHandle oph) throws GatewayException;

  public MsgProducer getProducer(String prodId, OPHandle oph) throws GatewayException;

  public MessageID send(Message msg, MsgProducer pr)
    throws MessageException, GatewayException;

  /**
   * Returns null when no message is waiting; the agent's receive loops end on null.
   */
  public Message receive(MsgConsumer cons)
    throws MessageException, GatewayException, FatalException;

  public Message receive(MsgConsumer cons, MessageID mid)
    throws MessageException, GatewayException, FatalException;

  /**
   * The agent reads true as "found and removed".
   */
  public boolean removeMsg(OPHandle oph, String consId, MessageID mid)
    throws GatewayException, FatalException;

  public MessageID moveToExceptionQueue(OPHandle oph, String consId, DestData dest,
                                        MessageID mid)
    throws GatewayException, FatalException;

  public MessageID sendToExceptionQueue(OPHandle oph, DestData dest, Message msg)
    throws GatewayException, FatalException;

  public void subscribe(String consId) throws GatewayException;

  public void unsubscribe(String consId) throws GatewayException;

  public void updateSub(String consId) throws GatewayException;

  public void handleEvent(Event event);
}
