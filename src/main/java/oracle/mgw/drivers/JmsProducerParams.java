package oracle.mgw.drivers;

import java.util.Hashtable;
import java.util.Objects;

import oracle.mgw.common.DestData;

/**
 * The registered parameters of a JMS producer. An exception message handler marks what it
 * sends as a bad source message.
 */
public class JmsProducerParams extends ProducerParams
{
  /**
   * Not a constructor argument. It starts false and is set through setExceptionMsgHandler.
   */
  private boolean m_isExceptionMsgHandler = false;

  public JmsProducerParams(String id, DestData dest, String transformation,
                           boolean isLogProducer, Hashtable options)
  {
    super(id, dest, transformation, isLogProducer, options);
  }

  /**
   * A copy of params with a new transformation and options.
   */
  public JmsProducerParams(JmsProducerParams params, String transformation, Hashtable options)
  {
    this(params.getId(), params.getDestination(), transformation, params.isLogProducer(),
         options);
    // The copy keeps the exception handler flag, which the other constructor would reset to false.
    m_isExceptionMsgHandler = params.m_isExceptionMsgHandler;
  }

  /**
   * A new transformation invalidates the cached producers; new options change them.
   */
  public int alterParamsCheck(String transformation, Hashtable options)
  {
    // For example, a new transformation gives CACHE_INVALIDATE even when the options are
    // unchanged.
    if (!Objects.equals(getTransformation(), transformation))
      return CACHE_INVALIDATE;
    return Objects.equals(getOptions(), options) ? NO_CHANGE : CACHE_CHANGE;
  }

  public void setExceptionMsgHandler(boolean isExceptionMsgHandler)
  {
    m_isExceptionMsgHandler = isExceptionMsgHandler;
  }

  public boolean isExceptionMsgHandler()
  {
    return m_isExceptionMsgHandler;
  }
}
